package androidx.camera.video;

import android.content.Context;

/**
 * Stand-in for CameraX's Recorder. This machine has no camera device or encoder: the builder's
 * settings go nowhere, and a recording writes no picture into its file.
 */
public final class Recorder {

    private Recorder() {
    }

    /** Prepares a recording into the file the options name. */
    public PendingRecording prepareRecording(Context context, FileOutputOptions outputOptions) {
        return new PendingRecording(outputOptions.file);
    }

    public static final class Builder {
        public Builder setAspectRatio(int aspectRatio) {
            return this;
        }

        public Builder setTargetVideoEncodingBitRate(int bitRate) {
            return this;
        }

        public Builder setQualitySelector(QualitySelector qualitySelector) {
            return this;
        }

        public Recorder build() {
            return new Recorder();
        }
    }
}
