package v;

/**
 * Stand-in for CameraX's camera selector, under the name the activity calls. This machine has no
 * camera device; the selector only names the lens.
 */
public final class m_2 {

    /** The back camera. */
    public static final m_2 b = new m_2();
    /** The front camera. */
    public static final m_2 c = new m_2();

    private m_2() {
    }
}
