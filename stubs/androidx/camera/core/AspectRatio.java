package androidx.camera.core;

/** Stand-in for CameraX's AspectRatio constants. No registry here serves CameraX. */
public final class AspectRatio {

    public static final int RATIO_16_9 = 1;

    private AspectRatio() {
    }
}
