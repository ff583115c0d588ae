package app.capture;

import android.app.Activity;

/**
 * The tracked activity: activity, name, its activity-thread record and an active flag fixed at
 * construction. Only timestamp and the window manager state change; the state stays null until set.
 */
public class CaptureTarget {

    private long timestamp;
    private WindowManagerState windowManagerState;
    private boolean active;
    private String name;
    private Activity activity;
    private Object activityRecord;

    public CaptureTarget(long timestamp, Object activityRecord, Activity activity, String name,
                         boolean active) {
        this.timestamp = timestamp;
        this.activityRecord = activityRecord;
        this.activity = activity;
        this.name = name;
        this.active = active;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setWindowManagerState(WindowManagerState windowManagerState) {
        this.windowManagerState = windowManagerState;
    }

    public String getName() {
        return name;
    }

    public Object getActivityRecord() {
        return activityRecord;
    }

    public WindowManagerState getWindowManagerState() {
        return windowManagerState;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isActive() {
        return active;
    }
}
