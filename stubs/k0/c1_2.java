package k0;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Stand-in for CameraX's active recording, under the name the activity calls. Stopping it sends the
 * finalize event once, with the file's real size and the time recorded, on the executor given at
 * the start. No registry here serves CameraX, and this machine has no camera device.
 */
public final class c1_2 {

    private final File file;
    private final Executor executor;
    private final Consumer<z1_2> listener;
    private final long startNanos;
    private boolean stopped;

    c1_2(File file, Executor executor, Consumer<z1_2> listener, long startNanos) {
        this.file = file;
        this.executor = executor;
        this.listener = listener;
        this.startNanos = startNanos;
    }

    /** Stops the recording. */
    public void A() {
        if (stopped) {
            return;
        }
        stopped = true;
        d1_2 stats = new d1_2(file.length(), System.nanoTime() - startNanos);
        executor.execute(() -> listener.accept(new z1_2.a_2(stats)));
    }
}
