/*
 * Drives up to two android.hardware.Camera objects kept in a two-slot array indexed by camera id,
 * and shows the current one on this SurfaceView's holder. Attaching to the window opens the
 * current camera and starts it; surfaceCreated and surfaceDestroyed then reconnect or stop its
 * preview as the surface comes and goes, with surfaceReady tracking which. A recording is a chain
 * of segments, each with its own MediaRecorder: startRecord opens the first, switchCamera closes
 * one and opens the next, and stopRecord closes the last and passes every segment's RecordFile to
 * the EncodeCallback. A photo takes two calls: prepareCapture keeps the next preview frame, and
 * getPicture turns it into a rotated, filtered Bitmap.
 */
package com.evrarex.androidcustomcamera.whole.record.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evrarex.androidcustomcamera.base.TmfApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import encode.EncodeCallback;
import filter.FilterType;
import log.Logger;
import record.RecordFile;

/**
 * The camera preview on android.hardware.Camera, with video recording through MediaRecorder, a photo
 * from the next preview frame, and colour filters chosen by a horizontal swipe. Camera ids are
 * CameraInfo.CAMERA_FACING_BACK (0) and CAMERA_FACING_FRONT (1).
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Told when the second camera fails to open, on attach or on setMultiCameraEnabled(true); the
     * current camera keeps running.
     */
    public interface MultiCameraOpenFailCallback {
        void onOpenFailed(Exception e);
    }

    private static final String TAG = "flutter_CameraView";

    /**
     * A null slot means that camera is closed. Because ids are only 0 and 1, 1 - cameraId always
     * names the other slot.
     */
    private final Camera[] cameras = new Camera[2];
    private final FilterSwitcher filterSwitcher = new FilterSwitcher();
    /**
     * One entry per finished segment of the current recording: stopSegment appends, startRecord
     * clears.
     */
    private final List<RecordFile> recordFiles = new ArrayList<>();
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean multiCameraEnabled;
    /**
     * True between surfaceCreated and surfaceDestroyed; startPreview and startSegment pass the
     * surface on only while it is set.
     */
    private boolean surfaceReady;
    private MultiCameraOpenFailCallback multiCameraOpenFailCallback;
    private EncodeCallback encodeCallback;

    /**
     * Path of the first segment, from which switchCamera derives later names; it must be set
     * before startRecord.
     */
    private String savePath;
    /**
     * Non-null exactly while a segment records, so switchCamera and stopRecord use it as the
     * recording flag.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Set only after a segment starts successfully, and read back by stopSegment.
     */
    private String segmentPath;
    private long segmentStart;

    /**
     * Written by the one-shot preview callback and read by getPicture; null means no frame has
     * come yet.
     */
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, surfaceReady would never change and the preview would never get a display.
        getHolder().addCallback(this);
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setOnFilterChangeListener(FilterSwitcher.OnFilterChangeListener listener) {
        filterSwitcher.setOnFilterChangeListener(listener);
    }

    public void setEncodeCallback(EncodeCallback encodeCallback) {
        this.encodeCallback = encodeCallback;
    }

    public void setMultiCameraOpenFailCallback(MultiCameraOpenFailCallback callback) {
        multiCameraOpenFailCallback = callback;
    }

    /** Keeps both cameras open, so that a switch is instant; otherwise only the one showing. */
    public void setMultiCameraEnabled(boolean enabled) {
        multiCameraEnabled = enabled;
        if (cameras[cameraId] == null) {
            return; // not shown yet: the cameras open when the view is attached
        }
        int other = 1 - cameraId;
        if (enabled) {
            openOtherCamera();
        } else if (cameras[other] != null) {
            cameras[other].release();
            cameras[other] = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // The camera may start before the surface exists; it then shows nothing until
            // surfaceCreated restarts it. If this open fails, the second camera is not tried.
            startPreview(openCamera(cameraId));
        } catch (RuntimeException e) {
            Logger.error(TAG, "open camera " + cameraId + " failed", e);
            return;
        }
        if (multiCameraEnabled) {
            openOtherCamera();
        }
    }

    /**
     * A failure only gets logged and reported, so the view goes on with the current camera alone.
     */
    private void openOtherCamera() {
        try {
            openCamera(1 - cameraId);
        } catch (RuntimeException e) {
            Logger.error(TAG, "open second camera failed", e);
            if (multiCameraOpenFailCallback != null) {
                multiCameraOpenFailCallback.onOpenFailed(e);
            }
        }
    }

    /**
     * Opens a camera only when its slot is empty, so in multi-camera mode a switch reuses the open
     * instance. The preview is turned 90 degrees for portrait.
     */
    private Camera openCamera(int id) {
        if (cameras[id] == null) {
            cameras[id] = Camera.open(id);
            cameras[id].setDisplayOrientation(90);
        }
        return cameras[id];
    }

    /**
     * An IOException from setPreviewDisplay is logged and the preview starts anyway; passing null
     * detaches it from a surface that is not ready.
     */
    private void startPreview(Camera camera) {
        try {
            camera.setPreviewDisplay(surfaceReady ? getHolder() : null);
        } catch (IOException e) {
            Logger.error(TAG, "setPreviewDisplay failed", e);
        }
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        Camera camera = cameras[cameraId];
        if (camera != null) {
            // Restarting attaches a camera that was started without a display to the new surface.
            camera.stopPreview();
            startPreview(camera);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open, so surfaceCreated can restart the same one.
        surfaceReady = false;
        if (cameras[cameraId] != null) {
            cameras[cameraId].stopPreview();
        }
    }

    /** Shows the other camera. While recording, the file under way ends and the next one starts beside it. */
    public void switchCamera() {
        boolean wasRecording = mediaRecorder != null;
        if (wasRecording) {
            // The segment is closed first, while its camera is still open, so releaseRecorder can
            // lock that camera again.
            stopSegment();
        }
        Camera current = cameras[cameraId];
        if (current != null) {
            current.stopPreview();
            // In single-camera mode the old camera is freed before the other one opens. With both
            // kept open it only stops its preview.
            if (!multiCameraEnabled) {
                current.release();
                cameras[cameraId] = null;
            }
        }
        cameraId = 1 - cameraId;
        startPreview(openCamera(cameraId));
        if (wasRecording) {
            // The next segment name gets "_n" before the extension, n being the number of finished
            // segments. Example: "/x/v.mp4" after one segment gives "/x/v_1.mp4". A path without a
            // dot makes substring(0, -1) throw.
            int dot = savePath.lastIndexOf('.');
            startSegment(savePath.substring(0, dot) + "_" + recordFiles.size() + savePath.substring(dot));
        }
    }

    public void setFlashlight(boolean on) {
        Camera camera = cameras[cameraId];
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // TORCH keeps the flash lit continuously rather than firing once; with no camera open the
        // call does nothing.
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    /** Focuses around a point in screen pixels, where the camera allows a focus area, then auto focuses. */
    public void focusAt(Point point, Camera.AutoFocusCallback callback) {
        Camera camera = cameras[cameraId];
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            // Camera areas run from -1000 to 1000 across the frame.
            int x = point.x * 2000 / Math.max(TmfApplication.screenWidth, 1) - 1000;
            int y = point.y * 2000 / Math.max(TmfApplication.screenHeight, 1) - 1000;
            // A 200-unit square around the point, clipped to the frame. Example: x = 540 on a
            // 1080-px-wide screen gives 540*2000/1080 - 1000 = 0, so the area runs from -100 to
            // 100; a touch at x = 1080 gives 1000, clipped to 900..1000. Math.max(..., 1) avoids
            // dividing by zero while the screen size is still 0.
            Rect area = new Rect(clampArea(x - 100), clampArea(y - 100), clampArea(x + 100), clampArea(y + 100));
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
        }
        // Cancelling first drops any focus run still under way. autoFocus runs even where no focus
        // area could be set.
        camera.cancelAutoFocus();
        camera.autoFocus(callback);
    }

    private static int clampArea(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    public void handleTouch(MotionEvent event) {
        filterSwitcher.handleTouch(event);
    }

    /** Keeps the next preview frame for getPicture(). */
    public void prepareCapture() {
        // Clearing first means a getPicture call before the new frame arrives returns null rather
        // than an older frame.
        frame = null;
        Camera camera = cameras[cameraId];
        if (camera == null) {
            return;
        }
        // The one-shot callback fires for the next frame only. The size is read at that moment
        // because the frame bytes do not carry it.
        camera.setOneShotPreviewCallback((data, previewCamera) -> {
            Camera.Size size = previewCamera.getParameters().getPreviewSize();
            frameWidth = size.width;
            frameHeight = size.height;
            frame = data;
        });
    }

    /** The frame kept by prepareCapture(), upright and with the current filter, or null when none came. */
    public Bitmap getPicture() {
        if (frame == null) {
            return null;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The bytes are treated as NV21, the default preview format. Compressing to JPEG at
        // quality 90 and decoding again is how the raw frame becomes a Bitmap.
        new YuvImage(frame, ImageFormat.NV21, frameWidth, frameHeight, null)
                .compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 90, jpeg);
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        if (picture == null) {
            return null;
        }
        Matrix rotation = new Matrix();
        // The same angles as setOrientationHint in startSegment: 270 for the front camera, 90 for
        // the back.
        rotation.postRotate(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90);
        picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), rotation, true);
        FilterType filterType = filterSwitcher.getFilterType();
        // NONE has no matrix, so the rotated picture is returned as is.
        if (filterType.colorMatrix == null) {
            return picture;
        }
        Bitmap filtered = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(filterType.colorMatrix));
        new Canvas(filtered).drawBitmap(picture, 0, 0, paint);
        return filtered;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void startRecord() {
        // Dropping the last recording's list keeps segment numbering and the callback's list to
        // this recording. If no camera is open, nothing starts and stopRecord later does nothing.
        recordFiles.clear();
        startSegment(savePath);
    }

    /** Stops recording and hands the EncodeCallback the files of this recording. */
    public void stopRecord() {
        if (mediaRecorder == null) {
            return;
        }
        stopSegment();
        if (encodeCallback != null) {
            // A copy, so the callback keeps its list even after the next startRecord clears
            // recordFiles.
            encodeCallback.onEncodeFinished(new ArrayList<>(recordFiles));
        }
    }

    private void startSegment(String path) {
        Camera camera = cameras[cameraId];
        if (camera == null) {
            return;
        }
        // The camera is unlocked so the recorder can use it; releaseRecorder locks it again.
        // MediaRecorder needs sources before the output format, the format before encoders and
        // file, and prepare before start.
        camera.unlock();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOrientationHint(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90);
        mediaRecorder.setOutputFile(path);
        if (surfaceReady) {
            mediaRecorder.setPreviewDisplay(getHolder().getSurface());
        }
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "start recording failed", e);
            releaseRecorder();
            return;
        }
        segmentPath = path;
        segmentStart = SystemClock.elapsedRealtime();
    }

    private void stopSegment() {
        try {
            // A stop failure is only logged. The segment is still listed; File.length gives 0 if
            // nothing was written.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Logger.error(TAG, "stop recording failed", e);
        }
        releaseRecorder();
        RecordFile recordFile = new RecordFile();
        recordFile.videoPath = segmentPath;
        recordFile.size = new File(segmentPath).length();
        // Duration in ms of elapsed wall time since start, not read from the file.
        recordFile.duration = SystemClock.elapsedRealtime() - segmentStart;
        recordFiles.add(recordFile);
    }

    private void releaseRecorder() {
        mediaRecorder.release();
        mediaRecorder = null;
        if (cameras[cameraId] != null) {
            cameras[cameraId].lock();
        }
    }

    /** Frees the recorder and the cameras. */
    public void release() {
        // The recorder is released without stop, so no RecordFile is added and no callback is
        // made.
        if (mediaRecorder != null) {
            releaseRecorder();
        }
        for (int id = 0; id < cameras.length; id++) {
            if (cameras[id] != null) {
                cameras[id].stopPreview();
                cameras[id].release();
                cameras[id] = null;
            }
        }
    }
}
