package androidx.camera.video;

/**
 * Stand-in for CameraX's RecordingStats. No registry here serves CameraX, and this machine has no
 * camera device: the stats are the file's and the clock's.
 */
public final class RecordingStats {

    private final long bytes;
    private final long durationNanos;

    RecordingStats(long bytes, long durationNanos) {
        this.bytes = bytes;
        this.durationNanos = durationNanos;
    }

    public long getNumBytesRecorded() {
        return bytes;
    }

    public long getRecordedDurationNanos() {
        return durationNanos;
    }
}
