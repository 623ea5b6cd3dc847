/*
 * Runs the record button's countdown. startRecording posts recordEnd for maxDuration ms later and
 * starts drawing, and onDraw redraws every animation frame while the recording flag holds. Either
 * the posted Runnable ends it, calling onRecordEnd, or stopRecording cancels the post and calls
 * onRecordCancel; the flag ensures only one of the two happens.
 */
package com.evrarex.androidcustomcamera.whole.record.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The record button. Between startRecording() and stopRecording() an arc shows how much of the
 * maximum duration has passed; when it is up, RecordingCallback.onRecordEnd() is called.
 */
public class CustomRecordImageView extends ImageView {

    public interface RecordingCallback {
        /** The maximum duration is up. */
        void onRecordEnd();

        default void onRecordStart() {
        }

        /** Stopped before the maximum duration. */
        default void onRecordCancel() {
        }
    }

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Held in a field so removeCallbacks gets the very instance that postDelayed was given.
     */
    private final Runnable recordEnd = this::onMaxDurationReached;
    /**
     * In ms; setMaxDuration applies from the next startRecording.
     */
    private int maxDuration = 60 * 1000;
    private RecordingCallback recordingCallback;
    private boolean recording;
    private long recordStartTime;

    public CustomRecordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(Color.RED);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(8);
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setRecordingCallback(RecordingCallback recordingCallback) {
        this.recordingCallback = recordingCallback;
    }

    public void startRecording() {
        recording = true;
        // uptimeMillis is the clock postDelayed counts on, so the arc and the timeout agree.
        recordStartTime = SystemClock.uptimeMillis();
        postDelayed(recordEnd, maxDuration);
        invalidate();
        if (recordingCallback != null) {
            recordingCallback.onRecordStart();
        }
    }

    private void onMaxDurationReached() {
        recording = false;
        invalidate();
        if (recordingCallback != null) {
            recordingCallback.onRecordEnd();
        }
    }

    public void stopRecording() {
        // Only a running recording reports a cancel; after the maximum is reached the call just
        // redraws.
        if (recording) {
            recording = false;
            removeCallbacks(recordEnd);
            if (recordingCallback != null) {
                recordingCallback.onRecordCancel();
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (recording) {
            // Example: maxDuration 3000 with 1500 ms gone gives 0.5, a 180-degree sweep from 12
            // o'clock clockwise; capped at 1.
            float progress = Math.min(1f, (SystemClock.uptimeMillis() - recordStartTime) / (float) maxDuration);
            // Half the stroke width inset keeps the whole stroke inside the view.
            float inset = progressPaint.getStrokeWidth() / 2;
            canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset,
                    -90, 360 * progress, false, progressPaint);
            // Schedules the next frame while recording, so redrawing stops on its own once the
            // flag clears.
            postInvalidateOnAnimation();
        }
    }
}
