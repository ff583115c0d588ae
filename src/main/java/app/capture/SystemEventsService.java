/*
 * Turns system signals into recorder events through StreamRecorder. The signals are key releases,
 * home presses, battery level, network type, memory trimming, low storage, screenshots and manual
 * session or video start and stop. Most handlers report only while ActivityService has a current
 * activity or while a recording is counted, and key and home handling also need touch tracking
 * enabled. Shared state is limited to the last back-press time, which onSystemKeyEvent writes and
 * onHomeButtonPressed reads, and the one-shot low-storage flag.
 */
package app.capture;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.server.model.request.NetworkType;

public abstract class SystemEventsService {

    /**
     * Wall-clock time of the last BACK release; while it is 0, the first home press is not
     * suppressed.
     */
    private static final AtomicLong lastBackPressMillis = new AtomicLong(0);

    public static void onHomeButtonPressed() {
        // a home event within a second after a back press is not reported
        if (SdkSettings.getInstance().isTouchTracking() &&
                System.currentTimeMillis() - lastBackPressMillis.get() > 1000L) {
            // Home presses are only logged; no recorder event is sent for them.
            UserXLog.logDebugTagged("SystemEventsService", "onHomePressed");
        }
    }

    public static void onBatteryLevelChanged(int percent) {
        if (ActivityService.getCurrentActivity() != null) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("level", String.valueOf(percent));
            // The state is always sent as UNKNOWN; only the level changes.
            properties.put("state", "UNKNOWN");
            StreamRecorder.sendEventWithProps("BATTERY_STATUS", properties);
        }
    }

    public static void onSystemKeyEvent(KeyEvent keyEvent) {
        if (!SdkSettings.getInstance().isTouchTracking()) {
            return;
        }
        String keyText = null;
        // Only key releases count, so one physical press gives at most one event.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (SdkSettings.getInstance().isTouchTracking() && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                UserXLog.logDebugTagged("SystemEventsService", "onSystemKeyClicked: KEYCODE_BACK");
                // Read by onHomeButtonPressed, which then ignores a home press within 1000 ms.
                lastBackPressMillis.set(System.currentTimeMillis());
                keyText = "BACK";
            } else if (SdkSettings.getInstance().isTouchTracking() && keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                UserXLog.logDebugTagged("SystemEventsService", "onSystemKeyClicked: KEYCODE_VOLUME_UP");
                keyText = "VOLUME_UP";
            } else if (SdkSettings.getInstance().isTouchTracking() && keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                UserXLog.logDebugTagged("SystemEventsService", "onSystemKeyClicked: KEYCODE_VOLUME_DOWN");
                keyText = "VOLUME_DOWN";
            }
            // Keys other than back and the two volume keys leave keyText null and send nothing.
            if (keyText != null) {
                StreamRecorder.sendEventWithValue("KEY_PRESSED", "key", keyText);
            }
        }
    }

    public static void onNetworkTypeChanged(NetworkType networkType) {
        if (ActivityService.getCurrentActivity() != null) {
            StreamRecorder.sendEventWithValue("USERX_NETWORK_TYPE", "value", networkType.getValue());
        }
    }

    public static void onManualSessionStart() {
        StreamRecorder.sendEventWithValue("MANUAL_SESSION_RECORDING", "action", "START");
    }

    /**
     * Returns whether the event was sent, which happens only while at least one recording is
     * counted.
     */
    public static boolean onTrimMemory(int level) {
        if (StreamRecorder.getRecordingCount() > 0) {
            StreamRecorder.sendEventWithValue("ON_TRIM_MEMORY", "level", String.valueOf(level));
            return true;
        }
        return false;
    }

    public static void onManualSessionStop() {
        StreamRecorder.sendEventWithValue("MANUAL_SESSION_RECORDING", "action", "STOP");
    }

    /**
     * Set once the low-storage event is sent and not cleared in this class, so later calls return
     * at once unless other code resets this public flag.
     */
    public static final AtomicBoolean lowStorageWarned = new AtomicBoolean(false);

    public static void onLowStorage() {
        if (lowStorageWarned.get()) {
            return;
        }
        // With no current activity the flag stays false, so a later call can still send the event.
        if (ActivityService.getCurrentActivity() != null) {
            lowStorageWarned.set(true);
            StreamRecorder.sendEventWithValue("SKIP_SCREEN_CAPTURE", "clause", "NOT_ENOUGH_SPACE");
        }
    }

    public static void onScreenshotTaken() {
        UserXLog.logDebugTagged("SystemEventsService", "onScreenShotTaken");
        if (ActivityService.getCurrentActivity() != null) {
            StreamRecorder.sendEvent("SCREENSHOT_TAKEN");
        }
    }

    public static void onManualVideoStart() {
        StreamRecorder.sendEventWithValue("MANUAL_VIDEO_RECORDING", "action", "START");
    }

    public static void onManualVideoStop() {
        StreamRecorder.sendEventWithValue("MANUAL_VIDEO_RECORDING", "action", "STOP");
    }
}
