/*
 * Robolectric tests of SingleCameraRecorderActivity driven through touches on the record button. A
 * press starts a video in camera_temp, and Device.record then writes its bytes and, optionally, a
 * first frame. Where the finger lifts picks the outcome: the press point returns the video, (-40,
 * -40) is the trash zone and (300, -40) the photo zone. Real sleeps cover the activity's time
 * checks, and idle() advances the main looper for delayed posts.
 */
package com.evrarex.androidcustomcamera.whole;

import static com.evrarex.androidcustomcamera.whole.Device.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chongmifang.facetalk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SingleCameraRecorderActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SingleCameraRecorderActivity> controller;
    private SingleCameraRecorderActivity activity;
    private View recordButton;

    /**
     * Runs before each test so recording is allowed by default; the microphone test denies it
     * again.
     */
    @Before
    public void grantAudio() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * The extras under test. The user id 42 comes back as receiverId and in "userinfo/42", and
     * "Ann" as the title.
     */
    private Intent intent() {
        return new Intent(app, SingleCameraRecorderActivity.class)
                .putExtra("messageType", "chat").putExtra("source", "im")
                .putExtra("userid", "42").putExtra("username", "Ann");
    }

    private void open(Intent intent) {
        // setup() moves the activity through create, start and resume until it is visible, so its
        // views are bound.
        controller = Robolectric.buildActivity(SingleCameraRecorderActivity.class, intent).setup();
        activity = controller.get();
        recordButton = activity.findViewById(R.id.custom_record_image_view);
    }

    private void idle(long millis) {
        // Runs main-looper tasks due within the given time, such as the max-duration post and
        // delayed result handling.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Expects the given latest toast, an activity still open and the default RESULT_CANCELED.
     */
    private void assertNoResult(String toast) {
        idle(100);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private void assertVideoResult(File video) {
        idle(100);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(video.getPath(), result.getStringExtra("videoPath"));
        // The cover must be a real, non-empty file, which needs the frame that
        // Device.record(video, true) adds.
        assertTrue(new File(result.getStringExtra("coverPath")).length() > 0);
        assertEquals("video", result.getStringExtra("mediaType"));
        assertEquals("", result.getStringExtra("text"));
        assertEquals("chat", result.getStringExtra("messageType"));
        assertEquals("im", result.getStringExtra("source"));
        assertEquals("42", result.getStringExtra("receiverId"));
        // Throws NumberFormatException, failing the test, unless videoTime is a whole number.
        Long.parseLong(result.getStringExtra("videoTime"));
    }

    @Test
    public void opensWithTitleAvatarAndTheHintUntilTheFirstRecording() throws Exception {
        // The avatar is loaded from a local image so the loader needs no network.
        open(intent().putExtra("faceUrl", Device.FACE_URL));
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.title_username)).getText().toString());
        assertTrue(Device.avatarShows(activity, R.id.target_user_icon));
        View hint = activity.findViewById(R.id.record_hint2);
        assertEquals(View.VISIBLE, hint.getVisibility());
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        // Pressing record hides the hint.
        assertEquals(View.GONE, hint.getVisibility());

        Intent noName = intent();
        noName.removeExtra("username");
        // Without "username" the default title is expected, and the hint is expected already gone
        // on this second open.
        open(noName);
        assertEquals("拍个话面", ((TextView) activity.findViewById(R.id.title_username)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.record_hint2).getVisibility());
    }

    @Test
    public void holdAndReleaseReturnsTheVideo() throws Exception {
        open(intent());
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        File video = Device.recordedFile();
        Device.record(video, true);
        // Real time passes so the press is long enough to be kept; the short-press test shows what
        // happens otherwise.
        Thread.sleep(1250);
        touch(recordButton, MotionEvent.ACTION_UP, 10, 10);
        assertVideoResult(video);
    }

    @Test
    public void shortPressIsRejected() {
        open(intent());
        // Down and up with no time between: rejected with the too-short toast and no result.
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(recordButton, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("拍摄时间太短, 请重新拍摄"));
        assertNoResult(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void releaseInTheTrashDeletesTheVideo() throws Exception {
        open(intent());
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        File video = Device.recordedFile();
        Device.record(video, true);
        // Moving off the button's top-left into the trash zone before lifting makes the release
        // delete the file.
        touch(recordButton, MotionEvent.ACTION_MOVE, -40, -40);
        touch(recordButton, MotionEvent.ACTION_UP, -40, -40);
        assertFalse(video.exists());
        assertNoResult("视频已删除,请重新拍摄");
    }

    @Test
    public void recordingEndsAtTheMaxDuration() throws Exception {
        // With a 3000 ms maximum, the activity is still open at 2900 ms; at 3000 the recording
        // ends by itself. The later trash gesture then no longer deletes the file, and the video
        // is returned.
        open(intent().putExtra("maxMillSeconds", 3000));
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        File video = Device.recordedFile();
        Device.record(video, true);
        idle(2900);
        assertFalse(activity.isFinishing());
        idle(100);
        touch(recordButton, MotionEvent.ACTION_MOVE, -40, -40);
        touch(recordButton, MotionEvent.ACTION_UP, -40, -40);
        assertTrue(video.exists());
        assertVideoResult(video);
    }

    @Test
    public void withoutTheMicrophoneALongPressEndsWithTheToast() throws Exception {
        // Denied after grantAudio, so only this test runs without the microphone.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open(intent());
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        Thread.sleep(1250);
        touch(recordButton, MotionEvent.ACTION_UP, 10, 10);
        // A long press without the permission leaves the processing view hidden and shows the
        // permission toast.
        assertEquals(View.GONE, activity.findViewById(R.id.processing_view).getVisibility());
        assertNoResult("权限获取失败,无法录制");
    }

    @Test
    public void videoWithoutAFrameIsDeleted() throws Exception {
        open(intent());
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        File video = Device.recordedFile();
        // No first frame means no cover, so the file is expected to be deleted with a failure
        // toast.
        Device.record(video, false);
        Thread.sleep(1250);
        touch(recordButton, MotionEvent.ACTION_UP, 10, 10);
        assertNoResult("录制失败, 请重新录制");
        assertFalse(video.exists());
    }

    @Test
    public void avatarAsksForUserInfoAndBackCancels() {
        open(intent());
        // The avatar returns RESULT_OK with an "action" for the user's info page instead of a
        // video.
        activity.findViewById(R.id.target_user_icon).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("im", shadowOf(activity).getResultIntent().getStringExtra("source"));
        assertEquals("userinfo/42", shadowOf(activity).getResultIntent().getStringExtra("action"));

        open(intent());
        // A fresh activity is opened, since the first one is already finishing.
        activity.findViewById(R.id.matching_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private int flashIcon() {
        // The resource id the flash icon's drawable was made from, showing whether the flash reads
        // as on or off.
        return shadowOf(((ImageView) activity.findViewById(R.id.flash_camera)).getDrawable()).getCreatedFromResId();
    }

    private void switchThenFlash() throws InterruptedException {
        activity.findViewById(R.id.camera_switch_entry).performClick();
        Thread.sleep(510); // clicks within 500 ms are dropped
        activity.findViewById(R.id.camera_flash_entry).performClick();
    }

    @Test
    public void flashTogglesOnTheSwitchedCameraWhereTheFrontFlashWorks() throws Exception {
        open(intent());
        switchThenFlash();
        assertEquals(R.drawable.ic_flash_on, flashIcon());
        // A second flash click needs the same 500 ms gap.
        Thread.sleep(510);
        activity.findViewById(R.id.camera_flash_entry).performClick();
        assertEquals(R.drawable.ic_flash_off, flashIcon());
    }

    @Test
    public void frontFlashIsRefusedOnHuawei() throws Exception {
        // Pretends to be a Huawei device; isHuawei reads Build.MANUFACTURER, so the front-camera
        // flash is expected to be refused.
        ShadowBuild.setManufacturer("HUAWEI");
        open(intent());
        switchThenFlash();
        assertEquals("前置摄像头不支持闪光灯功能", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_flash_off, flashIcon());
    }

    @Test
    public void releaseInThePhotoZoneStopsTheVideoVibratesAndLogs() throws Exception {
        open(intent().putExtra("maxMillSeconds", 3000));
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        Device.record(Device.recordedFile(), true);
        touch(recordButton, MotionEvent.ACTION_MOVE, 300, -40);
        touch(recordButton, MotionEvent.ACTION_UP, 300, -40);
        // Releasing in the photo zone stops the video; after 300 ms a 300 ms vibration is
        // expected.
        idle(300);
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getMilliseconds());
        idle(500);
        // The photo step is expected to log a null bitmap here.
        assertTrue(ShadowLog.getLogsForTag("flutter_SingleRecorder").stream()
                .anyMatch(log -> log.msg.equals("takePicture: bitmap:null")));
        // Idling to 3100 ms, past the 3000 ms maximum, must not finish the activity. A new short
        // press is then rejected as too short, showing the button is ready again.
        idle(2300);
        assertFalse(activity.isFinishing());
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(recordButton, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("拍摄时间太短, 请重新拍摄"));
    }

    @Test
    public void resumeEmptiesTheTempFolderUnlessRecordingAndPauseTurnsTheFlashOff() throws Exception {
        open(intent());
        activity.findViewById(R.id.camera_flash_entry).performClick();
        assertEquals(R.drawable.ic_flash_on, flashIcon());
        // The flash was turned on before this recording started.
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        File video = Device.recordedFile();
        controller.pause();
        // Pausing turns the flash off.
        assertEquals(R.drawable.ic_flash_off, flashIcon());
        controller.resume();
        // Resuming while recording must not empty the temp folder and delete the file under way.
        assertTrue(video.exists());

        touch(recordButton, MotionEvent.ACTION_MOVE, -40, -40);
        touch(recordButton, MotionEvent.ACTION_UP, -40, -40);
        File stray = new File(video.getParent(), "stray.jpg");
        assertTrue(stray.createNewFile());
        // After the trash gesture nothing is recording, so the next resume deletes the stray file.
        controller.pause().resume();
        assertFalse(stray.exists());
    }
}
