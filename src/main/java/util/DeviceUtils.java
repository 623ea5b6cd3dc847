/*
 * Static helpers for pixel sizes and manufacturer or system checks.
 */
package util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp at density 2.75 gives 44 px, rounded to the nearest pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Converts with the system's density, where no context is at hand. */
    public static int dpToPxSystem(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // The platform's own status_bar_height dimen is looked up by name; an id of 0 means it is
        // missing, giving 0.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isHuawei() {
        // Compared without case against Build.MANUFACTURER.
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** HarmonyOS names its brand through com.huawei.system.BuildEx, which other systems lack. */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            return "harmony".equalsIgnoreCase(String.valueOf(buildEx.getMethod("getOsBrand").invoke(null)));
        } catch (Exception e) {
            return false;
        }
    }
}
