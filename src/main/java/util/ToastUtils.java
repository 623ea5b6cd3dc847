/*
 * Shows text as a short toast through the application context, so callers need no activity.
 */
package util;

import android.widget.Toast;

import com.evrarex.androidcustomcamera.base.TmfApplication;

public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(String text) {
        Toast.makeText(TmfApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }
}
