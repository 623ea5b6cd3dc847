/*
 * Exercises RecorderActivity under Robolectric through its touch, click and lifecycle paths, and
 * checks the JSON it hands back as the result. Each test opens the screen with open, which sets up
 * the activity and keeps the camera view and record button. Helpers reach into CameraView by
 * reflection for its cameras array and media recorder, so the file being recorded can be found and
 * filled through Device. Looper time is advanced with idle, while Thread.sleep is used where real
 * time must pass, as in the holds over 1.2 s and the 500 ms gap between clicks. recordResult
 * expects the activity to finish with RESULT_OK and parses the recordResult extra.
 */
package com.evrarex.androidcustomcamera.whole.record;

import static com.evrarex.androidcustomcamera.whole.Device.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chongmifang.facetalk.R;
import com.evrarex.androidcustomcamera.whole.Device;
import com.evrarex.androidcustomcamera.whole.record.ui.CameraView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import util.DeviceUtils;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<RecorderActivity> controller;
    private RecorderActivity activity;
    private CameraView cameraView;
    private View recordButton;

    /**
     * Registers two cameras whose facing equals their id, so 0 is back and 1 is front
     * (CAMERA_FACING_BACK is 0, CAMERA_FACING_FRONT is 1). camera(0) and camera(1) rely on this.
     */
    @Before
    public void addCamerasAndGrantAudio() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Base chat extras. Tests add or override extras on the returned intent, for example
     * messageType share or single true, before calling open.
     */
    private Intent intent() {
        return new Intent(app, RecorderActivity.class)
                .putExtra("messageType", "chat").putExtra("source", "im")
                .putExtra("userid", "42").putExtra("username", "Ann");
    }

    /**
     * setup runs create, start, resume and visible, so the layout is attached before the views are
     * looked up. Calling open again replaces controller and activity with a fresh screen.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(RecorderActivity.class, intent).setup();
        activity = controller.get();
        cameraView = activity.findViewById(R.id.record_camera_view);
        recordButton = activity.findViewById(R.id.custom_record_image_view);
    }

    /**
     * Reads a private CameraView field by reflection, so renaming that field makes these helpers
     * throw NoSuchFieldException.
     */
    private Object cameraViewField(String name) throws ReflectiveOperationException {
        Field field = CameraView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(cameraView);
    }

    /**
     * The array entry is read at call time, so after a switch index 1 gives the front camera.
     */
    private Camera camera(int id) throws ReflectiveOperationException {
        return ((Camera[]) cameraViewField("cameras"))[id];
    }

    /** The file the camera's recorder writes into. */
    private File recordingFile() throws ReflectiveOperationException {
        // Called right after a press or a switch, so the shadow recorder's output path names the
        // file just started.
        return new File(shadowOf((MediaRecorder) cameraViewField("mediaRecorder")).getOutputPath());
    }

    /**
     * Runs main-looper tasks that fall due within the given milliseconds by advancing
     * Robolectric's clock, not by waiting.
     */
    private void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private JSONObject recordResult() throws Exception {
        // Idles 500 ms so delayed main-looper tasks have run before finishing and the result code
        // are checked.
        idle(500);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("recordResult"));
    }

    /** Holds the button over 1.2 s while the device records, and releases it at releaseY. */
    private JSONObject recordVideo(float releaseY) throws Exception {
        // The file is looked up after ACTION_DOWN, once the press has started recording. The size
        // that Device.record returns must later equal the result's size field.
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        File video = recordingFile();
        int size = Device.record(video, true);
        // Real time, not looper time, so the hold lasts over 1.2 s.
        Thread.sleep(1250);
        // The move comes before the up, so the activity sees the release at releaseY: 10 stays on
        // the button, while -200 is far above it.
        touch(recordButton, MotionEvent.ACTION_MOVE, 10, releaseY);
        touch(recordButton, MotionEvent.ACTION_UP, 10, releaseY);
        JSONObject result = recordResult();
        assertEquals("video", result.getString("type"));
        assertEquals("im", result.getString("source"));
        assertEquals("chat", result.getString("messageType"));
        assertEquals("42", result.getString("userId"));
        JSONObject file = result.getJSONArray("files").getJSONObject(0);
        assertEquals(video.getPath(), file.getString("videoPath"));
        // The cover only has to exist with content, and the duration only has to be non-negative,
        // since it depends on timing.
        assertTrue(new File(file.getString("coverPath")).length() > 0);
        assertEquals(size, file.getLong("size"));
        assertTrue(file.getLong("duration") >= 0);
        return result;
    }

    @Test
    public void opensPlainAndShare() throws Exception {
        open(intent().putExtra("faceUrl", Device.FACE_URL));
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.title_username)).getText().toString());
        assertTrue(Device.avatarShows(activity, R.id.target_user_icon));
        View container = activity.findViewById(R.id.camera_container);
        // Plain chat height is the screen width plus 156 dp.
        int plainHeight = DeviceUtils.getScreenWidth(activity) + DeviceUtils.dpToPxSystem(156);
        assertEquals(plainHeight, container.getLayoutParams().height);
        assertEquals(View.GONE, activity.findViewById(R.id.record_top_hint1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pull_down_icon_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_close_entry).getVisibility());

        open(intent().putExtra("messageType", "share"));
        // Share mode adds 162 dp. For example, with a 1080 px wide screen at 3 px per dp, plain is
        // 1080 + 468 = 1548 and share is 1548 + 486 = 2034.
        assertEquals(plainHeight + DeviceUtils.dpToPxSystem(162), activity.findViewById(R.id.camera_container).getLayoutParams().height);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.record_top_hint1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.record_top_hint2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pull_down_icon_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.camera_close_entry).getVisibility());
    }

    @Test
    public void holdAndReleaseReturnsTheVideo() throws Exception {
        open(intent());
        // Releasing at y 10, on the button, keeps the video deletable.
        assertTrue(recordVideo(10).getBoolean("canDelete"));
    }

    @Test
    public void releaseHighAboveTheButtonMakesItUndeletable() throws Exception {
        open(intent());
        // Releasing at y -200, above the button, gives canDelete false.
        assertFalse(recordVideo(-200).getBoolean("canDelete"));
    }

    @Test
    public void shortPressIsRejected() {
        open(intent());
        // No sleep between down and up, so the hold is far under 1.2 s. The 6000 ms idle lets any
        // delayed task run, yet the screen must stay open with the hint reset.
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(recordButton, MotionEvent.ACTION_UP, 10, 10);
        idle(6000);
        assertEquals("拍摄时间太短, 请重新拍摄", ShadowToast.getTextOfLatestToast());
        assertEquals("长按录制", ((TextView) activity.findViewById(R.id.record_hint)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void releaseInTheTrashDeletesTheVideo() throws Exception {
        open(intent());
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        File video = recordingFile();
        Device.record(video, true);
        // x -100, left of the button, is the deleting release. The file is gone right after the
        // up, before any idle, and the screen then stays open.
        touch(recordButton, MotionEvent.ACTION_MOVE, -100, 10);
        touch(recordButton, MotionEvent.ACTION_UP, -100, 10);
        assertFalse(video.exists());
        assertEquals("视频已删除,请重新拍摄", ShadowToast.getTextOfLatestToast());
        idle(6000);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void releaseInThePhotoZoneReturnsAPhoto() throws Exception {
        open(intent());
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        // x 500, right of the button, gives a photo. The test feeds camera 0 one preview frame
        // sized for 640x480 at 4:2:0, which is 640*480*3/2 = 460800 bytes.
        touch(recordButton, MotionEvent.ACTION_MOVE, 500, 10);
        touch(recordButton, MotionEvent.ACTION_UP, 500, 10);
        shadowOf(camera(0)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        idle(800);
        JSONObject result = recordResult();
        assertEquals("photo", result.getString("type"));
        assertTrue(result.getBoolean("canDelete"));
        File photo = new File(result.getJSONArray("files").getJSONObject(0).getString("coverPath"));
        try (FileInputStream in = new FileInputStream(photo)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the cover is a JPEG.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void maxDurationEndsTheRecordingAndAStopWithoutAnEncoderReportEndsAfterFiveSeconds() throws Exception {
        // With maxMillSeconds 3000, the screen is still open at 2900 ms. At 3000 ms the limit has
        // ended the recording, so the later release at x -100 no longer deletes the file.
        open(intent().putExtra("maxMillSeconds", 3000));
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        File video = recordingFile();
        Device.record(video, true);
        idle(2900);
        assertFalse(activity.isFinishing());
        idle(100);
        touch(recordButton, MotionEvent.ACTION_MOVE, -100, 10);
        touch(recordButton, MotionEvent.ACTION_UP, -100, 10);
        assertTrue(video.exists());
        assertEquals("video", recordResult().getString("type"));

        // The camera never opened (the screen was never shown), so no encoder report comes.
        controller = Robolectric.buildActivity(RecorderActivity.class, intent().putExtra("maxMillSeconds", 3000)).create().start().resume();
        activity = controller.get();
        touch(activity.findViewById(R.id.custom_record_image_view), MotionEvent.ACTION_DOWN, 10, 10);
        Thread.sleep(1250);
        touch(activity.findViewById(R.id.custom_record_image_view), MotionEvent.ACTION_UP, 10, 10);
        idle(4900);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.processing_view).getVisibility());
        idle(100);
        assertEquals("拍摄失败,请重新拍摄", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.processing_view).getVisibility());
    }

    /**
     * A close must not finish at once; within 300 ms of looper time the screen finishes with
     * RESULT_CANCELED.
     */
    private void assertClosesCancelled(int viewId) {
        activity.findViewById(viewId).performClick();
        assertFalse(activity.isFinishing());
        idle(300);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void avatarCloseBackAndCameraAreaTaps() {
        open(intent());
        // An avatar tap finishes with RESULT_OK and the action userinfo/ followed by the userid
        // extra, 42 here.
        activity.findViewById(R.id.target_user_icon).performClick();
        idle(300);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("userinfo/42", shadowOf(activity).getResultIntent().getStringExtra("action"));

        open(intent());
        assertClosesCancelled(R.id.camera_close_entry);
        open(intent());
        assertClosesCancelled(R.id.camera_container_root);
        open(intent());
        activity.onBackPressed();
        idle(300);
        assertTrue(activity.isFinishing());

        // In share mode, a tap on the camera area root leaves the screen open; the pull-down icon
        // closes it instead.
        open(intent().putExtra("messageType", "share"));
        activity.findViewById(R.id.camera_container_root).performClick();
        idle(300);
        assertFalse(activity.isFinishing());
        open(intent().putExtra("messageType", "share"));
        assertClosesCancelled(R.id.pull_down_icon_container);
    }

    /**
     * The resource id the flash icon's drawable was created from, which tells which icon is shown.
     */
    private int flashIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.flash_camera)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchAndFlash() throws Exception {
        open(intent());
        // The first click sets torch mode on the back camera and shows the flash-off icon; the
        // second sets flash off.
        activity.findViewById(R.id.camera_flash_entry).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(0).getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_off, flashIcon());
        Thread.sleep(510); // clicks within 500 ms are dropped
        activity.findViewById(R.id.camera_flash_entry).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(0).getParameters().getFlashMode());
        Thread.sleep(510);
        activity.findViewById(R.id.camera_switch_entry).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraView.getCameraId());

        // With single true, the switch reaches the front camera after 1000 ms of idle. A flash
        // click there keeps the flash-on icon and does not set torch on camera 1.
        open(intent().putExtra("single", true));
        activity.findViewById(R.id.camera_switch_entry).performClick();
        idle(1000);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraView.getCameraId());
        Thread.sleep(510);
        activity.findViewById(R.id.camera_flash_entry).performClick();
        assertEquals(R.drawable.ic_flash_on, flashIcon());
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(1).getParameters().getFlashMode());
    }

    @Test
    public void switchWhileRecordingGoesOnInANextFileWithTheFirstCover() throws Exception {
        open(intent());
        touch(recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        File first = recordingFile();
        Device.record(first, true);
        // Switching mid-recording starts a second file in the same folder as the first. The result
        // then lists both files in order, sharing the first file's cover.
        activity.findViewById(R.id.camera_switch_entry).performClick();
        File second = recordingFile();
        assertEquals(first.getParent(), second.getParent());
        Device.record(second, false);
        Thread.sleep(1250);
        touch(recordButton, MotionEvent.ACTION_UP, 10, 10);
        JSONArray files = recordResult().getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals(first.getPath(), files.getJSONObject(0).getString("videoPath"));
        assertEquals(second.getPath(), files.getJSONObject(1).getString("videoPath"));
        assertEquals(files.getJSONObject(0).getString("coverPath"), files.getJSONObject(1).getString("coverPath"));
    }

    @Test
    public void tapFocusesOnlyTheBackCamera() throws Exception {
        open(intent());
        // A down and up at the same point request autofocus on camera 0. After a switch, the same
        // tap requests none on camera 1.
        touch(cameraView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(cameraView, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(shadowOf(camera(0)).hasRequestedAutoFocus());

        activity.findViewById(R.id.camera_switch_entry).performClick();
        touch(cameraView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(cameraView, MotionEvent.ACTION_UP, 100, 100);
        assertFalse(shadowOf(camera(1)).hasRequestedAutoFocus());
    }

    @Test
    public void swipeChangesTheFilter() {
        open(intent());
        // A swipe from x 300 to x 50 changes the filter to GRAY, and the reverse swipe turns the
        // filter off, each judged by the latest toast.
        touch(cameraView, MotionEvent.ACTION_DOWN, 300, 100);
        touch(cameraView, MotionEvent.ACTION_UP, 50, 100);
        assertEquals("滤镜切换为GRAY", ShadowToast.getTextOfLatestToast());
        touch(cameraView, MotionEvent.ACTION_DOWN, 50, 100);
        touch(cameraView, MotionEvent.ACTION_UP, 300, 100);
        assertEquals("无滤镜", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseWithoutResumeFinishes() {
        open(intent());
        // A pause followed within 200 ms by resume keeps the screen. A pause left without a resume
        // for 300 ms finishes it.
        controller.pause();
        idle(200);
        controller.resume();
        idle(300);
        assertFalse(activity.isFinishing());
        controller.pause();
        idle(300);
        assertTrue(activity.isFinishing());
    }
}
