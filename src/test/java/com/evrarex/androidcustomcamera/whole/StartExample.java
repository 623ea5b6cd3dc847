/*
 * Drives the recording screens under Robolectric the way a caller would, and prints what each one
 * shows. start builds an intent with the chat extras and brings the screen up through setup. It
 * then prints each listed text view that is visible and not fully transparent, and ends with
 * whether the avatar shows. The single test starts the single-camera screen, then the recorder
 * screen in chat mode, then in share mode, in that order.
 */
package com.evrarex.androidcustomcamera.whole;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.chongmifang.facetalk.R;
import com.evrarex.androidcustomcamera.whole.record.RecorderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calling app's part: starts each screen with the extras it reads and prints what it shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Text views to print when present. An id that a screen's layout lacks comes back null from
     * findViewById and is skipped.
     */
    private static final int[] TEXTS = {R.id.title_username, R.id.record_hint, R.id.record_hint2,
            R.id.record_top_hint, R.id.record_top_hint1, R.id.record_top_hint2};

    private void start(Class<? extends Activity> screen, String messageType) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("messageType", messageType).putExtra("maxMillSeconds", 15000)
                .putExtra("source", "chat_page").putExtra("userid", "42")
                .putExtra("username", "Ann").putExtra("faceUrl", Device.FACE_URL).putExtra("single", false);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("== " + screen.getSimpleName() + " (messageType " + messageType + ")");
        for (int id : TEXTS) {
            TextView text = activity.findViewById(id);
            // Only views a user could see are printed: gone, invisible and alpha 0 views are left
            // out.
            if (text != null && text.getVisibility() == View.VISIBLE && text.getAlpha() > 0) {
                System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": " + text.getText());
            }
        }
        System.out.println("  avatar shows: " + Device.avatarShows(activity, R.id.target_user_icon));
    }

    @Test
    public void startBothScreens() throws InterruptedException {
        start(SingleCameraRecorderActivity.class, "chat");
        start(RecorderActivity.class, "chat");
        start(RecorderActivity.class, "share");
    }
}
