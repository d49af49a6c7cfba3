/*
 * Part of the host stand-in (see HostLauncher): as on a device, a SurfaceView's holder has a valid
 * surface and frame, so the camera preview and the player can start on it. The surface is an
 * ImageReader's, valid in both of Robolectric's graphics modes.
 */
package host;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    final ImageReader reader = ImageReader.newInstance(16, 16, PixelFormat.RGBA_8888, 2);
    final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return reader.getSurface();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    };
    @RealObject
    SurfaceView view;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
