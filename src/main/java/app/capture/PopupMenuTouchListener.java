/*
 * Records taps in a popup. attachRecursively gives each descendant of a view group a listener
 * sharing one bounds Rect, and each ACTION_UP becomes a one-point visible, selected Stroke queued
 * on SessionManager as a TAP with the view info found there.
 */
package app.capture;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class PopupMenuTouchListener implements View.OnTouchListener {

    private final Rect bounds;

    private PopupMenuTouchListener(Rect bounds) {
        this.bounds = bounds;
    }

    public static void attachRecursively( View view, Rect bounds )
    {
        if ( !(view instanceof ViewGroup) )
        {
            return;
        }

        ViewGroup viewGroup = (ViewGroup) view;
        for ( int i = 0, c = viewGroup.getChildCount(); i < c; ++i )
        {
            View child = viewGroup.getChildAt( i );

            // Replaces any touch listener the child already had; the root view gets none.
            child.setOnTouchListener(new PopupMenuTouchListener(bounds));

            attachRecursively(child, bounds);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if ( event.getAction() == MotionEvent.ACTION_UP ) {
            try {
                Stroke stroke = new Stroke( 0 );
                stroke.setVisible( true );
                stroke.setSelected( true );

                float x0 = event.getX(0);
                float y0 = event.getY(0);

                // Event coordinates are local to the view, so bounds.left and bounds.top shift the
                // stroke point: x 20 with left 300 gives 320. findViewInfoAt gets the local
                // values.
                stroke.addPoint( (int) x0 + bounds.left, (int) y0 + bounds.top, Clock.now() );

                final NativeViewInfo touchedViewInfo = ViewsUtils.findViewInfoAt( view, (int) x0, (int) y0, false );
                SessionManager.getInstance().queueTouch( stroke, touchedViewInfo, GestureType.TAP );
            } catch ( Exception e ) {
                UserXLog.logException(PopupMenuTouchListener.class.getSimpleName(), e);
            }
        }
        // False lets the view handle the touch as usual.
        return false;
    }
}
