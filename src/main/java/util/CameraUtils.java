package util;

import android.hardware.Camera;

public final class CameraUtils {

    private static boolean requestSingle;

    private CameraUtils() {
    }

    public static void setRequestSingle(boolean single) {
        requestSingle = single;
    }

    /** Whether both cameras may be kept open: not when one was requested, nor with fewer than two. */
    public static boolean isMultiCameraSupported() {
        return !requestSingle && Camera.getNumberOfCameras() >= 2;
    }
}
