/*
 * Robolectric tests of DeviceAdapter's safe-area queries and of Rom's checks, each vendor path
 * driven by faking a system feature, system property or global setting.
 */
package com.pribemex.deviceAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void noCutoutGivesNull() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Robolectric activity has no cutout, so the query must give null rather than zero
        // insets.
        assertNull(DeviceAdapter.getScreenSafeArea(activity));
    }

    @Test
    public void vendorHelpers() {
        assertNull(DeviceAdapter.getOppoScreenSafeArea(app));
        shadowOf(app.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        // Once the feature is present the OPPO query answers a fixed top inset of 80, with the
        // other sides 0.
        assertEquals("{\"left\":0,\"right\":0,\"top\":80,\"bottom\":0}", DeviceAdapter.getOppoScreenSafeArea(app));

        assertNull(DeviceAdapter.getXiaomiScreenSafeArea(app));
        ShadowSystemProperties.override("ro.miui.notch", "1");
        Settings.Global.putInt(app.getContentResolver(), "force_black", 1);
        // With the notch property and the force_black setting both at 1, the Xiaomi query gives an
        // empty string, not null.
        assertEquals("", DeviceAdapter.getXiaomiScreenSafeArea(app));

        assertNull(DeviceAdapter.getHuaweiScreenSafeArea(app));
    }

    @Test
    public void romFromItsProperty() {
        assertFalse(Rom.isMiui());
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        assertTrue(Rom.isMiui());
        // Only the MIUI property was overridden, so each other ROM check must still be false.
        assertFalse(Rom.isEmui() || Rom.isOppo() || Rom.isVivo());
    }
}
