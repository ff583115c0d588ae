package app.capture;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.json.JSONObject;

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
        JSONObject values = new JSONObject();
        try {
            values.put("className", className);
            values.put("title", title);
            values.put("alias", SessionManager.getInstance().getScreenAlias(className));
            values.put("type", type == null ? null : type.name());
            values.put("manual", manual);
        } catch (Exception ignored) {
        }
        StreamRecorder.write("SCREEN", Clock.now(), values);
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
            JSONObject values = new JSONObject();
            values.put("gesture", gesture.name());
            values.put("points", path);
            values.put("viewClass", viewClass);
            values.put("title", title);
            values.put("unresponsive", unresponsive);
            values.put("insideList", insideList);
            values.put("screenWidth", metrics.widthPixels);
            values.put("screenHeight", metrics.heightPixels);
            StreamRecorder.write("TOUCH", time, values);
        } catch (Exception e) {
            UserXLog.logException("ScreenEventSender", e);
        }
    }

    public static void sendCrash(String message, String stackTrace, String token) {
        JSONObject values = new JSONObject();
        try {
            values.put("message", message);
            values.put("stackTrace", stackTrace);
            values.put("token", token);
        } catch (Exception ignored) {
        }
        StreamRecorder.write("CRASH", Clock.now(), values);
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
