package com.yandex.runtime.view;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stand-in for the Yandex map's GL surface, for MapsService, which copies it with PixelCopy.
 */
public class PlatformGLSurfaceView extends SurfaceView {

    public PlatformGLSurfaceView(Context context) {
        super(context);
    }
}
