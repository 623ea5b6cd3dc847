/*
 * Records a video with CameraX while the user holds the record button, then hands the video path,
 * a JPEG cover and metadata back to the caller through setResult. onCreate reads the intent extras
 * and binds a Preview and a VideoCapture use case to the back or front camera; touching down on
 * the record view starts a Recording into a new file. Releasing in the trash or take-photo zone,
 * or too early, ends the session without a result. Otherwise isStopping is set and the recording
 * stopped, and the CameraX Finalize event then builds the cover and closes the activity. The
 * isRecording, isStopping, isInTrash and isInTakePhoto flags carry this state between touch
 * handling and recording callbacks.
 */
package com.evrarex.androidcustomcamera.whole;

import activity.BaseActivity;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.MirrorMode;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.RecordingStats;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.evrarex.androidcustomcamera.base.TmfApplication;
import com.evrarex.androidcustomcamera.whole.record.ui.CustomRecordImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chongmifang.facetalk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import file.FileUtils;
import log.Logger;
import record.RecordFileManager;
import util.CameraUtils;
import util.DeviceUtils;
import util.ToastUtils;

/**
 * Implements View.OnTouchListener through onTouch near the end of the class; the record button
 * itself uses a separate anonymous listener, set in findViews, that forwards to onRecordTouch.
 */
public class SingleCameraRecorderActivity extends BaseActivity implements View.OnTouchListener {

    private static final String TAG = "flutter_SingleRecorder";
    /**
     * Handler built with no looper argument, so it posts to the thread that constructs the
     * activity (the main thread); it runs the delayed vibration, photo and result runnables, and
     * onDestroy removes all of its pending posts.
     */
    private Handler handler = new Handler();
    private boolean isInLongPress = false; // 拍照是否存在长按
    private long recordStartTime = 0L; // 视频录制的开始时间，用于计算拍摄时间是否太短
    /**
     * Wall-clock time from touch-down to stop in milliseconds, not the encoder's own recorded
     * duration; it is sent back as the string extra videoTime.
     */
    private long videoDurationMillis; // 视频时长

    private boolean isRecordButtonVisible = true; //录制按钮可见性 目前不需要此变量的逻辑
    private boolean isInTrash = false; // 滑动手势是否在垃圾桶，需要长按进入垃圾桶
    private boolean isInTakePhoto = false; // 滑动手势是否进入拍照区，需要长按才能进入

    public int cameraMode = 0;
    /**
     * Computed once when the class loads, so TmfApplication.getAppContext() must already be available
     * then.
     */
    private static final int actionBarHeight = DeviceUtils.dpToPx(TmfApplication.getAppContext(), 44);
    private static final int recordButtonSize = DeviceUtils.dpToPxSystem(64);
    //录制时的按钮大小
    private static final int recordButtonLargeSize = DeviceUtils.dpToPxSystem(90);

    /**
     * Time of the last accepted click; onViewClicked drops any click that comes less than 500 ms
     * after it.
     */
    private long lastClickTime = 0;
    /**
     * True from touch-down until stopRecordingUi runs; the release handler and onRecordEnd both
     * ignore the event when it is false, so a session is ended only once.
     */
    private boolean isRecording = false; //标记是否正在录制
    /**
     * Set only by onStopRecording; onVideoRecordEvent builds a result only while it is true, so
     * sessions ended by the trash, the take-photo zone, a too-short release or a refused
     * permission produce no result.
     */
    private boolean isStopping = false; //标记是否点击了结束按钮，正在进行收尾工作。
    private boolean isSwitchingCamera = false; //标记是否切换摄像头。

    private boolean isFlashOn = false; //标记闪光灯是否已开启。
    /**
     * Evaluated in the field initializer, that is when the activity object is constructed, before
     * onCreate runs.
     */
    private boolean supportsFlash = isFrontFlashSupported(); //标记前置闪光灯是否可用。
    private String videoFileName;
    private String messageType;
    private int maxMillSeconds;
    private String source;
    private String userId;
    private String userName;
    private String faceUrl;

