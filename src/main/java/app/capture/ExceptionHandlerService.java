/*
 * Installs a process-wide uncaught exception handler that, before handing the throwable to the
 * previously installed handler, resets the lifecycle tracker's background time and, when a session
 * is active and allowed, sends a crash report and the session data. A token generated once per
 * process accompanies each crash report.
 */
package app.capture;

import android.app.Application;
import android.util.Log;

public abstract class ExceptionHandlerService {

    private static Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Created once when the class loads, so every crash report within one process carries the same
     * value.
     */
    private static final String token = DisplayUtils.generateToken();

    public static String getToken() {
        return token;
    }

    public static void install() {
        installHandler();
    }

    /**
     * Each step is guarded so a failure does not stop what follows: an error resetting background
     * time is logged and reporting continues, and any throwable from reporting is swallowed before
     * the previous handler runs.
     */
    private static void handleException(Thread thread, final Throwable throwable) {
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            try {
                if (sessionManager != null && sessionManager.getLifecycleTracker() != null) {
                    sessionManager.getLifecycleTracker().resetBackgroundTime();
                } else {
                    UserXLog.logErrorTagged("ExceptionHandlerService", "Unable to clearActivityPauseTime: Applog or callback is null!");
                }
            } catch (Exception e) {
                UserXLog.logErrorDetailed("ExceptionHandlerService", "Unable to clearActivityPauseTime!", e);
            }

            if (SessionManager.isSessionActive() && SessionManager.isSessionAllowed()) {
                UserXLog.logErrorDetailed("ExceptionHandlerService", "Handled uncaught exception!", throwable);
                UserXLog.logDebugTagged("ExceptionHandlerService", "has activity request");
                ScreenEventSender.sendCrash(throwable.getMessage(), Log.getStackTraceString(throwable), token);

                Application application = SessionManager.getApplication();
                if (application != null) {
                   ScreenEventSender.sendSessionData(application, sessionManager.getSdkSettings().getSessionId());
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // The previous handler runs last so reporting finishes before the platform's own crash
            // handling, which usually ends the process; a failed report does not skip it.
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    private static void installHandler() {

        // The handler in place at install time is kept for handleException to chain to.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                UserXLog.logDebugTagged("ExceptionHandlerService", "Detected uncaught exception: " + throwable.getMessage());
                handleException(thread, throwable);
            }
        });

    }
}
