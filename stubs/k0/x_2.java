package k0;

/**
 * Stand-in for CameraX's video quality, under the name the activity calls. This machine has no
 * camera device or encoder, so the quality is only named.
 */
public final class x_2 {

    /** High definition. */
    public static final x_2 b = new x_2();

    private x_2() {
    }
}
