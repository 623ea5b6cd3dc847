package androidx.camera.video;

/**
 * Stand-in for CameraX's video Quality. This machine has no camera device or encoder, so the
 * quality is only named.
 */
public final class Quality {

    /** High definition. */
    public static final Quality HD = new Quality();

    private Quality() {
    }
}
