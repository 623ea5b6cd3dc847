package androidx.camera.video;

/**
 * Stand-in for CameraX's VideoRecordEvent, with the one event the activity reads. No registry here
 * serves CameraX, and this machine has no camera device.
 */
public abstract class VideoRecordEvent {

    private VideoRecordEvent() {
    }

    /** The recording is finalized. */
    public static final class Finalize extends VideoRecordEvent {
        private final RecordingStats stats;

        Finalize(RecordingStats stats) {
            this.stats = stats;
        }

        public RecordingStats getRecordingStats() {
            return stats;
        }
    }
}
