package androidx.camera.core;

/**
 * Stand-in for CameraX's CameraSelector. This machine has no camera device; the selector only names
 * the lens.
 */
public final class CameraSelector {

    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
