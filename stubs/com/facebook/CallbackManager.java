// Stand-in for the Facebook SDK's CallbackManager (a sign-in service, not rebuilt). It hands the
// login screen's answer to the login callback: EXTRA_TOKEN with EXTRA_USER_ID and EXTRA_EXPIRES
// (milliseconds) is a success, EXTRA_ERROR an error (refused authorization with EXTRA_REFUSED),
// anything else a cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_EXPIRES = "expires";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_REFUSED = "refused";

    private FacebookCallback<LoginResult> loginCallback;

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (error != null) {
            loginCallback.onError(data.getBooleanExtra(EXTRA_REFUSED, false)
                    ? new FacebookAuthorizationException(error) : new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID),
                    data.getLongExtra(EXTRA_EXPIRES, 0));
            AccessToken.setCurrentAccessToken(accessToken);
            loginCallback.onSuccess(new LoginResult(accessToken));
        } else {
            loginCallback.onCancel();
        }
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
