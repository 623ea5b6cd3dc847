package k0;

import android.content.Context;

/**
 * Stand-in for CameraX's recorder, under the names the activity calls. This machine has no camera
 * device or encoder: the builder's settings go nowhere, and a recording writes no
 * picture into its file.
 */
public final class r0_2 {

    private r0_2() {
    }

    /** Prepares a recording into the file the options name. */
    public PendingRecording e0(Context context, q_2 outputOptions) {
        return new PendingRecording(outputOptions.file);
    }

    /** Builder of the recorder. */
    public static final class j_2 {
        public j_2 h(int aspectRatio) {
            return this;
        }

        public j_2 j(int bitRate) {
            return this;
        }

        public j_2 i(a0_2 qualitySelector) {
            return this;
        }

        public r0_2 d() {
            return new r0_2();
        }
    }
}
