package k0;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Stand-in for CameraX's pending recording, which the activity reaches through r0_2.e0 without naming
 * it. Starting it creates the output file and sends the start event on the executor given; this
 * machine has no camera device, so nothing more is written into the file.
 */
public final class PendingRecording {

    private final File file;

    PendingRecording(File file) {
        this.file = file;
    }

    /** Records audio too. */
    public PendingRecording h() {
        return this;
    }

    /** Starts the recording; its events go to the listener on the executor. */
    public c1_2 g(Executor executor, Consumer<z1_2> listener) {
        try {
            new FileOutputStream(file).close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor.execute(() -> listener.accept(new z1_2.d_2()));
        return new c1_2(file, executor, listener, System.nanoTime());
    }
}
