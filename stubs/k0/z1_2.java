package k0;

/**
 * Stand-in for CameraX's recording events, under the names the activity calls. No registry here
 * serves CameraX, and this machine has no camera device.
 */
public abstract class z1_2 {

    private z1_2() {
    }

    /** The recording has started. */
    public static final class d_2 extends z1_2 {
        d_2() {
        }
    }

    /** The recording is finalized. */
    public static final class a_2 extends z1_2 {
        private final d1_2 stats;

        a_2(d1_2 stats) {
            this.stats = stats;
        }

        public d1_2 d() {
            return stats;
        }
    }
}
