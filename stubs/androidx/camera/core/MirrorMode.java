package androidx.camera.core;

/** Stand-in for CameraX's MirrorMode constants. No registry here serves CameraX. */
public final class MirrorMode {

    public static final int MIRROR_MODE_OFF = 0;
    public static final int MIRROR_MODE_ON = 1;

    private MirrorMode() {
    }
}
