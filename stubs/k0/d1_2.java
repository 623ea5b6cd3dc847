package k0;

/**
 * Stand-in for CameraX's recording stats, under the name the activity calls. No registry here
 * serves CameraX, and this machine has no camera device: the stats are the file's and the clock's.
 */
public final class d1_2 {

    private final long bytes;
    private final long durationNanos;

    d1_2(long bytes, long durationNanos) {
        this.bytes = bytes;
        this.durationNanos = durationNanos;
    }

    /** Bytes written. */
    public long b() {
        return bytes;
    }

    /** Time recorded, in nanoseconds. */
    public long c() {
        return durationNanos;
    }
}
