/*
 * Robolectric tests that start GameActivity from the launcher intent and drive its static SDK
 * entry points as the game would, checking the messages the game receives. Those messages are read
 * back from the log under the tag Unity, and screens started for result are answered by hand
 * through the shadow activity. Sign-in, Facebook token and purchase-screen state live in statics,
 * so @Before resets them; the pay tests also run a local HTTP server that plays the game server.
 */
package com.pribemex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.android.vending.billing.PurchaseScreen;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GameActivity activity;

    /**
     * Static state outlives each test, so sign-in, the current Facebook token and the purchase
     * screen's paying flag are reset first.
     */
    @Before
    public void resetAccounts() {
        new GoogleSignInClient().signOut();
        AccessToken.setCurrentAccessToken(null);
        PurchaseScreen.setPaying(false);
    }

    /** Opens the launcher activity, with Play services installed or not, and runs sdkInit. */
    private ShadowActivity start(boolean playServices) {
        // Installing a package named com.google.android.gms is how a test has Play services
        // present.
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(gms);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Proves the manifest's launcher entry is GameActivity before building it.
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        // Creating it must make it UnityPlayer.currentActivity, as SDKBaseActivity's player does.
        assertSame(activity, UnityPlayer.currentActivity);
        GameActivity.sdkInit();
        // Drops the OnSDKInit that sdkInit just sent, so each test sees only its own messages.
        ShadowLog.clear();
        return shadowOf(activity);
    }

    /** What the game received, as "method json". */
    private static List<String> received() {
        List<String> messages = new ArrayList<>();
        // Each message sent to the game appears as a log line "PribeMexSDK.method json"; stripping
        // the prefix leaves for example "OnSDKExit {...}".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg.replace("PribeMexSDK.", ""));
        }
        return messages;
    }

    private static void answer(ShadowActivity screen, int resultCode, Intent data) {
        // Takes, and so removes, the next intent started for result and delivers resultCode and
        // data back to the activity as that screen's answer.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, resultCode, data);
    }

    @Test
    public void initAnswersChannelIdFromMetaData() {
        start(true);
        // A second sdkInit must answer again; without meta-data its data is empty.
        GameActivity.sdkInit();
        assertEquals(List.of("OnSDKInit {\"code\":0,\"data\":{}}"), received());

        ShadowLog.clear();
        Bundle metaData = new Bundle();
        metaData.putString("CHANNELID", "gp01");
        // Meta-data set after start still appears, so sdkInit reads CHANNELID on each call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        GameActivity.sdkInit();
        assertEquals(List.of("OnSDKInit {\"code\":0,\"data\":{\"channelId\":\"gp01\"}}"), received());
    }

    @Test
    public void quitAnswersExit() {
        start(false);
        GameActivity.sdkQuit();
        assertEquals(List.of("OnSDKExit {\"code\":2,\"data\":{}}"), received());
    }

    // Google sign-in

    @Test
    public void googleLoginThroughScreenThenSilentlyWithKeptAccount() {
        ShadowActivity screen = start(true);
        GameActivity.sdkLogin("google");
        // peek leaves the intent queued, so answer can still take it.
        Intent signIn = screen.peekNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());
        // The account's id and id token come back to the game as polyUid and polyToken.
        answer(screen, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-42").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-token"));
        String success = "OnSDKLogin {\"code\":0,\"data\":{\"polyUid\":\"g-42\",\"polyToken\":\"id-token\"}}";
        assertEquals(List.of(success), received());

        ShadowLog.clear();
        GameActivity.sdkLogin("google");
        // A kept account signs in without opening the screen, yet sends the same success.
        assertNull(screen.getNextStartedActivityForResult());
        assertEquals(List.of(success), received());
    }

    @Test
    public void googleLoginFailureAnswersItsCode() {
        ShadowActivity screen = start(true);
        GameActivity.sdkLogin("google");
        answer(screen, Activity.RESULT_CANCELED, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, 7));
        // A failure carries the sign-in status as data.code, with the outer code -1.
        assertEquals(List.of("OnSDKLogin {\"code\":-1,\"data\":{\"code\":7}}"), received());
    }

    // Facebook login

    private static Intent facebookToken(long expires) {
        return new Intent().putExtra(CallbackManager.EXTRA_TOKEN, "fb-token")
                .putExtra(CallbackManager.EXTRA_USER_ID, "fb-7").putExtra(CallbackManager.EXTRA_EXPIRES, expires);
    }

    @Test
    public void facebookLoginThroughScreenThenWithUnexpiredToken() {
        // With Play services, PayHelper sees the login result first and must hand it on.
        ShadowActivity screen = start(true);
        // A token that expired 1 ms ago must not be reused, so login opens the screen.
        AccessToken.setCurrentAccessToken(new AccessToken("old", "fb-7", System.currentTimeMillis() - 1));
        GameActivity.sdkLogin("facebook");
        // 3_600_000 ms keeps the new token valid for an hour, long enough for the silent login
        // below.
        answer(screen, Activity.RESULT_OK, facebookToken(System.currentTimeMillis() + 3_600_000));
        String success = "OnSDKLogin {\"code\":0,\"data\":{\"polyUid\":\"fb-7\",\"polyToken\":\"fb-token\"}}";
        assertEquals(List.of(success), received());

        ShadowLog.clear();
        GameActivity.sdkLogin("facebook");
        assertNull(screen.getNextStartedActivityForResult());
        assertEquals(List.of(success), received());
    }

    @Test
    public void facebookRefusedAuthorizationFailsAndLogsOut() {
        ShadowActivity screen = start(false);
        GameActivity.sdkLogin("facebook");
        answer(screen, Activity.RESULT_OK, new Intent()
                .putExtra(CallbackManager.EXTRA_ERROR, "refused").putExtra(CallbackManager.EXTRA_REFUSED, true));
        // A refused authorization fails with the exception's text as data.code and then also logs
        // out.
        assertEquals(List.of(
                "OnSDKLogin {\"code\":-1,\"data\":{\"code\":\"com.facebook.FacebookAuthorizationException: refused\"}}",
                "OnSDKLogout {\"code\":0,\"data\":{}}"), received());
    }

    @Test
    public void facebookCancelAnswersLoginFailure() {
        ShadowActivity screen = start(false);
        GameActivity.sdkLogin("facebook");
        // A cancel with no data gives -1 and an empty data object.
        answer(screen, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("OnSDKLogin {\"code\":-1,\"data\":{}}"), received());
    }

    // Logout

    @Test
    public void logoutSignsOutOfTheProviderLastUsed() {
        ShadowActivity screen = start(true);
        GameActivity.sdkLogout();
        // Logging out before any login sends nothing.
        assertTrue(received().isEmpty());

        GameActivity.sdkLogin("google");
        answer(screen, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-42"));
        GameActivity.sdkLogin("facebook");
        answer(screen, Activity.RESULT_OK, facebookToken(System.currentTimeMillis() + 3_600_000));
        ShadowLog.clear();
        // Facebook was used last, so logout clears only its token and keeps the Google account.
        GameActivity.sdkLogout();
        assertEquals(List.of("OnSDKLogout {\"code\":0,\"data\":{}}"), received());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNotNull(GoogleSignIn.getLastSignedInAccount(activity));

        // The kept Google account signs in silently and makes Google the last provider, so this
        // logout signs out of Google.
        GameActivity.sdkLogin("google");
        ShadowLog.clear();
        GameActivity.sdkLogout();
        assertEquals(List.of("OnSDKLogout {\"code\":0,\"data\":{}}"), received());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    // App events

    @Test
    public void pushFbLogEventLogsTheEventWithItsParameters() {
        start(false);
        // eventParams is itself a JSON string whose values are strings; the logger line shows each
        // pair as key=value.
        assertEquals("true", activity.pushFbLogEvent("{\"eventName\":\"level_up\",\"eventParams\":\"{\\\"level\\\":\\\"5\\\"}\"}"));
        assertEquals("level_up level=5", ShadowLog.getLogsForTag("AppEvents").get(0).msg);

        // Missing eventParams, or a number as a value as on the next line, gives "false" and logs
        // nothing, leaving the one line from before.
        assertEquals("false", activity.pushFbLogEvent("{\"eventName\":\"level_up\"}"));
        assertEquals("false", activity.pushFbLogEvent("{\"eventName\":\"level_up\",\"eventParams\":\"{\\\"level\\\":5}\"}"));
        assertEquals(1, ShadowLog.getLogsForTag("AppEvents").size());
    }

    // Pay

    private static final String ORDER = "{\"orderId\":\"o-1\",\"buyCount\":\"1\",\"totalPrice\":\"0.99\","
            + "\"productName\":\"Gems\",\"productDesc\":\"100 gems\",\"gsId\":\"gems_100\","
            + "\"payCallbackUrl\":\"%s\",\"extraInfo\":\"x\"}";

    /** Pays through the purchase screen, with a game server on 127.0.0.1 answering status. */
    private String pay(boolean paying, int status, BlockingQueue<String> posted) throws Exception {
        // Port 0 lets the system pick a free port, which the order's URL reads back from the
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pay", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            posted.add(body.toString("UTF-8"));
            // Length -1 sends the given status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        try {
            ShadowActivity screen = start(true);
            PurchaseScreen.setPaying(paying);
            GameActivity.sdkPay(String.format(ORDER, "http://127.0.0.1:" + server.getAddress().getPort() + "/pay"));
            Intent request = screen.peekNextStartedActivityForResult().intent;
            // Robolectric does not run the purchase screen, so its answer is built from the
            // request and delivered by hand.
            Instrumentation.ActivityResult result = PurchaseScreen.answer(request);
            screen.receiveResult(request, result.getResultCode(), result.getResultData());
            // The pay result is sent from PayHelper's background thread, so this polls up to 100
            // times 50 ms, 5 seconds, for the first message.
            for (int i = 0; i < 100 && received().isEmpty(); i++) {
                Thread.sleep(50);
            }
            // If nothing arrived in time this throws IndexOutOfBoundsException and the test fails.
            return received().get(0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void paidOrderIsPostedToTheGameServer() throws Exception {
        BlockingQueue<String> posted = new LinkedBlockingQueue<>();
        assertEquals("OnSDKPay {\"code\":0,\"data\":{\"orderId\":\"o-1\"}}", pay(true, 200, posted));
        // The posted body is the saved order plus the purchase, whose developerPayload is the
        // orderId and whose productId is the gsId.
        JSONObject order = new JSONObject(posted.take());
        assertEquals("gems_100", order.getString("gsId"));
        JSONObject purchase = new JSONObject(order.getString("purchaseData"));
        assertEquals("gems_100", purchase.getString("productId"));
        assertEquals("o-1", purchase.getString("developerPayload"));
        // Only checks that a signature is present, not its value.
        assertTrue(order.getString("dataSignature").length() > 0);

        // The same paid order under a 500 reply answers -1, still naming the orderId.
        assertEquals("OnSDKPay {\"code\":-1,\"data\":{\"orderId\":\"o-1\"}}", pay(true, 500, posted));
    }

    @Test
    public void unpaidOrderIsNotPosted() throws Exception {
        BlockingQueue<String> posted = new LinkedBlockingQueue<>();
        // An unpaid screen answers -1 with its RESPONSE_CODE 1 as data.code, and the server
        // receives nothing.
        assertEquals("OnSDKPay {\"code\":-1,\"data\":{\"code\":1}}", pay(false, 200, posted));
        assertTrue(posted.isEmpty());
    }

    @Test
    public void payWithMissingKeyStartsNothing() {
        ShadowActivity screen = start(true);
        // An order lacking most keys neither opens the screen nor answers the game.
        GameActivity.sdkPay("{\"orderId\":\"o-1\"}");
        assertNull(screen.getNextStartedActivityForResult());
        assertTrue(received().isEmpty());
    }
}
