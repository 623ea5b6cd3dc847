package androidx.camera.video;

import androidx.core.util.Consumer;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's active Recording. Stopping it sends the finalize event once, with the
 * file's real size and the time recorded, on the executor given at the start. No registry here
 * serves CameraX, and this machine has no camera device.
 */
public final class Recording {

    private final File file;
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private final long startNanos;
    private boolean stopped;

    Recording(File file, Executor executor, Consumer<VideoRecordEvent> listener, long startNanos) {
        this.file = file;
        this.executor = executor;
        this.listener = listener;
        this.startNanos = startNanos;
    }

    /** Stops the recording. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        RecordingStats stats = new RecordingStats(file.length(), System.nanoTime() - startNanos);
        executor.execute(() -> listener.accept(new VideoRecordEvent.Finalize(stats)));
    }
}
