package com.yandex.mapkit.mapview;

import android.content.Context;
import android.widget.FrameLayout;

import com.yandex.runtime.view.PlatformGLSurfaceView;

/**
 * Stand-in for the Yandex map view, for MapsService, which reads its field platformGLView (shown
 * as its child) and its camera through getMap().getCameraPosition().
 */
public class MapView extends FrameLayout {

    PlatformGLSurfaceView platformGLView;
    private final Map map = new Map();

    public MapView(Context context, PlatformGLSurfaceView platformGLView) {
        super(context);
        this.platformGLView = platformGLView;
        addView(platformGLView);
    }

    public Map getMap() {
        return map;
    }

    public static class Map {
        public CameraPosition getCameraPosition() {
            return new CameraPosition();
        }
    }

    public static class CameraPosition {
        public float zoom = 10f;
    }
}
