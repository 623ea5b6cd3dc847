package com.evrarex.androidcustomcamera.whole;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The test's part of the device: the recorder's file, its first frame, touches and the image loader's wait. */
public final class Device {

    /** A local image for faceUrl. */
    public static final String FACE_URL = new File("src/main/res/drawable-xxhdpi/ic_flash_on.png").getAbsolutePath();

    private Device() {
    }

    public static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The one video file being recorded into the app's temp folder. */
    public static File recordedFile() {
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "camera_temp")
                .listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, files.length);
        return files[0];
    }

    /** Writes what the camera would have recorded and makes its first frame readable; returns the bytes written. */
    public static int record(File file, boolean withFrame) throws IOException {
        byte[] video = new byte[4096];
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(video);
        }
        if (withFrame) {
            ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), Uri.parse(file.getPath()), 0,
                    Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888));
        }
        return video.length;
    }

    /** Waits for the image loader, which decodes on its own threads, to show the avatar. */
    public static boolean avatarShows(Activity activity, int avatarId) throws InterruptedException {
        ImageView avatar = activity.findViewById(avatarId);
        for (int i = 0; i < 100 && avatar.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return avatar.getDrawable() != null;
    }
}
