/*
 * Wraps a result code and a data object into one JSON string and delivers it to a method of the
 * game object through UnitySendMessage; for example callback("OnSDKPay", -1, {"code":1}) sends
 * {"code":-1,"data":{"code":1}}. A JSON error is only logged.
 */
package com.pribemex.sdk;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends SDK results to the game object PribeMexSDK as {"code": code, "data": data}.
 */
public class SDKU3dCallback {
    static final String TAG = "PribeMex.SDKU3dCallback";
    public static final String GAME_OBJECT = "PribeMexSDK";

    public static void callback(String method, int code, JSONObject data) {
        try {
            JSONObject message = new JSONObject();
            message.put("code", code);
            message.put("data", data);
            UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message.toString());
        } catch (JSONException e) {
            Log.e(TAG, "callback " + method, e);
        }
    }
}
