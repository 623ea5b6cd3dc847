package androidx.camera.video;

/**
 * Stand-in for CameraX's QualitySelector. No registry here serves CameraX, and this machine has no
 * camera device or encoder, so the selector chooses nothing.
 */
public final class QualitySelector {

    private QualitySelector() {
    }

    /** A selector for that quality. */
    public static QualitySelector from(Quality quality) {
        return new QualitySelector();
    }
}
