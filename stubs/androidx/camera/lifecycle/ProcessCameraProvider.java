package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Stand-in for CameraX's ProcessCameraProvider. No registry here serves CameraX, and this machine has
 * no camera device: binding and unbinding have nothing to start or stop.
 */
public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    public static Future<ProcessCameraProvider> getInstance(Context context) {
        return CompletableFuture.completedFuture(INSTANCE);
    }

    public void unbindAll() {
    }

    public void bindToLifecycle(Object lifecycleOwner, CameraSelector cameraSelector, Object... useCases) {
    }
}
