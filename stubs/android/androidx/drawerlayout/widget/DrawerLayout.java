package androidx.drawerlayout.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for AndroidX DrawerLayout, which DeviceScreenObserver finds by name and asks
 * hasVisibleDrawer(); here a drawer is open between openDrawer() and closeDrawer().
 */
public class DrawerLayout extends FrameLayout {

    private boolean open;

    public DrawerLayout(Context context) {
        super(context);
    }

    public void openDrawer() {
        open = true;
    }

    public void closeDrawer() {
        open = false;
    }

    public boolean hasVisibleDrawer() {
        return open;
    }
}
