/*
 * Hosts the Unity game and bridges its SDK calls to Google and Facebook sign-in, Facebook event
 * logging and Google payment. Unity calls the static sdk methods, which hop onto the UI thread and
 * cast UnityPlayer.currentActivity to this class, so the running activity must be a GameActivity.
 * Results return to Unity through SDKU3dCallback under named events; OnSDKLogin uses 0 for success
 * and -1 for failure. sdkInit must run first, because it builds the Google client and the Facebook
 * managers and decides whether Google services are usable. loginType records which provider last
 * signed in, so logout knows which one to sign out.
 */
package com.pribemex.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welletix.book.R;
import com.pribemex.sdk.SDKBaseActivity;
import com.pribemex.sdk.SDKU3dCallback;
import com.pribemex.sdk.SDKUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends SDKBaseActivity {
    static final String TAG = "PribeMex.GameActivity";
    public String loginType = "";
    public GoogleSignInClient mGoogleSignInClient;
    public CallbackManager callbackManager;
    public LoginManager loginManager;
    /**
     * Request code tagging the interactive Google sign-in intent, so onActivityResult can tell its
     * result apart from Facebook and payment results.
     */
    public static final int GOOGLE_SIGN_IN = 11745;

    /**
     * Cleared by init when Play services are unavailable; once cleared, every activity result goes
     * to Facebook and payment setup is skipped.
     */
    private boolean googleserviceFlag = true;
    static boolean inited = false;

    /**
     * User id from the most recent Google or Facebook sign-in; it is static, so it outlives this
     * instance, and logout does not clear it.
     */
    public static String playerUid;

    AppEventsLogger logger;

    /**
     * Shared by every pushFbLogEvent call and cleared at the start of each, so one event's
     * parameters never carry into the next.
     */
    Bundle fbLogEventParams = new Bundle();

    /**
     * Expects JSON with eventName and eventParams, and parses eventParams again as a JSON object
     * whose values must all be strings. Returns "true" once the event is logged and "false" on any
     * parse or logging failure. For example
     * {"eventName":"level_up","eventParams":"{\"level\":\"5\"}"} logs level_up with level=5.
     */
    public String pushFbLogEvent(String jsonStr) {
        try {
            Log.i("PribemexLog", "pushFbLogEvent jsonStr:"+jsonStr);

            JSONObject jo = new JSONObject(jsonStr);

            String eventName = jo.getString("eventName");
            Log.i("PribemexLog", "pushFbLogEvent eventName:"+eventName);
            String eventParams = jo.getString("eventParams");

            try {
                // The logger is created on demand, so events can be logged even before sdkInit has
                // run.
                if (logger == null) {
                    logger = AppEventsLogger.newLogger(UnityPlayer.currentActivity.getApplicationContext());
                }

                if (logger != null) {
                    JSONObject jsonObject = new JSONObject(eventParams);
                    fbLogEventParams.clear();

                    for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); ) {
                        String key = (String) iterator.next();
                        // A non-string value fails this cast; the inner catch then returns "false"
                        // and the event is not logged.
                        String s = (String) jsonObject.get(key);
                        Log.i("PribemexLog", String.format("pushFbLogEvent get key:%s Value:%s", key, s));
                        fbLogEventParams.putString(key, s);
                    }

                    logger.logEvent(eventName, fbLogEventParams);
                }

                return String.valueOf(true);
            } catch (Exception e) {
                return String.valueOf(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("PribemexLog", "joinQQGroup 参数异常");
            return String.valueOf(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initGoogleLogin() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.server_client_id))
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * Results that onActivityResult forwards into callbackManager reach this registered callback.
     * Success goes through signInWithFaceBook, and cancel or error is reported as OnSDKLogin with
     * -1. The audience and behaviour setters reapply the manager's current values.
     */
    private void initFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();
        loginManager.setDefaultAudience(loginManager.getDefaultAudience());
        loginManager.setLoginBehavior(loginManager.getLoginBehavior());

        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.w(TAG, "faceBook Login Success, loginResult: " + loginResult);
                AccessToken accessToken = loginResult.getAccessToken();
                signInWithFaceBook(accessToken);
            }

            // 用户取消了登录
            @Override
            public void onCancel() {
                Toast.makeText(UnityPlayer.currentActivity, "FaceBook Login Failed", Toast.LENGTH_SHORT).show();
                SDKU3dCallback.callback("OnSDKLogin", -1, new JSONObject());
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(UnityPlayer.currentActivity, "FaceBook Login Failed", Toast.LENGTH_SHORT).show();
                try {
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("code", error.toString());
                    SDKU3dCallback.callback("OnSDKLogin", -1, jsonObject);

                    // An authorization error also signs the user out and sends OnSDKLogout, so the
                    // next login does not reuse that Facebook session.
                    if (error instanceof FacebookAuthorizationException) {
                        loginManager.logOut();
                        SDKU3dCallback.callback("OnSDKLogout", 0, new JSONObject());
                    }
                } catch(JSONException e) {
                    Toast.makeText(UnityPlayer.currentActivity, "FaceBook Login Failed", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without Google services every result goes to Facebook, since neither Google sign-in nor
        // payment was set up. callbackManager must already exist here, so init has to have run.
        if (!googleserviceFlag) {
            Log.w(TAG, "onActivityResult, requestCode: " + requestCode + "  resultCode: " + resultCode);
            this.callbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
            return ;
        }

        // The payment helper sees each result first; only a 0 return lets the result continue on
        // to Google sign-in or Facebook handling.
        int resultInt = PayHelper.getApi().onActivityResult(requestCode,resultCode,data);
        if(resultInt==0) {
            Log.w(TAG, "onActivityResult, requestCode: " + requestCode + "  resultCode: " + resultCode);
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == GOOGLE_SIGN_IN) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } else {
                this.callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * getResult rethrows a failed sign-in as ApiException, and its status code is sent to Unity
     * under the key code with -1.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            signInWithGoogle(account);
        } catch (ApiException e) {
            Log.w(TAG, "google signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(UnityPlayer.currentActivity, "Google Login Failed", Toast.LENGTH_SHORT).show();
            try {
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("code", e.getStatusCode());
                SDKU3dCallback.callback("OnSDKLogin", -1, jsonObject);
            } catch(JSONException e1) {
                Toast.makeText(UnityPlayer.currentActivity, "Google Login Failed", Toast.LENGTH_SHORT).show();
                e1.printStackTrace();
            }
        }
    }

    /**
     * Reports the Google account id and ID token to Unity as polyUid and polyToken with code 0,
     * then records google as loginType for logout.
     */
    private void signInWithGoogle(GoogleSignInAccount account) {
        String uid = account.getId();
        String token = account.getIdToken();
        try {
            playerUid = uid;

            JSONObject jsonObject=new JSONObject();
            jsonObject.put("polyUid", uid);
            jsonObject.put("polyToken", token);
            SDKU3dCallback.callback("OnSDKLogin", 0, jsonObject);

            loginType = "google";
            Toast.makeText(UnityPlayer.currentActivity, "Google Login Success", Toast.LENGTH_SHORT).show();
        } catch(JSONException e) {
            Toast.makeText(UnityPlayer.currentActivity, "Google Login Failed", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Sends the same report as signInWithGoogle, built from a Facebook access token; it serves
     * both a fresh login and a still-valid cached token.
     */
    private void signInWithFaceBook(AccessToken accessToken) {
        String uid = accessToken.getUserId();
        String token = accessToken.getToken();
        try {
            playerUid = uid;

            JSONObject jsonObject=new JSONObject();
            jsonObject.put("polyUid", uid);
            jsonObject.put("polyToken", token);
            SDKU3dCallback.callback("OnSDKLogin", 0, jsonObject);

            loginType = "facebook";
            Toast.makeText(UnityPlayer.currentActivity, "FaceBook Login Success", Toast.LENGTH_SHORT).show();
        } catch(JSONException e) {
            Toast.makeText(UnityPlayer.currentActivity, "FaceBook Login Failed", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * An empty or unknown loginType does nothing and sends no callback. For Google, loginType is
     * cleared at once but OnSDKLogout is sent only when the sign-out task completes; for Facebook,
     * both happen immediately.
     */
    private void logout() {
        switch (loginType) {
            case "google":
                mGoogleSignInClient.signOut().addOnCompleteListener(this,
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                Toast.makeText(UnityPlayer.currentActivity, "Google Logout Success", Toast.LENGTH_SHORT).show();
                                SDKU3dCallback.callback("OnSDKLogout", 0, new JSONObject());
                            }
                        });
                loginType = "";
                break;
            case "facebook":
                loginManager.logOut();
                Toast.makeText(UnityPlayer.currentActivity, "FaceBook Logout Success", Toast.LENGTH_SHORT).show();
                SDKU3dCallback.callback("OnSDKLogout", 0, new JSONObject());
                loginType = "";
                break;
        }
    }

    /**
     * Any type other than google or facebook is ignored without a callback.
     */
    private void login(String sdkLoginType) {
        Log.w(TAG, "GameActivity login sdkLoginType:" + sdkLoginType);

        switch (sdkLoginType) {
            case "google":
                // A previously signed-in account allows silent sign-in, whose task goes straight
                // to handleSignInResult. Otherwise the interactive flow returns through
                // onActivityResult under GOOGLE_SIGN_IN.
                GoogleSignInAccount lastGoogleAccount = GoogleSignIn.getLastSignedInAccount(this);
                if (lastGoogleAccount != null) {
                    mGoogleSignInClient.silentSignIn()
                            .addOnCompleteListener(
                                    this,
                                    new OnCompleteListener<GoogleSignInAccount>() {
                                        @Override
                                        public void onComplete(Task<GoogleSignInAccount> task) {
                                            handleSignInResult(task);
                                        }
                                    });
                } else {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
                }
                break;
            case "facebook":
                // A current, unexpired token is reported directly. Otherwise the login UI starts
                // with public_profile, and its outcome arrives through callbackManager.
                AccessToken lastFaceBookAccount = AccessToken.getCurrentAccessToken();
                boolean isLogin = lastFaceBookAccount != null && !lastFaceBookAccount.isExpired();
                if (isLogin) {
                    signInWithFaceBook(lastFaceBookAccount);
                } else {
                    List<String> permissionNeeds = Arrays.asList("public_profile");
                    this.loginManager.logInWithReadPermissions(this, permissionNeeds);
                }
                break;
        }
    }

    /**
     * Must run before login, logout or onActivityResult use the clients it creates.
     */
    private void init() {
        logger = AppEventsLogger.newLogger(UnityPlayer.currentActivity.getApplicationContext());
        this.initFacebookLogin();
        this.initGoogleLogin();

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS marks Google services unusable; PayHelper init is then
        // skipped and onActivityResult routes every result to Facebook.
        int resultcode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultcode != ConnectionResult.SUCCESS) {
            googleApiAvailability.isUserResolvableError(resultcode);
            this.googleserviceFlag = false;
        }

        if (!this.googleserviceFlag) {
            Log.w(TAG, "phone is not support google service !!!");
        } else {
            PayHelper.getApi().init();
        }
        this.loginType = "";

        try {
            // A missing CHANNELID gives null, and putting null removes the key, so Unity then
            // receives an empty object.
            String channelId = SDKUtils.getMetaDataStringApplication(UnityPlayer.currentActivity,"CHANNELID",null);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("channelId", channelId);
            SDKU3dCallback.callback("OnSDKInit", 0, jsonObject);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each static entry point runs its work on the UI thread of the current Unity activity, where
     * the sign-in calls and toasts then execute.
     */
    public static void sdkInit() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                ((GameActivity) UnityPlayer.currentActivity).init();
            }
        });
    }

    public static void sdkLogin(String sdkLoginType) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                ((GameActivity)UnityPlayer.currentActivity).login(sdkLoginType);
            }
        });
    }

    public static void sdkLogout() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                ((GameActivity) UnityPlayer.currentActivity).logout();
            }
        });
    }

    /**
     * Only sends OnSDKExit with code 2; this method does not finish the activity.
     */
    public static void sdkQuit() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                SDKU3dCallback.callback("OnSDKExit", 2, new JSONObject());
            }
        });
    }

    /**
     * All eight keys must be present; a missing one throws before PayHelper is called, and the
     * failure is only logged, with no callback to Unity.
     */
    public static void sdkPay(String jsonStr) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.w(TAG, "google pay jsonStr:"+ jsonStr);
                try {
                    JSONObject jo = new JSONObject(jsonStr);

                    String orderId = jo.getString("orderId");
                    String buyCount = jo.getString("buyCount");
                    String totalPrice = jo.getString("totalPrice");
                    String productName = jo.getString("productName");
                    String productDesc = jo.getString("productDesc");
                    String gsId = jo.getString("gsId");
                    String payCallbackUrl = jo.getString("payCallbackUrl");
                    String extraInfo = jo.getString("extraInfo");

                    PayHelper.getApi().googlePay(orderId, buyCount, totalPrice, productName, productDesc, gsId, payCallbackUrl, extraInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "支付参数异常");
                }
            }
        });
    }
}
