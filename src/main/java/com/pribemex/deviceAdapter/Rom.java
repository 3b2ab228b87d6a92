/*
 * Answers whether the device runs a given vendor ROM by looking up one system property per ROM
 * through reflection on the hidden android.os.SystemProperties.get; a non-empty value means yes.
 */
package com.pribemex.deviceAdapter;

import java.lang.reflect.Method;

/**
 * Tells the vendor ROM from the system property that only that ROM sets.
 */
public class Rom {
    public static boolean isEmui() {
        return hasProperty("ro.build.version.emui");
    }

    public static boolean isOppo() {
        return hasProperty("ro.build.version.opporom");
    }

    public static boolean isVivo() {
        return hasProperty("ro.vivo.os.version");
    }

    public static boolean isMiui() {
        return hasProperty("ro.miui.ui.version.name");
    }

    private static boolean hasProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            // Any reflective failure is read as the property being absent, so the check answers
            // false rather than throwing.
            return value != null && !value.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
