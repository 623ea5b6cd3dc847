/*
 * Runs a full-screen camera page that records an MP4 while the record button is held. Where the
 * finger is lifted decides the outcome: over the left trash target the clip is deleted, over the
 * right target a still photo is taken instead, and anywhere else the clip is stopped, given one
 * JPEG cover per file and returned as JSON through setResult before the page slides away. After a
 * stop, two routes race to finish: the camera view's encode callback and a 5-second timeout. Both
 * are gated by isStopRecording, which finishRecordTask clears, so only the first one proceeds.
 * Intent extras read in onCreate shape both the result and the layout.
 */
package com.evrarex.androidcustomcamera.whole.record;

import activity.BaseActivity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrarex.androidcustomcamera.base.TmfApplication;
import com.evrarex.androidcustomcamera.whole.record.ui.CameraView;
import com.evrarex.androidcustomcamera.whole.record.ui.CustomRecordImageView;
import com.evrarex.androidcustomcamera.whole.record.ui.FilterSwitcher;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chongmifang.facetalk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import file.FileUtils;
import record.RecordFile;
import record.RecordManager;
import record.RecordResult;
import encode.EncodeCallback;
import filter.FilterType;
import util.CameraUtils;
import util.DeviceUtils;
import util.ToastUtils;
import log.Logger;

public class RecorderActivity extends BaseActivity implements View.OnTouchListener, FilterSwitcher.OnFilterChangeListener {

    private static final String TAG = "flutter_Recorder";

    /**
     * Set only by the encode callback, and only with a non-empty list. Read when the recording is
     * finished and when the video result is built.
     */
    private List<RecordFile> recordFiles;
    private ValueAnimator recordAnimator;

    private static final int smallIconSize = DeviceUtils.dpToPx(TmfApplication.getAppContext(), 44);
    private static final int buttonSize = DeviceUtils.dpToPxSystem(64);
    private static final int bigButtonSize = DeviceUtils.dpToPxSystem(90);

    private ImageView recordingAnimView;
    private View trashContainer;
    private ImageView trashIcon;
    private View trashHint;
    private View takePhotoContainer;
    private View takePhotoHint;
    CameraView cameraView;
    View cameraContainerRoot;
    View cameraContainer;
    View blackCameraShadow;
    View actionBarLayout;
    View cameraCloseEntry;
    View cameraSwitchEntry;
    View cameraFlashEntry;
    ImageView flashIcon;
    CustomRecordImageView recordImageView;
    ViewGroup recordButtonLayout;
    View processingView;
    TextView recordHint;
    TextView recordTopHint;
    TextView recordTopHint1;
    TextView recordTopHint2;
    TextView recordHint2;
    View controlAreaGuideline;
    TextView titleUsername;
    ImageView targetUserIcon;
    View pullDownIconContainer;

    /**
     * Created with no Looper argument while the activity is constructed, so every runnable posted
     * here (timeouts, delayed photo, pause check) runs on the UI thread.
     */
    private Handler handler = new Handler();
    ExecutorService executor;

    private RecordManager recordManager;

    /**
     * Read from the "maxMillSeconds" extra in onCreate, with a default of 60000, and handed to the
     * record button view as its maximum duration.
     */
    private int maxRecordMillis;

    // extras
    private String source;
    private String messageType;
    private String userId;
    private String userName;
    private String faceUrl;
    private boolean isSingle;

    // status
    private boolean isPressing = false;
    /**
     * Set on ACTION_DOWN. A release less than 1200 ms later discards the clip as too short.
     */
    private long recordStartTime = 0;
    private boolean isCameraReady = true;
    private boolean isInTrash = false;
    /**
     * Copied into the video result. It becomes false when the finger is released more than 120 px
     * above the button, and photo results force it to true.
     */
    private boolean isRecordCanDelete = true;
    private boolean isInTakePhoto = false;
    /**
     * Used by onViewClicked to ignore any click within 500 ms of the previous one, across all the
     * buttons it handles.
     */
    private long lastClickTime = 0;
    private boolean isRecording = false;
    /**
     * True from stopRecordAndWait until finishRecordTask runs. The encode callback and the timeout
     * only act while it is true.
     */
    private boolean isStopRecording = false;
    /**
     * Blocks further switch and flash clicks until onCameraSwitched clears it at the end of a
     * switch.
     */
    private boolean isSwitchingCamera = false;
    /**
     * Toggled on every completed switch. turnOnFlashlight consults it when multi-camera is
     * unavailable.
     */
    private boolean isBackCamera = true;
    private boolean isFlashOn = false;
    /**
     * isResumed and isFinished together let a page that was paused and not resumed within 300 ms
     * finish itself, and stay finished.
     */
    private boolean isResumed = false;
    private boolean isFinished = false;
    /**
     * Captured at construction, read again in onCreate, and cleared if opening the multi-camera
     * fails, so later switches take the animated single-camera path.
     */
    private boolean isMultiCameraSupported = CameraUtils.isMultiCameraSupported();