    private String messageTypeExtra;
    /**
     * Active CameraX recording, or null when none; stopRecordingUi stops it and clears the
     * reference, so a second stop does nothing.
     */
    private Recording recordingSession = null;
    /**
     * Filled lazily by getCameraExecutor.
     */
    private Executor cameraExecutor = null;
    /**
     * 0 selects the back camera and 1 the front one in bindCaptureUseCase; 1 also turns on
     * mirroring of the recorded video.
     */
    int lensFacing = 0;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_single_recorder;
    }

    /**
     * 子Activity返回结果，仅输出日志
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult: requestCode:" + requestCode);
        Logger.debug(TAG, "onActivityResult: resultCode:" + resultCode);
        // Only request code 201 with a returned URI is logged further; no state changes here.
        if (requestCode == 201 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri videoUri = data.getData();
            Logger.debug(TAG, "onActivityResult: videoUri:" + videoUri);
        }
    }

    PreviewView previewView;
    View recordButtonShadowBg;
    View cameraContainer;
    View blackCameraShadow;

    View actionBarRl;
    ImageView matchingBack;
    View cameraSwitchEntry;
    View cameraFlashEntry;
    ImageView flashCamera;

    CustomRecordImageView customRecordImageView;
    ViewGroup recordBtnLayout;
    View processingView;
    TextView recordHint;
    TextView recordHint2;
    View controlButtonAreaGuideline;

    TextView titleUsername;
    ImageView avatarIcon;

    // 视图 start
    private ImageView targetUserIcon;

    private View trashContainer;
    private View trashContainerMock; // 在陪聊场景模拟和录制相同大小的垃圾桶图标，位置下移，为了更好的逼近设计稿。相当hack
    private ImageView trashIcon;
    private View trashContainerHint;

    private View takePhotoContainer;
    private View takePhotoContainerMock; // 在陪聊场景模拟和录制相同大小的垃圾桶图标，位置下移，为了更好的逼近设计稿。相当hack
    private ImageView takePhotoIcon;
    private View takePhotoContainerHint;
    // 视图 end

    @Override
    public void initView() {
        findViews();
        // An existing file manager is kept, so a repeated call reuses the same one.
        if (null == fileRecorder) {
            fileRecorder = new RecordFileManager();
        }
        executorService = Executors.newSingleThreadExecutor();
    }

    ExecutorService executorService;

    private RecordFileManager fileRecorder;

    /**
     * Finds views, wires listeners and sizes the preview container; where the button row goes then
     * depends on how much screen is left below the 16:9 preview.
     */
    private void findViews() {
        previewView = findViewById(R.id.previewView);
        recordButtonShadowBg = findViewById(R.id.record_button_shadow_bg);
        cameraContainer = findViewById(R.id.camera_container);
        blackCameraShadow = findViewById(R.id.black_camera_shadow);

        actionBarRl = findViewById(R.id.actionbar_rl);
        targetUserIcon = findViewById(R.id.target_user_icon);
        matchingBack = findViewById(R.id.matching_back);
        trashContainer = findViewById(R.id.trash_container);
        trashContainerMock = findViewById(R.id.trash_container_mock);
        trashIcon = findViewById(R.id.trash_icon);
        trashContainerHint = findViewById(R.id.trash_container_hint);
        takePhotoContainer = findViewById(R.id.take_photo_container);
        takePhotoContainerMock = findViewById(R.id.take_photo_container_mock);
        takePhotoIcon = findViewById(R.id.take_photo_icon);
        takePhotoContainerHint = findViewById(R.id.take_photo_container_hint);
            cameraSwitchEntry = findViewById(R.id.camera_switch_entry);
        cameraFlashEntry = findViewById(R.id.camera_flash_entry);
        flashCamera = findViewById(R.id.flash_camera);

        customRecordImageView = findViewById(R.id.custom_record_image_view);
        recordBtnLayout = findViewById(R.id.record_btn_ll);
        processingView = findViewById(R.id.processing_view);
        controlButtonAreaGuideline = findViewById(R.id.control_button_area_guideline);
        recordHint = findViewById(R.id.record_hint);
        recordHint2 = findViewById(R.id.record_hint2);

        titleUsername = findViewById(R.id.title_username);
        avatarIcon = findViewById(R.id.target_user_icon);
        // The three header buttons and the record view share onViewClicked, which debounces
        // clicks.
        matchingBack.setOnClickListener(this::onViewClicked);
        cameraSwitchEntry.setOnClickListener(this::onViewClicked);
        cameraFlashEntry.setOnClickListener(this::onViewClicked);

        customRecordImageView.setOnClickListener(this::onViewClicked);

        // Touches on the record view go to onRecordTouch; returning true consumes the DOWN event,
        // which is what keeps MOVE and UP events coming to this view for the whole gesture.
        customRecordImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onRecordTouch(v, event);
                return true;
            }
        });
        // Lets the record view report the end of a recording on its side, handled in
        // recordingCallback.
        customRecordImageView.setRecordingCallback(recordingCallback);

        // 一些全面屏下控制按钮的locate逻辑 start
        int statusbarHeight = DeviceUtils.getStatusBarHeight(this);
        Logger.debug(TAG, "bindViews: statusbarHeight:" + statusbarHeight);
        int screenWidth = DeviceUtils.getScreenWidth(this);
        int screenHeight = DeviceUtils.getScreenHeight(this);
        Logger.debug(TAG, "bindViews: screen size:" + screenWidth + "x" + screenHeight);
        Logger.debug(TAG, "bindViews: ACTIONBAR_HEIGHT:" + actionBarHeight);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Logger.debug(TAG, "bindViews: density:" + displayMetrics.density + ", " + displayMetrics.densityDpi + ",scaledDensity:" + displayMetrics.scaledDensity);
        // 比例等同于 screenWidth / 9 * 16;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cameraContainer.getLayoutParams();
        // The preview container is full screen width with a 16:9 height; for a 1080 px wide screen
        // the height is (int)(1080 * 16 / 9) = 1920.
        layoutParams.width = screenWidth;
        layoutParams.height = (int) (screenWidth * 16f / 9);

        Logger.debug(TAG, "bindViews: set mCameraContainer.size:" + layoutParams.width + "x" + layoutParams.height);
        cameraContainer.setLayoutParams(layoutParams);
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        Logger.debug(TAG, "bindViews: dpWidth:" + dpWidth + ", dpHeight:" + dpHeight);
        // 底部黑色区域相对预览区的高度比例，足够高时录制按钮放到底部黑色区域
        float bottomAreaHeightRatio = ((screenHeight - layoutParams.height) * 1.0f / layoutParams.height);
        Logger.debug(TAG, "bindViews: bottomAreaHeightRatio:" + bottomAreaHeightRatio);

        if (bottomAreaHeightRatio > 0.13) {
            showRecordButtonAtBottom();
        } else {
            keepRecordButtonPosition();
        }
        // Runs in both branches, so the action bar is offset whatever the button position.
        adjustStatusBarMargin();
    }

    /**
     * 全面屏添加 marginTop
     */
    private void adjustStatusBarMargin() {
        int statusbarHeight = DeviceUtils.getStatusBarHeight(this);
        Logger.debug(TAG, "bindViews: statusbarHeight:" + statusbarHeight);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) actionBarRl.getLayoutParams();
        // Pushes the action bar down by exactly the status bar height.
        layoutParams.topMargin = statusbarHeight;
        actionBarRl.setLayoutParams(layoutParams);
    }

    /**
     * 让录制点击按钮随窗口大小变化而变化（底部关联父窗口）
     */
    private void showRecordButtonAtBottom() {
        Logger.debug(TAG, "makeRecordButtonInBottomBlackArea: ...");
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recordBtnLayout.getLayoutParams();
        // The ABOVE rule must go, since RelativeLayout would otherwise apply both anchors; with
        // only ALIGN_PARENT_BOTTOM the button row sits on the bottom edge of its parent.
        layoutParams.removeRule(RelativeLayout.ABOVE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        recordBtnLayout.setLayoutParams(layoutParams);
    }

    /**
     * 保持录制按钮原有位置
     */
    private void keepRecordButtonPosition() {
    }

    /**
     * 拍照：延时震动提示，随后输出拍照日志
     */
    void vibrateAndTakePicture() {
        // Both posts go through handler, so onDestroy cancels them if the activity is gone first:
        // the vibration starts at 300 ms and lasts 300 ms, and the second runnable runs at 800 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // 0.3秒震动
                mVibrator.vibrate(300);
            }
        }, 300);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Logger.debug(TAG, "takePicture: bitmap:" + bitmap);
            }
        }, 800);
    }

    /**
     * Passing 0, 0 suppresses the window transition animation; every finish in this class goes
     * through here.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Caches the main-thread executor, so CameraX recording events arrive on the main thread and
     * may touch views directly.
     */
    private Executor getCameraExecutor() {
        if (cameraExecutor == null) {
            cameraExecutor = ContextCompat.getMainExecutor(this);
        }
        return cameraExecutor;
    }

    /**
     * 录制按钮触摸：按下开始录制，滑动进入垃圾桶或拍照区域，抬起时结束
     */
    private void onRecordTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_MOVE:
                // Coordinates are relative to the record view: a point left of and above its
                // top-left corner is the trash zone.
                if (event.getX() < 0 && event.getY() < 0 && !isInTrash) {
                    isInTrash = true;
                    enlargeTrashButton();
                } else if ((event.getX() >= 0 || event.getY() >= 0) && isInTrash) {
                    isInTrash = false;
                    shrinkTrashButton();
                } else if (event.getX() > 260 && event.getY() < 0 && !isInTakePhoto) {
                    isInTakePhoto = true;
                    enlargeTakePhotoButton();
                } else if (!(event.getX() > 260 && event.getY() < 0) && isInTakePhoto) {
                    isInTakePhoto = false;
                    shrinkTakePhotoButton();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Logger.debug(TAG, "onLongPress end: ...mIsInTrash:" + isInTrash);

                isInLongPress = false;
                // A recording already ended (at its maximum length, or refused for want of the
                // microphone) is not stopped or deleted again.
                if (!isRecording) {
                    break;
                }
                // This branch stops the recording through stopRecordingUi, which leaves isStopping
                // false, so no video result is produced.
                if (isInTakePhoto) { // 拍照
                    isInTakePhoto = false;
                    stopRecordingUi();
                    vibrateAndTakePicture();
                } else {
                    if (isInTrash) { // 在垃圾桶松开，无论录制时间长短都认为是删除动作
                        stopRecordingUi();
                        // Removes the file set in startRecording; isStopping stays false, so the
                        // later Finalize event does not build a result.
                        if (null != fileRecorder) {
                            fileRecorder.deleteFile();
                        }
                        ToastUtils.show("视频已删除,请重新拍摄");
                        return;
                    }
                    // Example: a release 900 ms after touch-down is rejected and only the UI and
                    // recording are stopped; at 1200 ms or more the recording ends through
                    // onStopRecording.
                    if (System.currentTimeMillis() - recordStartTime < 1200) {
                        ToastUtils.show("拍摄时间太短, 请重新拍摄" + (System.currentTimeMillis() - recordStartTime) + "ms");
                        stopRecordingUi();
                        return;
                    }
                    // The only release path that sets isStopping, and so the only one here that
                    // leads to a returned video.
                    onStopRecording();
                }
                break;
        }
    }

    /**
     * 停止录制指令发出之后的回调在此处理
     */
    Runnable stopRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "run: videoFileName:" + videoFileName);
            isStopping = false;
            finishRecording();
        }
    };

    /**
     * Grabs a frame with MediaMetadataRetriever, saves it as a JPEG at a fresh path from FileUtils
     * and returns that path; the separate null and empty returns are explained at its caller.
     */
    private String makeVideoCover(String localVideoFile) {
        Logger.debug(TAG, "makeVideoCover: localVideoFile:" + localVideoFile);
        File recordedFile = new File(localVideoFile);
        if (!recordedFile.exists()) {
            Logger.debug(TAG, "makeVideoCover: 录制文件不存在.");
            return null;
        }
        Logger.debug(TAG, "makeVideoCover 录制文件大小:" + recordedFile.length());

        long t1 = System.currentTimeMillis();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        retriever.setDataSource(SingleCameraRecorderActivity.this, Uri.parse(localVideoFile));

        // getFrameAtTime takes microseconds and OPTION_CLOSEST_SYNC picks the sync frame nearest
        // that time; the first try is at 0 µs and the retry at 1000 µs, that is 1 ms.
        Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        Logger.debug(TAG, "makeVideoCover: bitmap:" + bitmap);
        if (bitmap == null) {
            bitmap = retriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            Logger.debug(TAG, "makeVideoCover: try again bitmap:" + bitmap);
            if (bitmap == null) {
                Logger.debug(TAG, "makeVideoCover: fail!!!");
                // The retriever is released on this failure path as well as on the success path
                // below.
                CameraUtils.release(retriever);
                return "";
            }
        }

        CameraUtils.release(retriever);
        Logger.debug(TAG, "makeVideoCover: bitmap:size:" + bitmap.getByteCount());

        String coverPath = FileUtils.newImagePath();
        Logger.debug(TAG, "makeVideoCover: coverPath:" + coverPath);
        // A failed save returns an empty string, the same as a missing frame.
        if (!saveBitmap(bitmap, coverPath)) {
            return "";
        }
        Logger.debug(TAG, "makeVideoCover: use:" + (System.currentTimeMillis() - t1) + "ms");
        return coverPath;
    }

    /**
     * 视频录制完成的收尾工作：生成封面并返回结果
     */
    private void finishRecording() {
        String coverPath = makeVideoCover(videoFileName);
        Logger.debug(TAG, "finish recording. coverPath:" + coverPath);
        // makeVideoCover returns null when the file is missing and "" when no frame could be read
        // or saved. Both cases count as a failed recording.
        if (coverPath == null || coverPath.trim().length() == 0) {
            // The processing overlay shown by onStopRecording is hidden on this failure path; on
            // success the activity closes with it still shown.
            fileRecorder.deleteFile();
            hideProcessingView();
            ToastUtils.show("录制失败, 请重新录制");
            return;
        }

        // Shows the decoded cover in capture_image while the result is prepared.
        ImageView imageView = findViewById(R.id.capture_image);
        Bitmap tempBitmap = BitmapFactory.decodeFile(coverPath);
        imageView.setImageBitmap(tempBitmap);

        // The result is set 50 ms later through handler, so onDestroy cancels it if the activity
        // is destroyed first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                //保存的视频文件路径
                intent.putExtra("videoPath", videoFileName);
                intent.putExtra("coverPath", coverPath);
                intent.putExtra("mediaType", "video");
                intent.putExtra("text", "");
                intent.putExtra("messageType", messageType);
                intent.putExtra("source", source);
                intent.putExtra("receiverId", userId);
                // The duration is sent as a decimal string of milliseconds, for example 3500
                // becomes the text 3500.
                intent.putExtra("videoTime", videoDurationMillis + "");

                setResult(RESULT_OK, intent);
                closeActivity();
            }
        }, 50);
    }

    /**
     * Called by the record view when a recording ends on its side; the isRecording check skips the
     * stop when the user's release has already handled it.
     */
    private CustomRecordImageView.RecordingCallback recordingCallback = new CustomRecordImageView.RecordingCallback() {
        @Override
        public void onRecordEnd() {
            if (isRecording) { // 仅在录制中时才结束录制
                isInLongPress = false;
                onStopRecording();
            }
        }

        @Override
        public void onRecordStart() {

        }
    };

    // region Video recording related
    private void startRecording() {
        // UI, vibration and file path are set up before the permission check, so a refusal is
        // undone by stopRecordingUi, which also clears isRecording so the following release does
        // nothing.
        Logger.info(TAG, "onStartRecording: ....");

        recordStartTime = System.currentTimeMillis();
        hideRecordHintOnce();
        isRecording = true;
        isInTrash = false; // 重置垃圾桶状态
        // 显示垃圾桶
        trashContainer.animate().alpha(1).setDuration(250).start();
        trashContainerMock.animate().alpha(1).setDuration(250).start();
        takePhotoContainer.animate().alpha(1).setDuration(250).start();
        takePhotoContainerMock.animate().alpha(1).setDuration(250).start();
        recordHint.setText("松开发送");
        // 显示灰色背景圈
        recordButtonShadowBg.clearAnimation();
        ViewPropertyAnimator animator = recordButtonShadowBg.animate();
        animator.alpha(1).setDuration(250);
        animator.start();
        customRecordImageView.startRecording();
        Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // 0.25秒震动
        mVibrator.vibrate(250);

        // 开始录制
        String recordFilePath = FileUtils.newFilePath(String.valueOf(System.currentTimeMillis()), ".mp4");
        fileRecorder.setFilePath(recordFilePath);
        FileOutputOptions fileOutputOptions = new FileOutputOptions.Builder(new File(recordFilePath)).build();
        // 校验权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ToastUtils.show("权限获取失败,无法录制");
            stopRecordingUi();
            return;
        }
        // videoCapture comes from the last bindCaptureUseCase call, so after a camera switch the
        // new camera records; events go to onVideoRecordEvent on the main executor.
        recordingSession = videoCapture.getOutput().
                prepareRecording(this, fileOutputOptions).
                withAudioEnabled()
                .start(getCameraExecutor(), this::onVideoRecordEvent);
    }

    /**
     * 用户触发停止录制逻辑，在此处更新ui和发出停止录制指令
     */
    private void stopRecordingUi() {
        // Shared by every way a session ends; it only stops the CameraX recording and resets the
        // UI, while whether a result follows depends on isStopping as set by the caller.
        Logger.debug(TAG, "stopRecording: ....");
        isRecording = false;
        if (recordingSession != null) {
            recordingSession.stop();
            recordingSession = null;
        }
        // Fades out the zones and hints that startRecording and the enlarge methods faded in.
        trashContainer.animate().alpha(0).setDuration(250).start();
        trashContainerMock.animate().alpha(0).setDuration(250).start();
        trashContainerHint.animate().alpha(0).setDuration(250).start();
        takePhotoContainer.animate().alpha(0).setDuration(250).start();
        takePhotoContainerMock.animate().alpha(0).setDuration(250).start();
        takePhotoContainerHint.animate().alpha(0).setDuration(250).start();
        recordHint.setText("长按录制");
        recordButtonShadowBg.clearAnimation();
        recordButtonShadowBg.setAlpha(0);
        customRecordImageView.stopRecording();
    }

    /**
     * 停止录制
     */
    public void onStopRecording() {
        // isStopping is set before stopRecordingUi stops the recording, so the Finalize event that
        // follows sees it and runs stopRecordingRunnable.
        Logger.debug(TAG, "onStopRecording: ...");
        isStopping = true;
        showProcessingView();

        Logger.debug(TAG, "stopRecording: S ");
        stopRecordingUi();
        Logger.debug(TAG, "stopRecording: E ");
        // Measured from the touch-down time, for example a stop at 12,500 ms after a start at
        // 9,000 ms gives 3,500 ms.
        videoDurationMillis = System.currentTimeMillis() - recordStartTime;
        Logger.debug(TAG, "stopRecording: videoTimeMills:" + videoDurationMillis);

        if (null != fileRecorder) {
            videoFileName = fileRecorder.getFilePath();
        }
        // Without a path there is nothing to finish, so the overlay is hidden and isStopping
        // cleared, which keeps the Finalize event from calling finishRecording.
        if (null == videoFileName || videoFileName.isEmpty()) {
            Logger.debug(TAG, "onStopRecording: 拍摄失败, videoFileName is null!");
            hideProcessingView();
            Toast.makeText(getApplicationContext(), "拍摄失败,请重新拍摄", Toast.LENGTH_SHORT).show();
            isStopping = false;
            return;
        }

        Logger.debug(TAG, "onStopRecording: X ");
    }

    private void showProcessingView() {
        processingView.setVisibility(View.VISIBLE);
    }


    private VideoCapture<Recorder> videoCapture;

    private void hideProcessingView() {
        processingView.setVisibility(View.GONE);
    }

    /**
     * Writes a JPEG at quality 10 of 100; the try-with-resources closes the stream on both
     * outcomes, and any exception is logged and turned into false.
     */
    public boolean saveBitmap(Bitmap bitmap, String savePath) {
        try (FileOutputStream outputStream = new FileOutputStream(savePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, outputStream);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "makeVideoCover fail:", e);
        }
        return false;
    }

    /**
     * VideoRecordListener回调
     *
     * @param videoRecordEvent 事件类型
     */
    private void onVideoRecordEvent(VideoRecordEvent videoRecordEvent) {
        // Only Finalize events are handled; the byte count is logged in KiB (bytes / 1024) and the
        // duration in ms (nanoseconds / 1,000,000).
        if (videoRecordEvent instanceof VideoRecordEvent.Finalize) {
            VideoRecordEvent.Finalize finalize = (VideoRecordEvent.Finalize) videoRecordEvent;
            RecordingStats recordingStats = finalize.getRecordingStats();
            Logger.debug(TAG, "录制完毕!  mIsStopRecording:" + isStopping + ", size:" + recordingStats.getNumBytesRecorded() / 1024 + "k, duration:" + recordingStats.getRecordedDurationNanos() / 1000 / 1000);
            // A Finalize without isStopping comes from a trash, take-photo, too-short or pathless
            // session and is ignored.
            if (isStopping) {
                stopRecordingRunnable.run();
            }
        }
    }

    public void onViewClicked(View view) {
        // One 500 ms debounce window is shared by all buttons routed here.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (view.getId()) {
            case R.id.matching_back:
                closeActivity();
                break;
            case R.id.camera_switch_entry:
                if (isSwitchingCamera) {
                    return;
                }
                isSwitchingCamera = true;
                // Toggles between 0 and 1, keeps isBackCamera in step, and rebinds synchronously
                // on the main thread, which blocks until the camera provider is ready.
                lensFacing = lensFacing == 0 ? 1 : 0;
                isBackCamera = lensFacing == 0;
                try {
                    bindCaptureUseCase();
                } catch (ExecutionException | InterruptedException e) {
                    Logger.error(TAG, "switch camera: ", e);
                }
                isSwitchingCamera = false;
                break;
            case R.id.camera_flash_entry:
                if (isSwitchingCamera) {
                    return;
                }
                // Flips the flash state; turnOnFlashlight may refuse it on the front camera.
                turnOnFlashlight(!isFlashOn);
                break;

            default:
                break;
        }
    }

    private String flashMode = "0";

    private boolean isBackCamera = true;

    /**
     * 检测前置闪光灯功能是否可用。
     * Android 11 以下、华为设备及鸿蒙系统返回 false。
     *
     * @return 前置闪光灯功能是否可用。
     */
    private boolean isFrontFlashSupported() {
        // SDK level 30 is Android 11; lower levels report no front flash.
        if (Build.VERSION.SDK_INT < 30) {
            return false;
        }
        if (DeviceUtils.isHuawei()) {
            Logger.debug(TAG, "is huawei device! ");
            return false;
        }
        if (DeviceUtils.isHarmonyOs()) {
            Logger.debug(TAG, "is HarmonyOS! ");
            return false;
        }
        return true;
    }

    /**
     * 打开或关闭闪光灯，更新闪光灯状态与图标。
     */
    public void turnOnFlashlight(boolean enable) {
        Logger.debug(TAG, "turnOnFlashlight: " + enable);

        // 前置摄像头且不支持前置闪光灯时拦截
        if (!supportsFlash && !isBackCamera) {
            ToastUtils.show("前置摄像头不支持闪光灯功能");
            return;
        }
        // Only the stored state and the icon change here.
        isFlashOn = enable;
        flashCamera.setImageResource(enable ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
    }

    @Override
    protected void onPause() {
        // Resets the flash to off whenever the activity leaves the foreground; a Throwable is
        // caught so pausing does not fail on it.
        super.onPause();

        try {
            turnOnFlashlight(false);
        } catch (Throwable e){
            Logger.error(TAG, "onPause: ", e);
        }
    }

    /**
     * 隐藏录制提示, 注意是只隐藏一次
     */
    private void hideRecordHintOnce() {
        // The hint is hidden on the first recording and the flag saved, so onCreate keeps it
        // hidden on later launches; apply writes the preference asynchronously.
        if (recordHint2.getVisibility() != View.GONE) {
            recordHint2.setVisibility(View.GONE);
            // 存储为已经隐藏过
            SharedPreferences data = getSharedPreferences("tmf_data", MODE_PRIVATE);
            SharedPreferences.Editor edit = data.edit();
            edit.putBoolean("is_hint_showed", true);
            edit.apply();
        }
    }

    private void enlargeTakePhotoButton() {
        // Any scale above 1, even partway through the enlarge animation, means the button is
        // already growing, so the call returns.
        if (takePhotoContainer.getScaleX() > 1) {
            return;
        }
        Logger.debug(TAG, "makeTakePhotoBig: ...." + takePhotoContainer.getScaleX());
        takePhotoContainer.animate().scaleX(1.4f).scaleY(1.4f).setDuration(250).start();
        takePhotoContainerHint.animate().alpha(1).setDuration(250).start();

        // 背景 color transition
        int fromColor = Color.parseColor("#59000000");
        int toColor = Color.parseColor("#ffffffff");
        ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animation.setDuration(250);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int animatedValue = (int) animator.getAnimatedValue();
                Drawable background = takePhotoContainer.getBackground().mutate();
                if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setColor(animatedValue);
                    takePhotoContainer.setBackground(background);
                }
            }
        });

        animation.start();

        // 图标 color transition
        Drawable drawable = takePhotoIcon.getDrawable().mutate();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // 从白色过渡到黑色
            fromColor = Color.parseColor("#ffffff");
            toColor = Color.parseColor("#000000");
            animation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
            animation.setDuration(250);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (int) animation.getAnimatedValue();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(animatedValue, PorterDuff.Mode.SRC_IN);
                    bitmapDrawable.setColorFilter(porterDuffColorFilter);
                    takePhotoIcon.setImageDrawable(bitmapDrawable);
                }
            });
            animation.start();
        }
    }

    private void shrinkTakePhotoButton() {
        // Acts only once the container is at the full 1.4 scale; otherwise it returns without
        // shrinking.
        if (takePhotoContainer.getScaleX() < 1.4f) {
            return;
        }
        Logger.debug(TAG, "makeTakePhotoSmall: ....");
        // Cancels any running scale animation before animating back to 1.0.
        takePhotoContainer.animate().cancel();
        takePhotoContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(250).start();
        takePhotoContainerHint.animate().alpha(0).setDuration(250).start();

        int fromColor = Color.parseColor("#59000000");
        int toColor = Color.parseColor("#ffffffff");
        // Same colors as enlargeTakePhotoButton with the arguments swapped, so the background goes
        // from white back to translucent black.
        ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), toColor, fromColor);
        animation.setDuration(250);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int animatedValue = (int) animator.getAnimatedValue();
                Drawable background = takePhotoContainer.getBackground().mutate();
                if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setColor(animatedValue);
                    takePhotoContainer.setBackground(background);
                }
            }
        });

        animation.start();
        Drawable drawable = takePhotoIcon.getDrawable().mutate();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // 从黑色过渡到白色
            fromColor = Color.parseColor("#ffffff");
            toColor = Color.parseColor("#000000");
            // Arguments swapped again, so the icon goes from black back to white.
            animation = ValueAnimator.ofObject(new ArgbEvaluator(), toColor, fromColor);
            animation.setDuration(250);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (int) animation.getAnimatedValue();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(animatedValue, PorterDuff.Mode.SRC_IN);
                    bitmapDrawable.setColorFilter(porterDuffColorFilter);
                    takePhotoIcon.setImageDrawable(bitmapDrawable);
                }
            });
            animation.start();
        }
    }

    /**
     * Trash counterpart of enlargeTakePhotoButton, with the same guard, 1.4x scale and color
     * fades.
     */
    private void enlargeTrashButton() {
        if (trashContainer.getScaleX() > 1) {
            return;
        }
        Logger.debug(TAG, "makeTrashBig: ...." + trashContainer.getScaleX());
        trashContainer.animate().scaleX(1.4f).scaleY(1.4f).setDuration(250).start();
        trashContainerHint.animate().alpha(1).setDuration(250).start();

        // 背景 color transition
        int fromColor = Color.parseColor("#59000000");
        int toColor = Color.parseColor("#ffffffff");
        ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animation.setDuration(250);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int animatedValue = (int) animator.getAnimatedValue();
                Drawable background = trashContainer.getBackground().mutate();
                if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setColor(animatedValue);
                    trashContainer.setBackground(background);
                }
            }
        });

        animation.start();

        // 图标 color transition
        Drawable drawable = trashIcon.getDrawable().mutate();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // 从白色过渡到黑色
            fromColor = Color.parseColor("#ffffff");
            toColor = Color.parseColor("#000000");
            animation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
            animation.setDuration(250);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (int) animation.getAnimatedValue();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(animatedValue, PorterDuff.Mode.SRC_IN);
                    bitmapDrawable.setColorFilter(porterDuffColorFilter);
                    trashIcon.setImageDrawable(bitmapDrawable);
                }
            });
            animation.start();
        }
    }

    /**
     * Trash counterpart of shrinkTakePhotoButton; it likewise acts only from the full 1.4 scale.
     */
    private void shrinkTrashButton() {
        if (trashContainer.getScaleX() < 1.4f) {
            return;
        }
        Logger.debug(TAG, "makeTrashSmall: ....");
        // 取消动画
        trashContainer.animate().cancel();
        trashContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(250).start();
        trashContainerHint.animate().alpha(0).setDuration(250).start();

        int fromColor = Color.parseColor("#59000000");
        int toColor = Color.parseColor("#ffffffff");
        ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), toColor, fromColor);
        animation.setDuration(250);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int animatedValue = (int) animator.getAnimatedValue();
                Drawable background = trashContainer.getBackground().mutate();
                if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setColor(animatedValue);
                    trashContainer.setBackground(background);
                }
            }
        });

        animation.start();
        Drawable drawable = trashIcon.getDrawable().mutate();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // 从黑色过渡到白色
            fromColor = Color.parseColor("#ffffff");
            toColor = Color.parseColor("#000000");
            animation = ValueAnimator.ofObject(new ArgbEvaluator(), toColor, fromColor);
            animation.setDuration(250);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (int) animation.getAnimatedValue();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(animatedValue, PorterDuff.Mode.SRC_IN);
                    bitmapDrawable.setColorFilter(porterDuffColorFilter);
                    trashIcon.setImageDrawable(bitmapDrawable);
                }
            });
            animation.start();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_UP is mapped; every event is reported as consumed.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            float eventX = motionEvent.getRawX();

            // 将触摸点换算到旋转后的坐标系
            float translateX = motionEvent.getRawY() * TmfApplication.screenWidth / TmfApplication.screenHeight;

            float translateY = (TmfApplication.screenWidth - eventX) * TmfApplication.screenHeight / TmfApplication.screenWidth;

            Point point = new Point((int) translateX, (int) translateY);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Temp file cleanup is skipped while recording, so it cannot reach a file that is still
        // being written.
        if (!isRecording) {
            FileUtils.cleanTempFiles();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the callback so the record view stops calling into this activity, and removes
        // every pending post on handler (a null token matches all), including the delayed result.
        customRecordImageView.setRecordingCallback(null);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 绑定相机控制器
     */
    private void bindCaptureUseCase() throws ExecutionException, InterruptedException {

        // get() blocks until the provider is ready and throws ExecutionException or
        // InterruptedException, which the two callers handle differently.
        ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(this).get();

        CameraSelector cameraSelector = lensFacing == 0 ?
                CameraSelector.DEFAULT_BACK_CAMERA :
                CameraSelector.DEFAULT_FRONT_CAMERA;

        // HD quality at 16:9, with a target bit rate of 1,000,000 bits per second set on the
        // Recorder.
        Quality quality = Quality.HD;
        Logger.debug(TAG, "bindCaptureUsecase: quality:$quality");

        QualitySelector qualitySelector = QualitySelector.from(quality);

        Preview preview = new Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        Recorder recorder = new Recorder.Builder()
                .setAspectRatio(AspectRatio.RATIO_16_9).setTargetVideoEncodingBitRate(1000000)
                .setQualitySelector(qualitySelector)
                .build();
        // A new VideoCapture replaces the field on each bind; the front camera (lensFacing 1)
        // records mirrored.
        videoCapture = new VideoCapture.Builder<Recorder>(recorder)
                .setMirrorMode(lensFacing == 1 ? MirrorMode.MIRROR_MODE_ON : MirrorMode.MIRROR_MODE_OFF)
                .build();
        try {
            // A variable number of use-cases can be passed here
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(this, cameraSelector, videoCapture, preview);
        } catch (Exception exc) {
            Logger.error(TAG, "bindCaptureUseCase: ", exc);
            ToastUtils.show("相机打开失败, 请重新打开");
        }

    }
    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default result is RESULT_CANCELED, so leaving without a recording or an avatar click
        // reports a cancel.
        setResult(RESULT_CANCELED);
        Window window = getWindow();
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        WindowManager windowManager = (WindowManager) TmfApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        // getRealMetrics includes the system bars; the height is only logged.
        display.getRealMetrics(dm);
        int screenHeight = dm.heightPixels;
        Logger.debug(TAG, "onCreate: ...getRealMetrics.screenHeight:" + screenHeight);

        messageType = getIntent().getStringExtra("messageType");
        // Maximum recording length in ms, 60000 when the extra is absent; it is passed to the
        // record view below.
        maxMillSeconds = getIntent().getIntExtra("maxMillSeconds", 60000); // 1 Min
        source = getIntent().getStringExtra("source");
        messageTypeExtra = getIntent().getStringExtra("messageType");
        userId = getIntent().getStringExtra("userid");
        userName = getIntent().getStringExtra("username");
        faceUrl = getIntent().getStringExtra("faceUrl");


        Logger.debug(TAG, "onCreate: ...mMessageType:" + messageType);
        Logger.debug(TAG, "onCreate: ...maxSeconds:" + maxMillSeconds);
        Logger.debug(TAG, "onCreate: ...source:" + source);
        Logger.debug(TAG, "onCreate: ...messageType:" + messageTypeExtra);
        Logger.debug(TAG, "onCreate: ...mUserName:" + userName);
        Logger.debug(TAG, "onCreate: ...mUserId:" + userId);
        Logger.debug(TAG, "onCreate: ...mFaceUrl:" + faceUrl);
        // customRecordImageView and the other views must already be found at this point, after
        // super.onCreate.
        customRecordImageView.setMaxDuration(maxMillSeconds);

        // A missing or empty username falls back to a default title and the back icon.
        if (userName == null || userName.isEmpty()) {
            userName = "拍个话面";
            matchingBack.setImageResource(R.drawable.icon_back);
        }

        titleUsername.setText(userName);
        if (faceUrl != null && faceUrl.length() > 0) {
            // DiskCacheStrategy.NONE keeps the avatar out of Glide's disk cache.
            Glide.with(this)
                    .load(faceUrl)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(avatarIcon);
        }
        // 点击头像返回查看用户信息的动作，带上 source
        avatarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(TAG, "onClick: ....");
                Intent intent = new Intent();
                intent.putExtra("source", source);
                // The action becomes userinfo/ plus the user id, for example userinfo/42 for id
                // 42.
                intent.putExtra("action", "userinfo" + '/' + userId);
                setResult(RESULT_OK, intent);
                closeActivity();
            }
        });
        
        // 默认隐藏， 如果首次进入则显示引导提示
        SharedPreferences data = getSharedPreferences("tmf_data", MODE_PRIVATE);
        // The guide hint stays visible until hideRecordHintOnce saves this flag on the first
        // recording.
        boolean is_hint_showed = data.getBoolean("is_hint_showed", false);
        if (!is_hint_showed) {
            recordHint2.setVisibility(View.VISIBLE);
        } else {
            recordHint2.setVisibility(View.GONE);
        }

        // Camera binding comes last, after views and hint are set; here a failure to get the
        // provider is rethrown as RuntimeException, while a camera switch only logs it.
        try {
            bindCaptureUseCase();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
