/*
 * Tracks which Activity is in front, keeping it in a static holder and, when the holder is missing
 * or stale, finding it by reflecting over the platform's internal activity records. Lifecycle
 * hooks feed the same state: setCreatedActivity seeds the holder, and onActivityDestroyed clears
 * it and remembers the destroyed activity's name so the reflective scan skips that activity for
 * 300 ms. The holder also caches a window-manager state, which getWindowManagerState builds and
 * clearHolder drops.
 */
package app.capture;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public abstract class ActivityService {

    private static CaptureTarget currentHolder;
    private static CaptureTarget previousHolder;
    private static String activityId;

    /**
     * Unwraps ContextWrapper layers until an Activity appears; a ContextThemeWrapper around an
     * Activity needs one getBaseContext step. An Application, itself a ContextWrapper, or a
     * non-wrapper Context ends the search with null.
     */
    public static Activity findActivity(Context context) {
        while (true) {
            if (!(context instanceof Activity)) {
                if (!(context instanceof ContextWrapper) || context instanceof Application) {
                    return null;
                }
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                return (Activity) context;
            }
        }
    }

    /**
     * Returns the first child of the android.R.id.content frame, the root of the activity's own
     * layout; getChildAt gives null when the frame is empty.
     */
    public static View getContentView(Activity activity) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        return contentView.getChildAt(0);
    }

    public static void refreshActivityId() {
        activityId = DisplayUtils.generateId();
        UserXLog.logDebugTagged("ActivityService", "new activityId generated: " + activityId);
    }

    /**
     * Tries the cached holder first, then falls back to a reflective scan of
     * ActivityThread.mActivities; a Throwable in the cache check still reaches the scan, and a
     * failed scan returns null.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    public static Activity getCurrentActivity() {
        try {
            CaptureTarget holder = currentHolder;
            if (holder != null) {
                Object activityRecord = holder.getActivityRecord();
                // Within 50 ms of the stored timestamp the holder is returned without the paused
                // check; Math.abs also accepts timestamps ahead of the clock, so the now + 30 from
                // setCreatedActivity passes at creation + 60 ms, since |60 − 30| = 30 < 50.
                if (!currentHolder.isActive() && activityRecord == null) {
                    /* Forget invalidated activity */
                    currentHolder = null;
                } else if (Math.abs(System.currentTimeMillis() - currentHolder.getTimestamp()) < 50) {
                    Clock.update();
                    return currentHolder.getActivity();
                } else if (currentHolder.isActive() || !(boolean) ReflectUtil.getFieldValue("paused", activityRecord)) {
                    currentHolder.setTimestamp(System.currentTimeMillis());
                    Clock.update();
                    return currentHolder.getActivity();
                } else {
                    /* Forget invalidated activity */
                    currentHolder = null;
                }
            }
        } catch (Throwable throwable) {
            // noop
        }
        try {
            /* Hidden way to determine current activity */
            Class activityThreadClass = ReflectUtil.findClass("android.app.ActivityThread");
            Object activityThread = ReflectUtil.findMethodIn("currentActivityThread", activityThreadClass).invoke(null);
            Map activities = (Map) ReflectUtil.getFieldValue("mActivities", activityThread);
            if (activities != null && !activities.isEmpty()) {
                for (Object activityRecord : activities.values()) {
                    boolean paused = (boolean) ReflectUtil.getFieldValue("paused", activityRecord);
                    if (!paused) {
                        Activity activity = (Activity) ReflectUtil.getFieldValue("activity", activityRecord);
                        if (activity == null) {
                            continue;
                        }
                        if (previousHolder != null && DisplayUtils.isEqual(previousHolder.getName(), activity.toString())
                                && System.currentTimeMillis() - previousHolder.getTimestamp() < 300) {
                            // Skip the activity destroyed less than 300 ms ago
                            continue;
                        }
                        Clock.update();
                        /* Store current activity */
                        currentHolder = new CaptureTarget(System.currentTimeMillis(), activityRecord, activity, activity.toString(), false);
                        UserXLog.logDebugTagged("ActivityService", "activity found " + activity);
                        return activity;
                    }
                }
            }
        } catch (Throwable throwable) {
            // NOOP
        }

        return null;
    }

    public static void onActivityDestroyed(Activity activity) {
        // The name and time are recorded even when this is not the cached activity; the holder is
        // cleared only when it holds this same instance.
        previousHolder = new CaptureTarget(System.currentTimeMillis(), null, null, activity.toString(), false);
        if (currentHolder == null || currentHolder.getActivity() == null || (activity != currentHolder.getActivity())) {
            return;
        }
        currentHolder = null;
        UserXLog.logDebugTagged("ActivityService", "activityHolder cleared");
    }

    @SuppressWarnings("unused")
    public static boolean isSystemDialogShown(Context context) {
        return false;
    }

    public static WindowManagerState getWindowManagerState() {
        if (currentHolder == null || currentHolder.getActivity() == null) {
            return null;
        }
        // Rebuilt from the window manager's internal mGlobal, mRoots and mParams fields when
        // missing or stale, so a new holder or clearHolder forces a rebuild.
        WindowManagerState state = currentHolder.getWindowManagerState();
        if (state == null || state.isStale()) {
            /* Create state instance  */
            Object mGlobal = ReflectUtil.getFieldValue("mGlobal", currentHolder.getActivity().getWindowManager());
            Object mRoots = ReflectUtil.getFieldValue("mRoots", mGlobal);
            Object mParams = ReflectUtil.getFieldValue("mParams", mGlobal);
            state = new WindowManagerState(mGlobal, mRoots, mParams);
            currentHolder.setWindowManagerState(state);
        }
        return state;
    }

    public static void setCreatedActivity(Activity activity) {
        try {
            currentHolder = new CaptureTarget(System.currentTimeMillis() + 30, null, activity, activity.toString(), true);
        } catch (Throwable throwable) {
        }
    }

    public static String getActivityId() {
        return activityId;
    }

    public static void clearHolder() {
        // Reads the field once so the check and the call use the same holder; only the cached
        // window state is dropped.
        CaptureTarget holder = currentHolder;
        if (holder == null) {
            return;
        }
        holder.setWindowManagerState(null);
    }
}
