package ru.evtevex.stubs;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's camera preview surface: Robolectric's SurfaceView holder has no
 * surface, while a device's has a valid one once the view is shown. Used by the tests.
 */
@Implements(SurfaceView.class)
public class CameraPreviewShadow extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        @Override public Surface getSurface() { return surface; }
    };

    @Implementation @Override
    protected SurfaceHolder getHolder() { return holder; }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() { return holder; }
}
