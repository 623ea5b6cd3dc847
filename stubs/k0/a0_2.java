package k0;

/**
 * Stand-in for CameraX's quality selector, under the name the activity calls. No registry here serves
 * CameraX, and this machine has no camera device or encoder, so the selector chooses nothing.
 */
public final class a0_2 {

    private a0_2() {
    }

    /** A selector for that quality. */
    public static a0_2 d(x_2 quality) {
        return new a0_2();
    }
}
