package app.capture;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONArray;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pro.userx.server.model.request.DeviceScreenType;

/**
 * Turns what the SDK sees (screens, touches, crashes, background events) into events of the
 * session's stream, and hands finished streams to the uploader.
 */
public abstract class ScreenEventSender {

    private static CountDownLatch timeSynced = new CountDownLatch(1);

    public static void onScreenChanged(String className, String title, DeviceScreenType type, boolean manual) {
        StreamRecorder.write("SCREEN", Clock.now(), StreamRecorder.values("className", className, "title", title,
                "alias", SessionManager.getInstance().getScreenAlias(className),
                "type", type == null ? null : type.name(), "manual", manual));
    }

    public static void sendTouchSession(long time, GestureType gesture, List points, String viewClass, String title,
                                        boolean unresponsive, boolean insideList, DisplayMetrics metrics) {
        try {
            JSONArray path = new JSONArray();
            if (points != null) {
                for (Object point : points) {
                    path.put(((TimedPoint) point).toJson());
                }
            }
            StreamRecorder.write("TOUCH", time, StreamRecorder.values("gesture", gesture.name(), "points", path,
                    "viewClass", viewClass, "title", title, "unresponsive", unresponsive, "insideList", insideList,
                    "screenWidth", metrics.widthPixels, "screenHeight", metrics.heightPixels));
        } catch (Exception e) {
            UserXLog.logException("ScreenEventSender", e);
        }
    }

    public static void sendCrash(String message, String stackTrace, String token) {
        StreamRecorder.write("CRASH", Clock.now(), StreamRecorder.values("message", message, "stackTrace", stackTrace, "token", token));
    }

    /**
     * Schedules the upload of the streams up to sessionId (all of them when no stream has that
     * name).
     */
    public static void sendSessionData(Context context, String sessionId) {
        new ApiService(context).uploadSession(sessionId);
    }

    public static void sendScreenEvent(String activityId) {
        StreamRecorder.sendEventWithValue("ACTIVITY_SESSION", "activityId", activityId);
    }

    /**
     * Forgets the current screen, so the next resume reports its screen again.
     */
    public static void reset() {
        DeviceScreenObserver.reset();
    }

    public static void writeEvent(String type, String value) {
        BackgroundEvents.incrementEventCount();
        StreamRecorder.sendEventWithValue(type, "value", value);
    }

    /**
     * Uploads what was written, once the time sync has answered (or after 5 s), off the caller's
     * thread.
     */
    public static void startSending() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    timeSynced.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                SessionManager.getInstance().flushUploader();
            }
        }).start();
    }

    public static void addLogEvent(String message) {
        if (SessionManager.getInstance().isLogToServer()) {
            StreamRecorder.sendEventWithValue("LOG", "message", message);
        }
    }

    public static void onTimeSynced() {
        timeSynced.countDown();
    }
}
