package androidx.camera.lifecycle;

import android.content.Context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import v.m_2;

/**
 * Stand-in for CameraX's ProcessCameraProvider. No registry here serves CameraX, and this machine has
 * no camera device: binding and unbinding have nothing to start or stop.
 */
public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    public static Future<ProcessCameraProvider> getInstance(Context context) {
        return CompletableFuture.completedFuture(INSTANCE);
    }

    /** Unbinds every use case. */
    public void o() {
    }

    public void bindToLifecycle(Object lifecycleOwner, m_2 cameraSelector, Object... useCases) {
    }
}