    private void showTakePhotoEnlarged() {
        // The scale guard keeps repeated ACTION_MOVE events inside the zone from restarting the
        // enlarge animation.
        if(takePhotoContainer.getScaleX() > 1.0f) return;
        Logger.debug(TAG, "makeTakePhotoBig: ...." + takePhotoContainer.getScaleX());
        takePhotoContainer.animate()
                .scaleX(1.2f)
                .scaleY(1.2f)
                .setDuration(250)
                .start();
        takePhotoHint.setAlpha(1f);
        recordHint.setVisibility(View.INVISIBLE);
    }

    private void showTakePhotoShrunk() {
        // Acts only once the enlarge has reached 1.2. It cancels any queued animation on the view
        // before scaling back to 1.0.
        if(takePhotoContainer.getScaleX() < 1.2f) return;
        Logger.debug(TAG, "makeTakePhotoSmall: ....");
        takePhotoContainer.animate().cancel();
        takePhotoContainer.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(250)
                .start();
        takePhotoHint.setAlpha(0f);
        recordHint.setVisibility(View.VISIBLE);
    }

    private void showTrashEnlarged() {
        // Same pattern as the photo target: the guard stops repeated moves from restarting the
        // animation, and the bottom hint is hidden while the trash hint is shown.
        if(trashContainer.getScaleX() > 1.0f) return;
        Logger.debug(TAG, "makeTrashBig: ...." + trashContainer.getScaleX());
        trashContainer.animate()
                .scaleX(1.2f)
                .scaleY(1.2f)
                .setDuration(250)
                .start();
        trashHint.setAlpha(1f);
        recordHint.setVisibility(View.INVISIBLE);
    }

