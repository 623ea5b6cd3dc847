package util;

import android.hardware.Camera;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import log.Logger;

public final class CameraUtils {

    private static final String TAG = "CameraUtils";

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

    /** Frees a retriever's native resources once its frames are read. */
    public static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Logger.error(TAG, "release retriever failed", e);
        }
    }
}
