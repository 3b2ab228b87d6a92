/*
 * Runs the launcher activity under Robolectric and walks one short game session against it, init,
 * an app event, the safe area and quit, printing every return value and game message rather than
 * asserting them.
 */
package com.welletix.book;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.pribemex.deviceAdapter.DeviceAdapter;
import com.pribemex.game.GameActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher does, then plays the game's part and prints what the game gets.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is taken from the launcher intent, so this starts whatever the manifest names.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(main, launch).setup();
        System.out.println("started " + UnityPlayer.currentActivity.getClass().getName());

        GameActivity.sdkInit();
        printReceived();
        // The cast holds only while the launcher activity is a GameActivity; otherwise this throws
        // ClassCastException.
        String logged = ((GameActivity) UnityPlayer.currentActivity)
                .pushFbLogEvent("{\"eventName\":\"level_up\",\"eventParams\":\"{\\\"level\\\":\\\"5\\\"}\"}");
        System.out.println("pushFbLogEvent -> " + logged);
        System.out.println("getScreenSafeArea -> " + DeviceAdapter.getScreenSafeArea(UnityPlayer.currentActivity));
        GameActivity.sdkQuit();
        printReceived();
    }

    private static void printReceived() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("game receives " + item.msg);
        }
        // Clearing after printing keeps each call's messages out of the next print.
        ShadowLog.clear();
    }
}
