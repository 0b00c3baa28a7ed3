package net.dranevex;

import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The camera preview's surface as a device gives it: Robolectric's holder has no surface, so
 * no preview could start. This one has one, and tells its callbacks when it has a size.
 */
@Implements(SurfaceView.class)
public class ShadowPreviewSurface extends ShadowSurfaceView {

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface();

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public void sized(int width, int height) {
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceChanged(holder, PixelFormat.RGB_565, width, height);
    }
}
