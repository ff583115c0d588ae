package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stand-in for Flutter's surface, for ScreenshotUtils, which copies it with PixelCopy in place of
 * the window's views.
 */
public class FlutterSurfaceView extends SurfaceView {

    public FlutterSurfaceView(Context context) {
        super(context);
    }
}
