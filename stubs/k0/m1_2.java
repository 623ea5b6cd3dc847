package k0;

/**
 * Stand-in for CameraX's video capture use case, under the name the activity calls. It hands on the
 * output (the recorder) it was built with; this machine has no camera device to capture from.
 */
public final class m1_2<T> {

    private final T output;

    private m1_2(T output) {
        this.output = output;
    }

    /** The output the captured video goes to. */
    public T r0() {
        return output;
    }

    /** Builder of the use case. */
    public static final class d_2<T> {
        private final T output;

        public d_2(T output) {
            this.output = output;
        }

        /** Mirror mode. */
        public d_2<T> g(int mirrorMode) {
            return this;
        }

        public m1_2<T> c() {
            return new m1_2<>(output);
        }
    }
}
