/*
 * Holds a single shared timer that, while a session is allowed, polls the current activity's
 * window hash every 300 ms after a 700 ms start delay and calls a listener when it changes. A
 * separate static method runs a time sync on a background pool and signals completion whether it
 * succeeds or fails.
 */
package app.capture;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;

import java.util.Timer;
import java.util.TimerTask;

import pro.userx.SdkInitializer;

public class TimerHelper {

    private long lastCheckMs = 0;

    /**
     * Hash from the previous poll; it starts at zero, so the first poll reports a change unless
     * the hash is also zero.
     */
    private long lastWindowsHash = 0;
    private static TimerHelper instance;

    private Timer timer;
    private TimerTask timerTask;

    public static TimerHelper getInstance() {
        if (instance == null) {
            synchronized (TimerHelper.class) {
                if (instance == null) {
                    instance = new TimerHelper();
                }
            }
        }
        return instance;
    }

    public static void syncTime(final boolean forceSync) {

        // Runs on AsyncTask's shared pool; onTimeSynced is called after both success and
        // exception, so each sync ends with that signal.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UserXLog.logDebugTagged("TimerHelper", "syncTime start");
                    long startTime = System.currentTimeMillis();
                    Application application = SessionManager.getApplication();

                   TimeSync timeSyncTask = TimeSync.
                           builder().setHost(SdkInitializer.getTimeServerHost()).
                           setReadTimeout(4000).setContext(application).setConnectTimeout(3000);

                   if (forceSync) {
                       TimeSync.reset();
                   }

                   timeSyncTask.execute();

                    long endTime = System.currentTimeMillis();
                    ScreenEventSender.onTimeSynced();
                    UserXLog.logDebugTagged("TimerHelper", "syncTime finished, processingTime: " + (endTime - startTime));
                } catch (Exception e) {
                    ScreenEventSender.onTimeSynced();
                    UserXLog.logErrorTagged("TimerHelper", "syncTime error, msg: " + e.getMessage());
                }
            }
        });

    }

    public void startTimer(final ChangeListener listener) {
        // Stopping first keeps one task polling at a time; each start builds a fresh Timer, since
        // a cancelled Timer cannot be scheduled again.
        stopTimer();
        timerTask = new TimerTask() {
            @Override
            public void run() {

                try {
                    if (SessionManager.isSessionAllowed()) {

                        long currentTimestamp = System.currentTimeMillis();

                        // lastCheckMs is updated on every allowed tick, so with the 300 ms period
                        // the 100 ms gap is normally met; the listener runs on the Timer's own
                        // thread.
                        if (currentTimestamp - lastCheckMs > 100) {
                            Activity currentActivity = ActivityService.getCurrentActivity();
                            long windowsHash = ViewsUtils.getWindowsHash(currentActivity);
                            if (lastWindowsHash != windowsHash) {
                                listener.onChange();
                            }
                            lastWindowsHash = windowsHash;
                        }
                        lastCheckMs = currentTimestamp;

                    }
                } catch (Throwable ignored) {
                }


            }
        };

        timer = new Timer();
        timer.schedule(timerTask, 700L, 300L);
    }

    public void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    public interface ChangeListener {
        void onChange();
    }

}
