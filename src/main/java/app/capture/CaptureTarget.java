package app.capture;

import android.app.Activity;

/**
 * One capture request: activity, name, payload and an active flag fixed at construction. Only
 * timestamp and callback change, and callback stays null until set.
 */
public class CaptureTarget {

    private long timestamp;
    private WindowManagerState callback;
    private boolean active;
    private String name;
    private Activity activity;
    private Object payload;

    public CaptureTarget(long timestamp, Object payload, Activity activity, String name,
                         boolean active) {
        this.timestamp = timestamp;
        this.payload = payload;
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

    public void setCallback(WindowManagerState callback) {
        this.callback = callback;
    }

    public String getName() {
        return name;
    }

    public Object getPayload() {
        return payload;
    }

    public WindowManagerState getCallback() {
        return callback;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isActive() {
        return active;
    }
}
