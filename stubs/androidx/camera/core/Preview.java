package androidx.camera.core;

/**
 * Stand-in for CameraX's preview use case. No registry here serves CameraX, and this machine has no
 * camera device: no frame ever reaches the surface provider it is given.
 */
public final class Preview {

    /** Where the preview would be drawn. */
    public interface SurfaceProvider {
    }

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static final class Builder {

        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
