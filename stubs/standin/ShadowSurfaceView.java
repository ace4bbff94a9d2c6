package standin;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;

/**
 * Stand-in for the window manager's part for a SurfaceView on a presentation display, which
 * Robolectric leaves out: attached there, its holder gets a real Surface (over a SurfaceTexture) of
 * its fixed size, or else the display's, and its callbacks hear surfaceCreated and surfaceChanged;
 * detached (the presentation dismissed), surfaceDestroyed, and the surface is released.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final WindowSurfaceHolder holder = new WindowSurfaceHolder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        Display display = view.getDisplay();
        // Only a presentation display gets a surface here; on Android every SurfaceView in an
        // attached window gets one.
        if (display == null || (display.getFlags() & Display.FLAG_PRESENTATION) == 0) {
            return;
        }
        // The presentation fills the display: the window is the display mode's size.
        Point size = holder.width > 0 && holder.height > 0 ? new Point(holder.width, holder.height)
                : new Point(display.getMode().getPhysicalWidth(), display.getMode().getPhysicalHeight());
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(size.x, size.y);
        holder.surface = new Surface(texture);
        System.out.println("host: window surface " + size.x + "x" + size.y + " for a SurfaceView on display " + display.getName());
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The format is always RGBA_8888, whatever setFormat asked for, where Android reports the
        // requested format.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, size.x, size.y);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceDestroyed(holder);
                }
                holder.surface.release();
                holder.surface = null;
                System.out.println("host: window surface released on display " + display.getName());
            }
        });
    }

    /** The holder of a window surface: its fixed size and the surface while attached. */
    private static class WindowSurfaceHolder extends FakeSurfaceHolder {
        int width;
        int height;
        Surface surface;

        @Override
        public void setFixedSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
