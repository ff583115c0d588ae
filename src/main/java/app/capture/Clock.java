package app.capture;

import android.app.Application;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's time base. Once TimeSync has stored a server time, now() is the device clock moved by
 * the offset measured at that sync; before a sync, or after a reboot (the uptime is below the
 * stored one), it is the device clock itself.
 */
public abstract class Clock {

    private static volatile long offset = 0;
    private static volatile boolean loaded = false;

    public static long now() {
        return System.currentTimeMillis() + offset;
    }

    /**
     * The device clock, whatever the sync says.
     */
    public static long wallClock() {
        return System.currentTimeMillis();
    }

    /**
     * Same base as now(), so stamps taken with now() can be subtracted from it.
     */
    public static long uptime() {
        return now();
    }

    public static long timestamp() {
        return now();
    }

    /**
     * Reads the sync stored by an earlier run, once a process: later syncs and resets hand their
     * store over themselves.
     */
    public static void update() {
        Application application = SessionManager.getApplication();
        if (!loaded && application != null) {
            update(new PrefsTimeSyncStorage(application));
        }
    }

    static void update(TimeStore store) {
        long sntpTime = store.get("cached_sntp_time", 0);
        long deviceUptime = store.get("cached_device_uptime", 0);
        long bootTime = store.get("cached_boot_time", 0);
        if (sntpTime == 0 || SystemClock.elapsedRealtime() < deviceUptime) {
            offset = 0;
        } else {
            offset = sntpTime - (bootTime + deviceUptime);
        }
        loaded = true;
    }

    public static String getTimeText() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(now()));
    }
}
