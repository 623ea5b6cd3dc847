package androidx.camera.video;

/**
 * Stand-in for CameraX's VideoCapture use case. It hands on the output (the recorder) it was built
 * with; this machine has no camera device to capture from.
 */
public final class VideoCapture<T> {

    private final T output;

    private VideoCapture(T output) {
        this.output = output;
    }

    /** The output the captured video goes to. */
    public T getOutput() {
        return output;
    }

    public static final class Builder<T> {
        private final T output;

        public Builder(T output) {
            this.output = output;
        }

        public Builder<T> setMirrorMode(int mirrorMode) {
            return this;
        }

        public VideoCapture<T> build() {
            return new VideoCapture<>(output);
        }
    }
}
