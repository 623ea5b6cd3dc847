package k0;

import java.io.File;

/**
 * Stand-in for CameraX's file output options, under the name the activity calls: the file that a
 * recording writes. No registry here serves CameraX, and this machine has no camera device.
 */
public final class q_2 {

    final File file;

    private q_2(File file) {
        this.file = file;
    }

    /** Builder of the options. */
    public static final class a_2 {
        private final File file;

        public a_2(File file) {
            this.file = file;
        }

        public q_2 a() {
            return new q_2(file);
        }
    }
}
