// Stand-in for the window system's part in a SurfaceView: Robolectric's holder has no Surface and
// tells its callbacks nothing. This one has a Surface and tells them when the view is attached and
// laid out.
package com.dradetia.hyperZoom.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SurfaceView.class)
public class ShadowWindowSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView _view;

    private final WindowSurfaceHolder _holder = new WindowSurfaceHolder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return _holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : _holder.getCallbacks()) {
            callback.surfaceCreated(_holder);
        }
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = reflector(SurfaceViewReflector.class, _view).setFrame(left, top, right, bottom);
        // This stub fires surfaceChanged only when the frame really changes, so a view reattached
        // at an unchanged size gets no call; on Android it always follows surfaceCreated at least
        // once.
        if (changed) {
            _holder.emitSurfaceChanged(PixelFormat.RGBA_8888, right - left, bottom - top);
        }
        return changed;
    }

    private static class WindowSurfaceHolder extends FakeSurfaceHolder {
        private final Surface _surface = new Surface();

        @Override
        public Surface getSurface() {
            return _surface;
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
