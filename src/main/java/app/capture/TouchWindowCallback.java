/*
 * Wraps an activity window's callback to watch touches while passing most events on to the wrapped
 * callback. Raw pointer events become strokes, and each finished stroke is classified as a swipe,
 * long tap or tap and queued with SessionManager. It moves the recorder's frame start forward
 * after touches, fast moves and scrolls. It also attaches scroll listeners to RecyclerView and
 * ScrollView instances found in the activity's windows. Strokes are kept in a list ordered by
 * pointer and guarded by a lock. The latest instance is kept statically for hasOngoingTouch, and
 * resetCallback puts the wrapped callback back.
 */
package app.capture;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class TouchWindowCallback implements Window.Callback {

    /**
     * Overwritten by each constructor call, so it refers to the most recently created wrapper.
     */
    private static TouchWindowCallback instance;

    private final Window.Callback originalCallback;
    /**
     * Active strokes in pointer order: startTouch appends, moveTouch reads by pointer index and
     * finishTouch removes by action index. Every change and read is also made under the lock.
     */
    private final List touches;

    /**
     * Keys are each view's toString value. A view gets one scroll listener even though
     * trackScrollViews runs on every touch down.
     */
    private Map scrollListenedViews;

    private final Activity activity;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Last move time and position, used to measure move speed between ACTION_MOVE events. Starting
     * at zero, the first move sees a huge time gap and so a speed near zero.
     */
    private long lastEventTime = 0;
    private float lastX = 0;
    private float lastY = 0;

    public TouchWindowCallback(final Activity activity, final Window.Callback callback) {
        touches = Collections.synchronizedList(new ArrayList<>());
        scrollListenedViews = new ConcurrentHashMap();

        this.activity = activity;
        this.originalCallback = callback;

        // Each new wrapper replaces the static instance that hasOngoingTouch reads.
        TouchWindowCallback.instance = this;
    }

    @Override
    public boolean dispatchGenericMotionEvent(final MotionEvent event) {
        if (originalCallback != null) {
            return originalCallback.dispatchGenericMotionEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Every key event reaches SystemEventsService before the wrapped callback sees it.
        SystemEventsService.onSystemKeyEvent(event);
        if (originalCallback != null) {
            return originalCallback.dispatchKeyEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean dispatchKeyShortcutEvent(final KeyEvent event) {
        if (originalCallback != null) {
            return originalCallback.dispatchKeyShortcutEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        if (originalCallback != null) {
            return originalCallback.dispatchPopulateAccessibilityEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // Strokes are updated before the event is passed on, so tracking sees the event even if
        // the wrapped callback then throws.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                startTouch(event.getActionIndex(), event);
                break;

            case MotionEvent.ACTION_MOVE:
                moveTouch(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                finishTouch(event.getActionIndex());
                break;

            default:
                break;
        }
        try {
            if (originalCallback != null) {
                return originalCallback.dispatchTouchEvent(event);
            } else {
                return false;
            }
        } catch (final Exception e) {
            // An exception from the wrapped callback is logged, and the event is reported as not
            // handled instead of being rethrown.
            UserXLog.logErrorDetailed("WindowCallback", "Err in dispatchTouchEvent on originalCallback! Msg: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean dispatchTrackballEvent(final MotionEvent event) {
        if (originalCallback != null) {
            return originalCallback.dispatchTrackballEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public void onActionModeFinished(final android.view.ActionMode mode) {
        if (originalCallback != null) {
            originalCallback.onActionModeFinished(mode);
        }
    }

    @Override
    public void onActionModeStarted(final android.view.ActionMode mode) {
        if (originalCallback != null) {
            originalCallback.onActionModeStarted(mode);
        }
    }

    @Override
    public void onAttachedToWindow() {
        if (originalCallback != null) {
            originalCallback.onAttachedToWindow();
        }
    }

    @Override
    public void onContentChanged() {
        if (originalCallback != null) {
            originalCallback.onContentChanged();
        }
    }

    @Override
    public boolean onCreatePanelMenu(final int featureId, final Menu menu) {
        if (originalCallback != null) {
            return originalCallback.onCreatePanelMenu(featureId, menu);
        } else {
            return false;
        }
    }

    @Override
    public android.view.View onCreatePanelView(final int featureId) {
        if (originalCallback != null) {
            return originalCallback.onCreatePanelView(featureId);
        } else {
            return null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (originalCallback != null) {
            originalCallback.onDetachedFromWindow();
        }
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        if (originalCallback != null) {
            return originalCallback.onMenuItemSelected(featureId, item);
        } else {
            return false;
        }
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        if (originalCallback != null) {
            return originalCallback.onMenuOpened(featureId, menu);
        } else {
            return false;
        }
    }

    @Override
    public void onPanelClosed(final int featureId, final Menu menu) {
        if (originalCallback != null) {
            originalCallback.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public boolean onPreparePanel(final int featureId, final android.view.View v, final Menu menu) {
        if (originalCallback != null) {
            return originalCallback.onPreparePanel(featureId, v, menu);
        } else {
            return false;
        }
    }

    @Override
    public boolean onSearchRequested() {
        if (originalCallback != null) {
            return originalCallback.onSearchRequested();
        }
        return false;
    }

    @Override
    public boolean onSearchRequested(final SearchEvent searchEvent) {
        return false;
    }

    @Override
    public void onWindowAttributesChanged(final WindowManager.LayoutParams attrs) {
        if (originalCallback != null) {
            originalCallback.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        if (originalCallback != null) {
            originalCallback.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public android.view.ActionMode onWindowStartingActionMode(final android.view.ActionMode.Callback callback) {
        if (originalCallback != null) {
            return originalCallback.onWindowStartingActionMode(callback);
        } else {
            return null;
        }
    }

    @Override
    public android.view.ActionMode onWindowStartingActionMode(final android.view.ActionMode.Callback callback, final int type) {
        // The two-argument overload exists only from API 23 (M). On older devices null is returned
        // without calling the wrapped callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && originalCallback != null) {
            return originalCallback.onWindowStartingActionMode(callback, type);
        } else {
            return null;
        }
    }

    public void resetCallback() {
        try {
            String msg = "";
            // The wrapped callback is restored only while this object is still the window's
            // callback, so a callback installed later on top is left in place.
            if (activity.getWindow().getCallback() == this) {
                activity.getWindow().setCallback(originalCallback);
                msg = "resetCallback success for activity: " + activity.toString();
            } else {
                msg = "resetCallback skip, windows not equals";
            }
            UserXLog.logDebugTagged("WindowCallback", msg);
        } catch (final Exception e) {
            UserXLog.logDebugTagged("WindowCallback", "Unable to resetCallback! Msg: " + e.getMessage());
        }
    }

    private void startTouch(final int id, final MotionEvent event) {
        // Scroll listeners are installed on each touch down, outside the lock.
        trackScrollViews();

        try {
            lock.lock();

            final TimedPoint startTouchPoint = toTouchPoint(id, event);
            final Stroke touch = new Stroke(id);
            touch.setVisible(true);
            // Each stroke starts with one point at the pointer's screen position and the current
            // Clock tick.
            touch.addPoint(startTouchPoint.getX(), startTouchPoint.getY(), Clock.now());
            touches.add(touch);
            // A new touch holds frames back until the touch timeout has passed from now.
            SessionManager.getInstance().getRecorder().setFrameStart(SessionManager.getTouchTimeout() + Clock.now());
        } catch (final Exception e) {
            UserXLog.logException("WindowCallback", e);
        } finally {
            lock.unlock();
        }
    }

    private void moveTouch(final MotionEvent event) {
        // Speed uses the primary pointer's window coordinates and wall-clock time, while stroke
        // points below use Clock.now().
        final long currentTime = System.currentTimeMillis();
        final float x = event.getX();
        final float y = event.getY();

        final float dx = x - lastX;
        final float dy = y - lastY;
        // If two moves fall within one millisecond, deltaTime is 0. The double division then gives
        // infinity, which passes the threshold, or NaN at zero distance, which fails it.
        final long deltaTime = currentTime - lastEventTime;

        final double distance = Math.sqrt(dx * dx + dy * dy);

        // Stored after the delta is computed, so the next move measures from this one.
        lastEventTime = System.currentTimeMillis();
        lastX = event.getX();
        lastY = event.getY();

        // 0.2 px/ms ~= 200 px/s
        if (!SessionManager.isLocationTracking() && distance / deltaTime > 0.2) {
            // For example, 30 px in 100 ms is 0.3 px/ms, which is above the threshold and
            // holds frames back until Clock.now() + 400 unless location tracking is on.
            SessionManager.getInstance().getRecorder().setFrameStart(Clock.now() + 400);
        }
        try {
            lock.lock();
            // The event's i-th pointer extends the i-th stroke. If fewer strokes exist, get
            // throws, and the error is logged and ends this move's updates.
            for (int i = 0, count = event.getPointerCount(); i < count; i++) {
                final TimedPoint point = toTouchPoint(i, event);
                final Stroke touch = (Stroke) touches.get(i);
                touch.addPoint(point.getX(), point.getY(), Clock.now());
            }
        } catch (final Exception e) {
            UserXLog.logErrorTagged("WindowCallback", "Error in onTouchMove! Msg: " + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    private void finishTouch(final int id) {
        try {
            lock.lock();

            // Removing by action index keeps the list aligned with the remaining pointers'
            // indexes.
            final Stroke touch = (Stroke) touches.remove(id);
            // A selected stroke is no longer counted as ongoing by hasActiveGesture.
            touch.setSelected(true);

            classifyGesture(touch);
        } catch (final Exception e) {
            UserXLog.logErrorTagged("WindowCallback", "Err in onTouchFinished! Msg: " + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    private void classifyGesture(final Stroke stroke) {
        try {
            // Path length is the sum of distances between consecutive points. A single-point
            // stroke gives 0 and is never a swipe.
            int distance = 0;
            for (int i = 0, size = stroke.getPoints().size(); i < size; i++) {
                if (i + 1 < size) { // Not the last point
                    distance += PointUtils.distance(stroke.getPoints().get(i), stroke.getPoints().get(i + 1));
                }
            }
            // For example, steps of 5, 6 and 4 units sum to 15 and make a swipe, while a total of
            // 14 is a tap or long tap.
            final boolean isSwipe = distance >= 15;
            final TimedPoint startPoint = stroke.getFirstPoint();
            NativeViewInfo viewInfo = null;
            // The view under the start point is looked up only for taps and long taps, so swipes
            // are queued with null view info.
            if (!isSwipe) {
                viewInfo = ViewsUtils.findViewInfoAt(null, startPoint.getX(), startPoint.getY(), isSwipe);
            }
            if (isSwipe) {
                UserXLog.logDebugTagged("WindowCallback", "Send SWIPE");
                SessionManager.getInstance().queueTouch(stroke, viewInfo, GestureType.SWIPE);
                // After a swipe, frames are held back again by the touch timeout from the release.
                SessionManager.getInstance().getRecorder().setFrameStart(SessionManager.getTouchTimeout() + Clock.now());
            } else {
                // Taps and long taps keep only their first point.
                stroke.getPoints().clear();
                stroke.getPoints().add(startPoint);
                // This runs at release, so the gap from the first tick is the press length. For
                // example, with a 500 ms timeout, a release at 600 ms is a LONG_TAP and at 400 ms
                // a TAP.
                if (Clock.now() - startPoint.getTick() > ViewConfiguration.getLongPressTimeout()) {
                    UserXLog.logDebugTagged("WindowCallback", "Send LONG_TAP");
                    SessionManager.getInstance().queueTouch(stroke, viewInfo, GestureType.LONG_TAP);
                } else {
                    UserXLog.logDebugTagged("WindowCallback", "Send CLICK");
                    SessionManager.getInstance().queueTouch(stroke, viewInfo, GestureType.TAP);
                }
            }
        } catch (final Throwable e) {
            UserXLog.logException("WindowCallback", e);
        }
    }

    private TimedPoint toTouchPoint(final int id, final MotionEvent event) {
        TimedPoint point;
        // getRawX without an index covers only the first pointer. Other pointers add the last
        // window's left and top bounds to their window-relative position. For example, a pointer
        // at (20, 30) in a window starting at (0, 100) gives (20, 130).
        if (id == 0) {
            point = new TimedPoint((int) event.getRawX(), (int) event.getRawY());
        } else {
            final Activity currentActivity = ActivityService.getCurrentActivity();
            final List windows = ViewsUtils.getWindows(currentActivity);

            final Rect rootWindowPosition = ((WindowViewInfo) windows.get(windows.size() - 1)).getBounds();
            point = new TimedPoint((int) event.getX(id) + rootWindowPosition.left, (int) event.getY(id) + rootWindowPosition.top);
        }
        return point;
    }

    /**
     * True when the latest wrapper holds a stroke that is neither finished nor a single point.
     */
    public static boolean hasOngoingTouch() {
        final TouchWindowCallback tc = TouchWindowCallback.instance;
        return tc != null && tc.hasActiveGesture();
    }

    private boolean hasActiveGesture() {
        if (touches == null) {
            return false;
        }
        for (final Iterator iterator = touches.iterator(); iterator.hasNext(); ) {
            final Stroke touch = (Stroke) iterator.next();
            if (touch.isSelected() || touch.isSinglePoint()) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }

    private void trackScrollViews() {
        try {
            final List windows = ViewsUtils.getWindows(activity);
            // Classes are found by name through reflection; when a class cannot be found it is
            // skipped.
            installScrollListeners(windows, "androidx.recyclerview.widget.RecyclerView");
            installScrollListeners(windows, "android.widget.ScrollView");
        } catch (final Exception e) {
            UserXLog.logErrorDetailed("WindowCallback", "error on detecting RecyclerView or ScrollView", e);
        }
    }

    private void installScrollListeners(final List windows, final String className) {
        for (final Iterator iterator = windows.iterator(); iterator.hasNext(); ) {
            final WindowViewInfo window = (WindowViewInfo) iterator.next();
            final Class viewClass = ReflectUtil.findClass(className);
            if (viewClass != null) {
                final View view = ViewsUtils.findViewByType(window.getView(), viewClass);
                if (view != null) {
                    final String viewName = view.toString();
                    if (!scrollListenedViews.containsKey(viewName)) {
                        scrollListenedViews.put(viewName, true);
                        UserXLog.logDebugTagged("WindowCallback", "scroll change listener installed for view: " + viewName);
                        view.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                            @Override
                            public void onScrollChanged() {
                                // Any scroll holds frames back until Clock.now() + 50 unless
                                // location tracking is on.
                                if (!SessionManager.isLocationTracking()) {
                                    SessionManager.getInstance().getRecorder().setFrameStart(Clock.now() + 50);
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
