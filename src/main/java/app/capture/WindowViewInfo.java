/*
 * Holds one window's root view, its bounds Rect and its WindowManager layout params, all set once
 * in the constructor; LifecycleTracker reads the view and bounds from instances
 * ViewsUtils.getWindows returns.
 */
package app.capture;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

public class WindowViewInfo {
    private final WindowManager.LayoutParams params;
    private final View view;
    private final Rect bounds;

    public Context getContext() {
        return view.getContext();
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return params;
    }

    public View getView() {
        return view;
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * TYPE_BASE_APPLICATION is an activity's main window; TYPE_APPLICATION, checked next, is an
     * ordinary application window on top of it.
     */
    public boolean isTypeBase() {
        return params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    public boolean isTypeApplication() {
        return params.type == WindowManager.LayoutParams.TYPE_APPLICATION;
    }

    public WindowViewInfo(View view, Rect bounds, WindowManager.LayoutParams lp) {
        this.view = view;
        this.bounds = bounds;
        this.params = lp;
    }
}
