/*
 * Pays for one game order at a time through the Play Store purchase screen. googlePay stores the
 * order JSON and callback URL on the singleton and starts the screen on the activity that init
 * took from UnityPlayer; the result comes back through onActivityResult. An unpaid result answers
 * the game at once, while a paid one is merged into the stored order and handed to report on a new
 * thread, which POSTs it and then answers. A second googlePay before the first result replaces the
 * stored order.
 */
package com.pribemex.game;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.PurchaseScreen;
import com.pribemex.sdk.SDKU3dCallback;
import com.unity3d.player.UnityPlayer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays for the game's orders with the Play Store's purchase screen, then posts each paid order,
 * with its purchase data and signature, to the order's payCallbackUrl. The game gets OnSDKPay 0
 * with the orderId once that server answers HTTP 200, else -1.
 */
public class PayHelper {
    static final String TAG = "PribeMex.PayHelper";
    /**
     * Request code that marks the purchase screen's result in onActivityResult.
     */
    public static final int PAY_REQUEST = 10001;
    private static final int RESULT_USER_CANCELED = 1;

    private static PayHelper api;

    private Activity activity;
    /**
     * Order awaiting the purchase screen's result; null when none is pending, which makes any
     * later result count as unpaid.
     */
    private JSONObject order;
    private String payCallbackUrl;

    public static synchronized PayHelper getApi() {
        if (api == null) {
            api = new PayHelper();
        }
        return api;
    }

    /**
     * Must run before googlePay, which starts the screen on the activity stored here.
     */
    public void init() {
        activity = UnityPlayer.currentActivity;
    }

    public void googlePay(String orderId, String buyCount, String totalPrice, String productName,
                          String productDesc, String gsId, String payCallbackUrl, String extraInfo) throws JSONException {
        order = new JSONObject()
                .put("orderId", orderId)
                .put("buyCount", buyCount)
                .put("totalPrice", totalPrice)
                .put("productName", productName)
                .put("productDesc", productDesc)
                .put("gsId", gsId)
                .put("extraInfo", extraInfo);
        this.payCallbackUrl = payCallbackUrl;
        activity.startActivityForResult(PurchaseScreen.intent(gsId, orderId), PAY_REQUEST);
    }

    /**
     * Returns 0 for a result that is not the purchase screen's, and leaves it to the caller.
     */
    public int onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PAY_REQUEST) {
            return 0;
        }
        // A result without data is treated as a user cancel, code 1, so the game still hears
        // OnSDKPay -1.
        int response = data == null ? RESULT_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        try {
            if (resultCode != Activity.RESULT_OK || response != 0 || purchaseData == null || order == null) {
                Log.w(TAG, "not paid, response: " + response);
                SDKU3dCallback.callback("OnSDKPay", -1, new JSONObject().put("code", response));
                return 1;
            }
            // put changes the saved order itself, so the posted body is the game's fields plus
            // purchaseData and dataSignature, without payCallbackUrl.
            final JSONObject paid = order.put("purchaseData", purchaseData)
                    .put("dataSignature", data.getStringExtra("INAPP_DATA_SIGNATURE"));
            final String url = payCallbackUrl;
            // Cleared before posting, so a repeated result for the same purchase is rejected by
            // the order == null check.
            order = null;
            // Android forbids network calls on the main thread, so the POST and the OnSDKPay that
            // follows it run on a new thread.
            new Thread(new Runnable() {
                public void run() {
                    report(url, paid);
                }
            }).start();
        } catch (JSONException e) {
            Log.e(TAG, "onActivityResult", e);
        }
        return 1;
    }

    private static void report(String url, JSONObject paid) {
        // Stays -1 unless the server answers exactly 200; for example a 500 reply or a connection
        // error gives -1, still with the orderId.
        int code = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(paid.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                code = 0;
            }
            connection.disconnect();
        } catch (Exception e) {
            Log.w(TAG, "pay callback failed: " + url, e);
        }
        try {
            SDKU3dCallback.callback("OnSDKPay", code, new JSONObject().put("orderId", paid.optString("orderId")));
        } catch (JSONException e) {
            Log.e(TAG, "report", e);
        }
    }
}
