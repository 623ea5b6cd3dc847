package androidx.camera.video;

import androidx.core.util.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's PendingRecording. Starting it creates the output file; this machine has no
 * camera device, so nothing more is written into the file.
 */
public final class PendingRecording {

    private final File file;

    PendingRecording(File file) {
        this.file = file;
    }

    /** Records audio too. */
    public PendingRecording withAudioEnabled() {
        return this;
    }

    /** Starts the recording; its events go to the listener on the executor. */
    public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        try {
            new FileOutputStream(file).close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Recording(file, executor, listener, System.nanoTime());
    }
}