    private void showTrashShrunk() {
        // Shrinks only from the fully enlarged scale, cancelling any queued animation first.
        if(trashContainer.getScaleX() < 1.2f) return;
        Logger.debug(TAG, "makeTrashSmall: ....");
        trashContainer.animate().cancel();
        trashContainer.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(250)
                .start();
        trashHint.setAlpha(0f);
        recordHint.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when the file is missing, "" when no frame could be read or saved, otherwise
     * the new cover path. The caller treats null and blank alike as failure.
     */
    private String createVideoCover(String videoPath) {
        Logger.debug(TAG, "makeVideoCover: localVideoFile:" + videoPath);

        File localVideoFile = new File(videoPath);

        if(!localVideoFile.exists()) {
            Logger.debug(TAG, "makeVideoCover: 录制文件不存在.");
            return null;
        } else {
            Logger.debug(TAG, "makeVideoCover 录制文件大小:" + localVideoFile.length());
        }

        // Start time for the duration log at the end.
        long s = System.currentTimeMillis();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The data source is a Uri parsed from a plain file path, in the context of this activity.
        retriever.setDataSource(RecorderActivity.this, Uri.parse(videoPath));

        // Tries the nearest sync frame at time 0 first, and falls back to OPTION_CLOSEST, which
        // may decode frames after the sync point, only when that returns null.
        Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        Logger.debug(TAG, "makeVideoCover: bitmap:" + bitmap);
        if(bitmap == null) {
            bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
            Logger.debug(TAG, "makeVideoCover: try again bitmap:" + bitmap);
            if(bitmap == null) {
                Logger.debug(TAG, "makeVideoCover: fail!!!");
                // The retriever is released on both the failure path and the success path below.
                CameraUtils.release(retriever);
                return "";
            }
        }

        CameraUtils.release(retriever);
        Logger.debug(TAG, "makeVideoCover: bitmap:size:" + bitmap.getByteCount());
        String coverPath = FileUtils.newImagePath();

        Logger.debug(TAG, "makeVideoCover: coverPath:" + coverPath);

        // A failed write returns "" rather than null, matching the blank-is-failure rule
        // handleRecordingFinish applies.
        if(!saveBitmapAsJpeg(bitmap, coverPath)) {
            return "";
        }

        long e = System.currentTimeMillis();

        Logger.debug(TAG, "makeVideoCover: use:" + (e - s) + "ms");
        return coverPath;
    }

    private void exitPage() {
        // Reached from the pull-down icon, which is wired only on share-type pages.
        slideOutAndFinish();
    }

    /**
     * Called on ACTION_DOWN of the record button. It resets the trash flag, switches the hints to
     * recording mode, fades in the trash and photo targets, starts the button's progress and
     * vibrates. It then registers a new MP4 path with the RecordManager and gives the same path to
     * the camera view before recording starts, so deleteRecords can later find that file.
     */
    private void startRecording() {
        Logger.info(TAG, "onStartRecording: ....");

        // user is recording
        recordStartTime = System.currentTimeMillis();

        isRecording = true;

        isInTrash = false;

        // update hint text
        recordHint.setText("松开发送");

        // The targets fade in only while recording, and resetRecordUi fades them out again.
        trashContainer.animate().alpha(1f).setDuration(250).start();
        takePhotoContainer.animate().alpha(1f).setDuration(250).start();

        recordTopHint1.animate().alpha(0f).setDuration(250).start();
        recordTopHint2.animate().alpha(0f).setDuration(250).start();

        // The blinking recording indicator is used only on share-type pages.
        if(isShareType()) {
            showRecordingAnim();
        }
        cameraView.prepareCapture();
        recordImageView.startRecording();

        // provide vibrate
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(250);

        // The file name is the current time in milliseconds plus ".mp4", for example
        // 1700000000000.mp4.
        String storageMp4 = FileUtils.newFilePath(String.valueOf(System.currentTimeMillis()), ".mp4");

        Logger.debug(TAG, "stopRecording: ....storageMp4:" + storageMp4);

        recordManager.addRecord(storageMp4);
        // The save path must be set before startRecord so the camera view writes to the registered
        // file.
        cameraView.setSavePath(storageMp4);
        cameraView.startRecord();

        recordHint.setVisibility(View.VISIBLE);
    }

    private void showProcessingView() {
        processingView.setVisibility(View.VISIBLE);
    }

    private void showRecordingAnim() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_animation);
        recordingAnimView.setVisibility(View.VISIBLE);
        recordingAnimView.startAnimation(animation);
    }

    private void cancelRecordAnim() {
        // Cancels only a running animator, but always drops the reference.
        if(recordAnimator != null) {
            if(recordAnimator.isRunning()) {
                recordAnimator.cancel();
            }
            recordAnimator = null;
        }
    }

    /**
     * Shared by every way a recording ends: normal stop, trash delete, the too-short case and the
     * max-duration end through onRecordEnd. It stops the camera recording, fades out the targets
     * and restores the idle hints. Files are not touched here; deleting or finishing them is left
     * to the caller.
     */
    private void resetRecordUi() {
        Logger.debug(TAG, "stopRecording: ....");
        trashHint.setAlpha(0f);
        isRecording = false;
        cameraView.stopRecord();
        trashContainer.animate().alpha(0f).setDuration(250).start();
        takePhotoContainer.animate().alpha(0f).setDuration(250).start();
        recordTopHint1.animate().alpha(1f).setDuration(250).start();
        recordTopHint2.animate().alpha(1f).setDuration(250).start();
        recordHint.setVisibility(View.VISIBLE);
        recordHint.setText("长按录制");
        recordImageView.stopRecording();
        cancelRecordAnim();
        hideRecordingAnim();
    }

    private void hideRecordingAnim() {
        recordingAnimView.clearAnimation();
        recordingAnimView.setVisibility(View.INVISIBLE);
    }

    private void applyStatusBarMargin() {
        // Pushes the action bar below the status bar. It requires actionBarLayout to sit in a
        // RelativeLayout, or the cast fails.
        int statusbarHeight = DeviceUtils.getStatusBarHeight(this);
        Logger.debug(TAG, "bindViews: statusbarHeight:" + statusbarHeight);
        android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) actionBarLayout.getLayoutParams();
        layoutParams.topMargin = statusbarHeight;
        actionBarLayout.setLayoutParams(layoutParams);
    }

    private void resizeControls() {
        // Sizes are scaled from a 360-unit design width. With a screen width of 1080 the factor is
        // 3, giving a 204 x 204 px trash target, a 465 x 204 px record button and a 108 x 108 px
        // pull-down icon.
        final int width = TmfApplication.screenWidth;

        android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) trashContainer.getLayoutParams();
        layoutParams.width = (int)(width * 1.0f / 360f * 68);
        layoutParams.height = (int)(width * 1.0f / 360f * 68);
        trashContainer.setLayoutParams(layoutParams);

        layoutParams = (android.widget.RelativeLayout.LayoutParams) recordImageView.getLayoutParams();
        layoutParams.width = (int)(width * 1.0f / 360f * 155);
        layoutParams.height = (int)(width * 1.0f / 360f * 68);
        recordImageView.setLayoutParams(layoutParams);

        layoutParams = (android.widget.RelativeLayout.LayoutParams) takePhotoContainer.getLayoutParams();
        layoutParams.width = (int)(width * 1.0f / 360f * 68);
        layoutParams.height = (int)(width * 1.0f / 360f * 68);
        takePhotoContainer.setLayoutParams(layoutParams);

        layoutParams = (android.widget.RelativeLayout.LayoutParams) pullDownIconContainer.getLayoutParams();
        layoutParams.width = (int)(width * 1.0f / 360f * 36);
        layoutParams.height = (int)(width * 1.0f / 360f * 36);
        pullDownIconContainer.setLayoutParams(layoutParams);
    }

    private void bindViews() {
        cameraView = findViewById(R.id.record_camera_view);
        cameraContainerRoot = findViewById(R.id.camera_container_root);
        cameraContainer = findViewById(R.id.camera_container);
        blackCameraShadow = findViewById(R.id.black_camera_shadow);
        actionBarLayout = findViewById(R.id.actionbar_rl);
        recordingAnimView = findViewById(R.id.anim_recording_iv);
        cameraCloseEntry = findViewById(R.id.camera_close_entry);
        trashContainer = findViewById(R.id.trash_container_mock);
        trashIcon = findViewById(R.id.trash_icon);
        trashHint = findViewById(R.id.trash_container_hint);
        takePhotoContainer = findViewById(R.id.take_photo_container_mock);
        takePhotoHint = findViewById(R.id.take_photo_container_hint);
        cameraSwitchEntry = findViewById(R.id.camera_switch_entry);
        cameraFlashEntry = findViewById(R.id.camera_flash_entry);
        flashIcon = findViewById(R.id.flash_camera);
        recordImageView = findViewById(R.id.custom_record_image_view);
        recordButtonLayout = findViewById(R.id.record_btn_ll);
        processingView = findViewById(R.id.processing_view);
        controlAreaGuideline = findViewById(R.id.control_button_area_guideline);
        recordHint = findViewById(R.id.record_hint);
        recordTopHint = findViewById(R.id.record_top_hint);
        recordTopHint1 = findViewById(R.id.record_top_hint1);
        recordTopHint2 = findViewById(R.id.record_top_hint2);
        recordHint2 = findViewById(R.id.record_hint2);
        titleUsername = findViewById(R.id.title_username);
        targetUserIcon = findViewById(R.id.target_user_icon);
        pullDownIconContainer = findViewById(R.id.pull_down_icon_container);

        // One listener for all four views, so they share the click debounce in onViewClicked.
        View.OnClickListener onClickListener = this::onViewClicked;
        cameraCloseEntry.setOnClickListener(onClickListener);
        cameraSwitchEntry.setOnClickListener(onClickListener);
        cameraFlashEntry.setOnClickListener(onClickListener);
        cameraContainerRoot.setOnClickListener(onClickListener);

        recordImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleRecordTouch(v, event);
                // Returning true keeps this view as the gesture target, so it still receives MOVE
                // and UP events after the finger leaves its bounds.
                return true;
            }
        });

        recordImageView.setRecordingCallback(recordingCallback);

        // Whatever thread reports the encode result, finishing is posted to the UI thread. An
        // empty or null list leaves any earlier list in place. isStopRecording is checked again
        // inside the posted runnable because the 5 s timeout may have finished the recording
        // first.
        cameraView.setEncodeCallback(new EncodeCallback() {
            @Override
            public void onEncodeFinished(List<RecordFile> paths) {
                Logger.debug(TAG, "onFinishEncode: ....paths:" + paths);

                if (paths != null && !paths.isEmpty()) {
                    RecorderActivity.this.recordFiles = paths;
                }
                if(isStopRecording) {
                    handler.post(() -> runFinishRecordTask());
                }
            }
            private void runFinishRecordTask() {
                if(isStopRecording) {
                    finishRecordTask.run();
                }
            }
        });

        // Both layout adjustments read layout params, so they run only after every view has been
        // found.
        applyStatusBarMargin();

        resizeControls();
    }

    /**
     * Called on a normal release and when the record view reports its end. The processing overlay
     * stays visible until handleRecordingFinish hides it or the page closes. The 5000 ms fallback
     * guarantees a finish even if no encode callback arrives.
     */
    public void stopRecordAndWait() {
        Logger.debug(TAG, "onStopRecording: ...mIsRecordCanDelete:" + isRecordCanDelete);
        isStopRecording = true;
        showProcessingView();
        Logger.debug(TAG, "stopRecording: S ");
        resetRecordUi();
        Logger.debug(TAG, "stopRecording: E ");
        handler.postDelayed(() -> onRecordTimeout(), 5000);
        Logger.debug(TAG, "onStopRecording: X ");
    }

    /**
     * If the encode callback has not finished the recording within 5 s, this proceeds with
     * whatever recordFiles holds. When that is null, handleRecordingFinish shows the failure
     * toast.
     */
    private void onRecordTimeout() {
        Logger.debug(TAG, "onStopRecording: timeout! mIsStopRecording:" + isStopRecording);
        if(isStopRecording) {
            finishRecordTask.run();
        }
    }

    private void onCameraSwitched() {
        isSwitchingCamera = false;
        // Runs only at the end of a switch, so isBackCamera flips exactly once per switch.
        isBackCamera = !isBackCamera;
    }

    private void slideOutAndFinish() {
        // Every exit route uses this slide, which moves the container down by the screen height
        // over 300 ms, then finishes with the bottom slide-out transition.
        cameraContainer.animate().translationY(TmfApplication.screenHeight).setDuration(300).withEndAction(() -> finishActivity()).start();
    }

    /**
     * When the button view reports its end, this stops and waits only while isRecording is set.
     * stopRecordAndWait clears that flag through resetRecordUi, so the later finger release is
     * ignored.
     */
    CustomRecordImageView.RecordingCallback recordingCallback = new CustomRecordImageView.RecordingCallback() {
        @Override
        public void onRecordEnd() {
            // user finish recording
            if(isRecording) {
                isPressing = false;
                stopRecordAndWait();
            }
        }

        @Override
        public void onRecordCancel() {

        }
    };

    /**
     * Coordinates are local to the record button. Moving left of x = -80 while not above y = -120
     * marks the trash zone, and right of x = 400 on the same band marks the photo zone. For
     * example, (-100, 10) enters trash, (450, -50) enters photo, and (200, -150) shows the top
     * hint. Trash is tested first, so while in trash the photo branches are not reached.
     */
    private void handleRecordTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Logger.debug(TAG, "onLongPress end: ...mIsInTrash:" + isInTrash);
                isPressing = false;
                // A recording already ended at its maximum length is not stopped, deleted or
                // photographed again.
                if(!isRecording) {
                    break;
                }
                // The photo branch calls takePicture, which ends the page through its own delayed
                // result.
                if(isInTakePhoto) {
                    takePicture();
                } else if(isInTrash) {
                    // Stops the recording, then deletes every file registered since the last
                    // delete, and the page stays open.
                    resetRecordUi();
                    if(recordManager != null) {
                        recordManager.deleteRecords();
                    }
                    ToastUtils.show("视频已删除,请重新拍摄");
                } else {
                    // A press shorter than 1200 ms, such as one released at 900 ms, resets the UI
                    // and shows a toast. No stop-and-wait is started, so no result is produced.
                    if(System.currentTimeMillis() - recordStartTime < 1200) {
                        Logger.debug(TAG, "拍摄时间太短," + (System.currentTimeMillis() - recordStartTime) + "ms");
                        ToastUtils.show("拍摄时间太短, 请重新拍摄");
                        resetRecordUi();
                    } else {
                        // A release 200 px above the button (y = -200) marks the result as not
                        // deletable, while y = -50 keeps it deletable.
                        isRecordCanDelete = event.getY() > -120;
                        stopRecordAndWait();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(event.getX() < -80 && event.getY() > -120 && isInTrash == false) {
                    recordTopHint.setAlpha(0);
                    isInTrash = true;
                    showTrashEnlarged();
                } else if(!(event.getX() < -80 && event.getY() > -120) && isInTrash == true) {
                    recordTopHint.setAlpha(0f);
                    isInTrash = false;
                    showTrashShrunk();
                } else if(event.getX() > 400 && event.getY() > -120 && isInTakePhoto == false) {
                    recordTopHint.setAlpha(0f);
                    isInTakePhoto = true;
                    showTakePhotoEnlarged();
                } else if(!(event.getX() > 400 && event.getY() > -120) && isInTakePhoto == true) {
                    recordTopHint.setAlpha(0f);
                    isInTakePhoto = false;
                    showTakePhotoShrunk();
                } else if(event.getY() <= -120) {
                    recordTopHint.setAlpha(1f);
                } else {
                    recordTopHint.setAlpha(0f);
                }
                break;
        }
    }

    /**
     * Runs on the UI thread after a stop. It builds a cover for each recorded file, and only the
     * first file's cover decides success. If that cover is null or blank, every record is deleted,
     * the overlay is hidden and the page stays open. For files A and B with covers "/a.jpg" and
     * "", the recording succeeds and makeRecordResult later fills B's cover with "/a.jpg".
     */
    private void handleRecordingFinish() {
        if(recordFiles != null && !recordFiles.isEmpty()) {
            // handle Mp4 file
            String localVideoFile;
            String videoCover = null;
            long s1 = System.currentTimeMillis();

            for(int i = 0; i < recordFiles.size(); i ++) {
                RecordFile recordFile = recordFiles.get(i);
                localVideoFile = recordFile.videoPath;
                Logger.debug(TAG, "finish recording. recordFile[" + i + "].VideoPath:" + localVideoFile);
                String coverPath = createVideoCover(localVideoFile);
                Logger.debug(TAG, "finish recording. recordFile[" + i + "].coverPath:" + coverPath);
                recordFile.coverPath = coverPath;

                if(videoCover == null) {
                    videoCover = coverPath;
                }

                if(videoCover == null || videoCover.trim().length() == 0) {
                    recordManager.deleteRecords();
                    hideProcessingView();
                    ToastUtils.show("录制失败, 请重新录制");
                    return;
                }
            }

            long e1 = System.currentTimeMillis();

            Logger.debug(TAG, "handleRecordingFinish 生成视频封面: use:" + (e1 - s1) + "ms");

            String defaultCoverPath = videoCover;

            // The video result is delivered 50 ms later from the handler, then the page slides
            // away.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();

                    intent.putExtra("recordResult", makeRecordResult("video", defaultCoverPath).toJson());

                    setResult(Activity.RESULT_OK, intent);

                    slideOutAndFinish();
                }
            }, 50);
        } else {
            // With no file list the page stays open for another attempt, and the stop flag is
            // cleared.
            Logger.debug(TAG, "onStopRecording: 拍摄失败, mRecordFiles is null!");
            hideProcessingView();
            Toast.makeText(getApplicationContext(), "拍摄失败,请重新拍摄", Toast.LENGTH_SHORT).show();
            isStopRecording = false;
        }

    }

    private void hideProcessingView() {
        processingView.setVisibility(View.GONE);
    }

    /**
     * Clearing isStopRecording before any work makes the other route (encode callback or timeout)
     * skip, so the recording is finished only once.
     */
    Runnable finishRecordTask = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, (recordFiles != null ? "run: finish record task.  mRecordFiles.size:" + recordFiles.size() : "run: finish record task.  mRecordFiles is null!"));
            isStopRecording = false;
            handleRecordingFinish();
        }
    };

    private boolean isShareType() {
        // A case-insensitive comparison of the messageType extra with "share".
        return messageType.equalsIgnoreCase("share");
    }

    private void finishActivity() {
        // The zero enter animation and bottom slide-out replace the default close transition.
        finish();
        overridePendingTransition( 0 , R.anim.slide_out_to_bottom);
    }

    /**
     * Posted 300 ms after onPause. If onResume has not run by then, the page finishes, and
     * isFinished makes any later onResume finish it too.
     */
    private void finishIfNotResumed() {

        Logger.debug(TAG, "onPause post run: isResumed:" + isResumed);
        if(isResumed == false) {
            finish();
            isFinished = true;
        }
    }

    /**
     * Vibrates at 300 ms and grabs the frame at 800 ms after prepareCapture. A null frame, or a
     * photo that could not be written, leaves the page open with no result.
     */
    void takePicture() {
        // Vibrates 300 ms in, and the frame taken at 800 ms becomes a JPEG at quality 90, closed
        // by try-with-resources.
        trashHint.setAlpha(0f);
        cameraView.prepareCapture();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(300);
            }
        }, 300);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = cameraView.getPicture();

                Logger.debug(TAG, "takePicture: bitmap:" + bitmap);

                if(bitmap != null) {
                    Logger.debug(TAG, "takePicture: bitmap.size:" + bitmap.getByteCount());

                    String filePath = FileUtils.newImagePath();
                    Logger.debug(TAG, "takePicture: filePath:" + filePath);

                    File file = new File(filePath);
                    try (OutputStream fout = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                        Logger.debug(TAG, "takePicture: file length:" + file.length());
                    } catch (Exception e){
                        e.printStackTrace();
                        Logger.error(TAG, "run exception: ", e);
                        ToastUtils.show("拍摄失败,请重新拍摄");
                        return;
                    }

                    Intent intent = new Intent();

                    // The photo path is passed as the cover path, and makeRecordResult wraps it in
                    // a single photo entry.
                    intent.putExtra("recordResult", makeRecordResult("photo", filePath).toJson());

                    setResult(Activity.RESULT_OK, intent);

                    slideOutAndFinish();
                }

            }
        }, 800);
    }

    /**
     * Writes JPEG at quality 90 and returns true once compress has returned without throwing. Any
     * exception is logged and reported as false, and the stream is closed either way.
     */
    public boolean saveBitmapAsJpeg(Bitmap bmp, String storagePath) {
        boolean result = false;
        try(FileOutputStream out = new FileOutputStream(storagePath)){
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            result = true;
        } catch(Exception e){
            e.printStackTrace();
            Logger.error(TAG, "makeVideoCover fail:", e);
        }
        return result;
    }

    /**
     * Without multi-camera support the request is ignored on the front camera; with it, the
     * request always goes through. The icon shows the opposite action, so the off icon appears
     * while the flash is on.
     */
    public void turnOnFlashlight(boolean enable) {
        Logger.debug(TAG, "turnOnFlashlight: " + enable + ", mIsBackCamera:" + isBackCamera);

        if(!isMultiCameraSupported) {
             if(!isBackCamera) return;
        }

        cameraView.setFlashlight(enable);
        isFlashOn = enable;
        flashIcon.setImageResource(enable ? R.drawable.ic_flash_off : R.drawable.ic_flash_on);
    }

    /**
     * Binds the views, creates the RecordManager only once, and routes touches on the camera view
     * to onTouch for focusing and its filter changes to onFilterChanged.
     */
    @Override
    public void initView() {
        bindViews();

        if(recordManager == null) {
            recordManager = new RecordManager();
        }

        executor = Executors.newSingleThreadExecutor();

        cameraView.setOnTouchListener(this);
        cameraView.setOnFilterChangeListener(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_recorder;
    }

    @Override
    public void onFilterChanged(final FilterType filterType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RecorderActivity.this,
                        FilterType.NONE == filterType ? "无滤镜" : "滤镜切换为" + filterType,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult: requestCode:" + requestCode);
        Logger.debug(TAG, "onActivityResult: resultCode:" + resultCode);
        if(requestCode == 201 &&
                resultCode == RESULT_OK) {
            if(data != null && data.getData() != null) {
                Uri videoUri = data.getData();
                Logger.debug(TAG, "onActivityResult: videoUri:" + videoUri);
            }
        }
    }

    @Override
    public void onBackPressed() {
        slideOutAndFinish();
    }

    /**
     * For "video" it attaches recordFiles itself and fills any null or blank cover with
     * defaultCoverPath, mutating those RecordFile objects, and keeps canDelete from the release
     * height. Any other type becomes one entry with the given path as cover, an empty video path,
     * zero size and duration, and canDelete set to true.
     */
    private RecordResult makeRecordResult(String type, String defaultCoverPath) {
        Logger.debug(TAG, "makeRecordResult defaultCoverPath:" + defaultCoverPath);
        RecordResult recordResult = new RecordResult();
        recordResult.type = type;
        recordResult.source = source;
        recordResult.messageType = messageType;
        recordResult.userId = userId;
        recordResult.canDelete = isRecordCanDelete;
        if(type.equals("video")) {
            if(recordFiles != null && !recordFiles.isEmpty()) {
                recordResult.files = recordFiles;
                // 设置file 里面没有封面时(npe)
                for (int i = 0; i < recordFiles.size(); i ++) {
                    if(recordFiles.get(i).coverPath == null || recordFiles.get(i).coverPath.trim().length() == 0) {
                        recordFiles.get(i).coverPath = defaultCoverPath;
                    }
                }
            }
        } else {
            recordResult.files = new ArrayList<>();
            RecordFile recordFile = new RecordFile();
            recordFile.coverPath = defaultCoverPath;
            recordFile.videoPath = "";
            recordFile.size = 0;
            recordFile.duration = 0;
            recordResult.files.add(recordFile);
            recordResult.canDelete = true;
        }
        return recordResult;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(TAG, "onCreate: ");

        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);

        // Any exit that does not later call setResult reports a cancel.
        setResult(RESULT_CANCELED);

        Window window = getWindow();
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        // The real display metrics are only logged, and nothing below reads them.
        WindowManager wm = (WindowManager) TmfApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        Logger.debug(TAG, "onCreate: ...getRealMetrics.screenHeight:" + dm.heightPixels);


        Intent intent = getIntent();
        // Extra keys read here: "maxMillSeconds", "source", "messageType", "userid", "username",
        // "faceUrl" and "single".
        maxRecordMillis = intent.getIntExtra("maxMillSeconds", 60 * 1000);
        source = intent.getStringExtra("source");
        messageType = intent.getStringExtra("messageType");

        userId = intent.getStringExtra("userid");
        userName = intent.getStringExtra("username");
        faceUrl = intent.getStringExtra("faceUrl");
        isSingle = intent.getBooleanExtra("single", false);

        Logger.debug(TAG, "onCreate: ...maxSeconds:" + maxRecordMillis);
        Logger.debug(TAG, "onCreate: ...source:" + source);
        Logger.debug(TAG, "onCreate: ...messageType:" + messageType);
        Logger.debug(TAG, "onCreate: ...mUserName:" + userName);
        Logger.debug(TAG, "onCreate: ...mUserId:" + userId);
        Logger.debug(TAG, "onCreate: ...mRequestSingle:" + isSingle);

        CameraUtils.setRequestSingle(isSingle);
        // Read again here, after setRequestSingle, replacing the value captured at construction.
        isMultiCameraSupported = CameraUtils.isMultiCameraSupported();
        Logger.debug(TAG, "onCreate: ...mIsMutiCameraSupported:" + isMultiCameraSupported);
        titleUsername.setText(userName);
        recordImageView.setMaxDuration(maxRecordMillis);

        if(faceUrl != null && faceUrl.length() > 0) {
            Glide.with(this)
                    .load(faceUrl)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(targetUserIcon);
        }

        // A tap on the avatar returns RESULT_OK with an "action" of "userinfo/" plus the user id
        // and no recordResult, then slides out.
        targetUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "onClick: ....");

                Intent intent = new Intent();

                intent.putExtra("source", source);
                intent.putExtra("action", "userinfo/" + userId);

                setResult(Activity.RESULT_OK, intent);

                slideOutAndFinish();
            }
        });

        if(CameraUtils.isMultiCameraSupported()) {
            Logger.debug(TAG, "onCreate: try to use muticamera");
            cameraView.setMultiCameraEnabled(true);

            // If the multi-camera fails to open, the camera view falls back to a single camera and
            // the flag is cleared, so later switches use the black-fade path and flash follows the
            // back-camera rule.
            cameraView.setMultiCameraOpenFailCallback(new CameraView.MultiCameraOpenFailCallback() {
                @Override
                public void onOpenFailed(Exception e) {
                    cameraView.setMultiCameraEnabled(false);
                    isMultiCameraSupported = false;
                }
            });
        } else {
            Logger.debug(TAG, "onCreate: NO mutiCamera!");
            cameraView.setMultiCameraEnabled(false);
        }

        layoutCameraContainer();
    }

    /**
     * Height is a square preview (width x 9 / 9) plus 28 + 100 + 28 dp of controls, and share type
     * adds 162 dp. With a width of 1080 and dpToPxSystem(1) equal to 3 px, that is 1080 + 468 =
     * 1548 px, or 2034 px for share.
     */
    private void layoutCameraContainer() {
        int width = DeviceUtils.getScreenWidth(RecorderActivity.this);

        android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) cameraContainer.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = (int) (width * 9f / 9f) + DeviceUtils.dpToPxSystem(28) + DeviceUtils.dpToPxSystem(100) + DeviceUtils.dpToPxSystem(28);

        if (isShareType()) {
            layoutParams.height += DeviceUtils.dpToPxSystem(162);
            recordTopHint1.setVisibility(View.VISIBLE);
            recordTopHint2.setVisibility(View.VISIBLE);
            recordTopHint.setVisibility(View.GONE);
        } else {
            // The single top hint is made visible but transparent, and ACTION_MOVE raises its
            // alpha only when the finger slides above y = -120.
            recordTopHint.setVisibility(View.VISIBLE);
            recordTopHint.setAlpha(0f);
        }

        Logger.debug(TAG, "layoutContainer: set mCameraContainer.size:" + layoutParams.width + "x" + layoutParams.height);
        cameraContainer.setLayoutParams(layoutParams);

        if (isShareType()) {
            // On share pages the pull-down icon replaces the close button as the exit.
            pullDownIconContainer.setVisibility(View.VISIBLE);
            pullDownIconContainer.setOnClickListener(this::onViewClicked);
            cameraCloseEntry.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy: ");
        // Detaching the callback and removing every pending runnable stops the timeout, the
        // delayed photo and the pause check from acting on a destroyed page.
        recordImageView.setRecordingCallback(null);
        handler.removeCallbacksAndMessages(null);
        if(cameraView != null) {
            cameraView.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause: ");
        // A failure turning off the flash is only logged, so the pause bookkeeping below still
        // runs.
        try {
            turnOnFlashlight(false);
        } catch (Throwable e) {
            Logger.error(TAG, "onPause: ", e);
        }
        isResumed = false;
        handler.postDelayed(() -> finishIfNotResumed(), 300);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume: isFinished:" + isFinished);
        if(isFinished || isFinishing()) {
            finish();
            return;
        }
        // Temp files are cleaned only when no recording is in progress, so the file being written
        // is kept.
        if(!isRecording) {
            FileUtils.cleanTempFiles();
        }
        isResumed = true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The camera view sees every event first. On the front camera the event is then left
        // unconsumed and no focus is requested.
        cameraView.handleTouch(event);
        if(cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                //获取相对位置
                float x = event.getRawX();
                // The raw y is scaled by width over height, then the axes are swapped and x is
                // mirrored. On a 1080 x 2160 screen, a tap at (540, 1080) gives y = 540, so x0 =
                // 540 and y0 = (1080 - 540) x 2160 / 1080 = 1080.
                float y = event.getRawY() * TmfApplication.screenWidth / TmfApplication.screenHeight;

                float x0 = y;
                float y0 = (TmfApplication.screenWidth - x) * TmfApplication.screenHeight / TmfApplication.screenWidth;
                //自动对焦
                Point point = new Point((int)x0,(int)y0);
                cameraView.focusAt(point, new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {

                    }
                });
        }
        return true;
    }

    public void onViewClicked(View view) {
        // A single 500 ms debounce covers every button routed here.
        if(System.currentTimeMillis() - lastClickTime < 500) return;
        lastClickTime = System.currentTimeMillis();
        switch (view.getId()) {
            case R.id.camera_container_root:
                // There is no break here: on non-share pages a tap on the root container falls
                // through to the close case and exits.
                if(isShareType()) {
                    return;
                }
            case R.id.camera_close_entry:
                slideOutAndFinish();
                break;
            case R.id.camera_switch_entry:
                if(isSwitchingCamera) return;
                isSwitchingCamera = true;
                // With multi-camera available and no single-camera request the switch is
                // immediate. Otherwise the preview is first covered by a 200 ms black fade.
                if(isMultiCameraSupported && !isSingle) {
                    cameraView.switchCamera();
                    onCameraSwitched();
                } else {
                    blackCameraShadow.animate().alpha(1f).setDuration(200).withEndAction(() -> animateCameraSwitch()).start();
                }
                break;
            case R.id.camera_flash_entry:
                // Flash clicks are ignored during a switch, so the flash rule never sees a
                // half-updated isBackCamera.
                if(isSwitchingCamera) return;
                turnOnFlashlight(!isFlashOn);
                break;
            case R.id.pull_down_icon_container:
                exitPage();
                break;
        }
    }

    private void animateCameraSwitch() {
        // The camera is switched while the black shadow covers the preview, which then fades out
        // over 400 ms after a 400 ms delay. onCameraSwitched clears the switching flag only when
        // that fade ends.
        cameraView.switchCamera();
        blackCameraShadow.animate().alpha(0f).setDuration(400).withEndAction(() -> onCameraSwitched()).setStartDelay(400).start();
    }
}
