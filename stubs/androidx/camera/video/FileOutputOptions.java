package androidx.camera.video;

import java.io.File;

/**
 * Stand-in for CameraX's FileOutputOptions: the file that a recording writes. No registry here
 * serves CameraX, and this machine has no camera device.
 */
public final class FileOutputOptions {

    final File file;

    private FileOutputOptions(File file) {
        this.file = file;
    }

    public static final class Builder {
        private final File file;

        public Builder(File file) {
            this.file = file;
        }

        public FileOutputOptions build() {
            return new FileOutputOptions(file);
        }
    }
}
