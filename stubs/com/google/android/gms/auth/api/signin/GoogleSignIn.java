// Stand-in for Google sign-in's GoogleSignIn (a sign-in service, not rebuilt). The sign-in
// screen answers with the account's EXTRA_ID and EXTRA_ID_TOKEN, or with a failure's
// EXTRA_STATUS; the last account is kept until signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_STATUS = "status";
    static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (id == null) {
            int status = data == null ? SIGN_IN_CANCELLED : data.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED);
            return new Task<>(null, new ApiException(status));
        }
        lastAccount = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN));
        return new Task<>(lastAccount, null);
    }
}
