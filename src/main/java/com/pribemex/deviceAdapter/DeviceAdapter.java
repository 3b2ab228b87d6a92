/*
 * Works out the screen area an app should avoid because of a notch or cutout, and returns it as a
 * JSON string of left, right, top and bottom pixel insets. On API 28 and later it reads the
 * platform DisplayCutout directly. On older systems it tries vendor checks in turn, Huawei, then
 * Oppo, then Xiaomi, using reflection, system settings or package features. The vendor helpers
 * share one return convention: null means the check did not apply and the next vendor is tried, an
 * empty string is a definite answer of no insets, and JSON gives the insets. Every JSON result is
 * built by makeSafeArea.
 */
package com.pribemex.deviceAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class DeviceAdapter {
    private static String TAG = "DeviceAdapter";

    /**
     * Returns the first non-null vendor answer, so an empty string from a helper ends the search
     * just as JSON does; null comes back only when no path produced an answer. On API 28 and later
     * the vendor checks are never reached, and the result there is null when the window reports no
     * cutout.
     */
    public static String getScreenSafeArea(Activity activity) {
        String ret = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.d("getScreenSafeArea", "SDKVer>=28");
            Window window     = activity.getWindow();
            View decorView    = window.getDecorView();
            WindowInsets insets = decorView.getRootWindowInsets();
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                Log.d("getScreenSafeArea", "got area, will return unity");
                // The cutout's safe insets already cover all four sides in pixels, so they go to
                // makeSafeArea unchanged.
                ret = makeSafeArea(cutout.getSafeInsetLeft(),
                        cutout.getSafeInsetRight(),
                        cutout.getSafeInsetTop(),
                        cutout.getSafeInsetBottom());
            } else {
                Log.d("getScreenSafeArea", "no area, will return unity");
            }

            return ret;
        }

        if (Rom.isEmui()) {
            Log.d("getScreenSafeArea", "huawei");

            ret = getHuaweiScreenSafeArea(activity);
            if (ret != null) {
                return ret;
            }
        }

        if (Rom.isOppo()) {
            Log.d("getScreenSafeArea", "oppo");

            ret = getOppoScreenSafeArea(activity);
            if (ret != null) {
                return ret;
            }
        }

        Rom.isVivo();

        if (Rom.isMiui()) {
            Log.d("getScreenSafeArea", "xiaomi");

            ret = getXiaomiScreenSafeArea(activity);
            if (ret != null) {
                Log.d("getScreenSafeArea", "xiaomi got area  " + ret);
                return ret;
            }
        }

        Log.d("getScreenSafeArea", "SDKVer<28, and not got SafeArea");
        return ret;
    }

    /**
     * Reads the Xiaomi notch flag through the hidden SystemProperties class and the force_black
     * global setting. Returns null when the class is absent or the flag is not 1, and an empty
     * string when the notch is hidden or any other step fails. Otherwise the system dimen
     * notch_height becomes the top inset, e.g. an 89 px dimen gives
     * {"left":0,"right":0,"top":89,"bottom":0}.
     */
    static String getXiaomiScreenSafeArea(Context context) {
        boolean hasNotch;
        // 是否隐藏了刘海屏
        boolean hideNotch = false;

        try {
            Log.d(TAG, "getXiaomiScreenSafeArea start");

            Class SystemProperties = Class.forName("android.os.SystemProperties");
            if (SystemProperties == null) {
                Log.w(TAG, "android.os.SystemProperties fail");
                return null;
            }

            // getInt(key, default) is invoked statically, so the default 0 makes a missing
            // property read as no notch.
            Method getInt = SystemProperties.getMethod("getInt", String.class, int.class);
            if (getInt == null) {
                Log.w(TAG, "android.os.SystemProperties getInt fail");
                return null;
            }

            // 判断是否有刘海屏
            int ret = (Integer) getInt.invoke(null, "ro.miui.notch", 0);
            hasNotch = 1 == ret;

            Log.d(TAG, "getXiaomiScreenSafeArea got hasNotch property, and will get hideNotch property");
            // The global settings call is only made from API 17 on; below that hideNotch stays
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ret = Settings.Global.getInt(context.getContentResolver(), "force_black", 0);
                hideNotch = (1 == ret);
            }
        } catch (ClassNotFoundException e) {
            Log.w("XIAOMI", "getXiaomiScreenSafeArea ClassNotFoundException");
            return null;
        } catch (Exception e) {
            String err = e.toString();
            Log.w("XIAOMI", "getXiaomiScreenSafeArea Exception: " + err, e);
            return "";
        }

        if (!hasNotch) {
            return null;
        } else if (hideNotch) {
            return "";
        }

        try {
            // getIdentifier returns 0 when the resource does not exist, so the dimen is read only
            // for a positive id; otherwise control falls through to the empty string.
            int i = context.getResources().getIdentifier("notch_height", "dimen", "android");
            if (i > 0) {
                int height = context.getResources().getDimensionPixelSize(i);
                return makeSafeAreaWithNotchSize(height, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return "";
    }

    /**
     * Queries Huawei's HwNotchSizeUtil through reflection. A missing class yields null so other
     * vendors are tried; a missing method or any other failure yields an empty string, which stops
     * the search in getScreenSafeArea.
     */
    static String getHuaweiScreenSafeArea(Context context) {
        try {
            Class HwNotchSizeUtil = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method hasNotchInScreen = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            boolean hasNotch = (boolean) hasNotchInScreen.invoke(HwNotchSizeUtil);
            // display_notch_status 设置是否允许应用使用刘海区.
            // 0: 默认, 不允许应用在刘海屏区域显示
            // 1: 允许应用在刘海屏显示
            if (hasNotch) {
                // With status 1 the app may draw into the notch, so no inset is needed and the
                // empty string is returned.
                int status = Settings.Secure.getInt(context.getContentResolver(), "display_notch_status", 0);
                if (status == 1) {
                    return "";
                }

                Method getNotchSize = HwNotchSizeUtil.getMethod("getNotchSize");
                int[] sizes = (int[]) getNotchSize.invoke(HwNotchSizeUtil);

                // Entry 1 of the returned array becomes the top inset; entry 0 is passed as the
                // width, which does not reach the JSON.
                return makeSafeAreaWithNotchSize(sizes[1], sizes[0]);
            }

            return null;
        } catch (ClassNotFoundException e) {
            Log.w("HUAWEI", "getHuaweiScreenSafeArea ClassNotFoundException");
            return null;
        } catch (NoSuchMethodException e) {
            Log.w("HUAWEI", "getHuaweiScreenSafeArea NoSuchMethodException", e);
            return "";
        } catch (Exception e) {
            Log.w("HUAWEI", "getHuaweiScreenSafeArea Exception", e);
            return "";
        }
    }

    /**
     * Looks up isFeatureSupport on FtFeature by name, ignoring case, and calls it with two flags.
     * Any failure other than a missing class leaves both flags false, giving an empty string.
     * Otherwise a 24 dp size, raised to 27 dp when the first flag is set, is scaled by display
     * density. At density 3.0, 27 dp becomes 81 px, and that value lands in the top inset.
     */
    static String getVivoScreenSafeArea(Context context) {
        boolean isFeatureNotchSupport = false;
        boolean isFeatureRoundCorner = false;

        try {
            Class vivofeat = context.getClassLoader().loadClass("android.util.FtFeature");
            Method methods[] = vivofeat.getDeclaredMethods();

            if (methods != null) {
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];

                    if (method.getName().equalsIgnoreCase("isFeatureSupport")) {
                        isFeatureNotchSupport = (boolean)method.invoke(vivofeat, 0x00000020);
                        isFeatureRoundCorner = (boolean)method.invoke(vivofeat, 0x00000008);
                        break;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            Log.w("VIVO", "getVivoScreenSafeArea ClassNotFoundException");
            return null;
        } catch (Exception e) {
            Log.w("VIVO", "getVivoScreenSafeArea Exception", e);
        }

        // 全面屏 => true
        if (!isFeatureNotchSupport && !isFeatureRoundCorner) {
            return "";
        }

        int dpNotchW = 24;
        int dpNotchH = 24;
        if (isFeatureNotchSupport) {
            dpNotchW = dpNotchH = 27;
        }

        WindowManager cWM = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        cWM.getDefaultDisplay().getMetrics(dm);
        int w = (int)(dpNotchW * dm.density);
        int h = (int)(dpNotchH * dm.density);
        return makeSafeAreaWithNotchSize(w, h);
    }

    /**
     * Returns a fixed inset when the heteromorphism feature is declared: sizes[0], 80, becomes the
     * top, giving {"left":0,"right":0,"top":80,"bottom":0}. Without the feature it returns null,
     * so the next vendor is tried.
     */
    static String getOppoScreenSafeArea(Context context) {
        final int[] sizes = new int[] { 80, 324 };

        PackageManager packageManager = context.getPackageManager();

        if (packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
            return makeSafeAreaWithNotchSize(sizes[0], sizes[1]);
        }

        return null;
    }

    /**
     * Builds a top-only inset: notchH becomes top, the other sides are 0, and notchW does not
     * affect the result.
     */
    static String makeSafeAreaWithNotchSize(int notchH, int notchW) {
        // 参数分别代表 ｜ 左 ｜ 右 ｜  上  ｜  下
        return makeSafeArea(0, 0, notchH, 0);
    }

    /**
     * Serializes the four pixel insets under the keys left, right, top and bottom, e.g. (0, 0, 80,
     * 0) gives {"left":0,"right":0,"top":80,"bottom":0}.
     */
    static String makeSafeArea(int left, int right, int top, int bottom) {
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("left", left);
            jsonObject.put("right", right);
            jsonObject.put("top", top);
            jsonObject.put("bottom", bottom);
        }catch (Exception e) {
        }

        return jsonObject.toString();
    }
}
