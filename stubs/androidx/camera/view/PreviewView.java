package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

/**
 * Stand-in for CameraX's PreviewView: an empty FrameLayout, since this machine has no camera device
 * to show. Its surface provider is the view itself.
 */
public class PreviewView extends FrameLayout implements Preview.SurfaceProvider {

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return this;
    }
}
