/*
 * Turns Activity lifecycle callbacks into capture-session actions. resumedCount tracks resumed
 * activities, and each resume runs startResumedSession. If the session manager allows it, that
 * method starts recording, restarts after idle, sends a screen event and installs touch window
 * callbacks through a retry loop on the main-thread handler. When a pause drops the count to zero,
 * backgroundTask runs two seconds later and, if nothing has resumed, sets coldStart and reports a
 * memory trim. Pause and shutdown undo the per-activity hooks: screenshot watcher, wrapped window
 * callbacks, timer and frame metrics listener.
 */
package app.capture;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.FrameMetrics;
import android.view.View;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = "UserXActivityLifecycleCallbacks";

    /**
     * Trim level passed to SessionManager.onMemoryTrim when the app is judged to be in the
     * background.
     */
    private static final int BACKGROUND_INVALIDATE_THRESHOLD = ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;
    /**
     * Delay in ms between the last pause and onAppBackground; a resume within this time can cancel
     * it.
     */
    private static final long BACKGROUND_RESTART_DELAY = 2000;

    /**
     * Bound to the main looper in the constructor, so installRetryTask and backgroundTask run on
     * the main thread.
     */
    private final Handler handler;

    private ScreenshotWatcher screenshotWatcher;
    private boolean metricsEnabled;

    /**
     * Clock.now() stamp of the last pause, cleared to 0 by resetBackgroundTime; restartIfIdle
     * measures idle time from it.
     */
    private long backgroundSince = 0;
    /**
     * Set by shutdown and cleared by resumeWindowInstall; while set, installWindowCallbacks
     * returns at once.
     */
    private boolean flagStopInstallCallbacks = false;
    /**
     * Weak references to each installed TouchWindowCallback, kept so removeWindowCallbacks can
     * restore the original callbacks without this list keeping them alive.
     */
    private final List windowCallbacks = new ArrayList<WeakReference<TouchWindowCallback>>();
    /**
     * Incremented on each resume and decremented on each pause, so it counts activities currently
     * resumed.
     */
    private int resumedCount = 0;

    private Window.OnFrameMetricsAvailableListener frameListener = null;
    /**
     * True until the first resume and set again by onAppBackground; while true, the first resume
     * does not cancel a pending backgroundTask.
     */
    private boolean coldStart = true;

    /**
     * Creates the watcher on the first call and reuses it until a pause or shutdown nulls it;
     * returns null if construction throws, so callers must check.
     */
    private ScreenshotWatcher getScreenshotWatcher(Activity activity) {
        if (screenshotWatcher != null) {
            return screenshotWatcher;
        }

        try {
            screenshotWatcher = new ScreenshotWatcher(activity.getContentResolver(), new ScreenshotWatcher.ScreenshotListener() {
                @Override
                public void onScreenshotTaken(TrackingParams trackingParams) {
                    SystemEventsService.onScreenshotTaken();
                }
            });
            return screenshotWatcher;
        } catch (Exception e) {
            UserXLog.logDebugTagged(LOG_TAG, "Unable to instantiate ScreenshotWatch! Msg: " + e.getMessage());
        }
        
        return null;
    }

    /**
     * Re-posts itself through scheduleInstall every 700 ms while there is no current activity,
     * then installs window callbacks once one exists.
     */
    private final Runnable installRetryTask = new Runnable() {
        @Override
        public void run() {
            final Activity currentActivity = ActivityService.getCurrentActivity();
            if (currentActivity == null) {
                scheduleInstall();
                return;
            }

            installWindowCallbacks();
        }
    };

    /**
     * Wraps the Window.Callback of each window of the current activity in a TouchWindowCallback,
     * and gives popup windows a touch listener instead. The Window is read by reflection from the
     * view's mWindow field, falling back to this$0; views yielding no Window are skipped. Any
     * Throwable is logged so a reflection failure does not escape to the caller.
     */
    private void installWindowCallbacks() {
        if (flagStopInstallCallbacks) {
            return;
        }

        try {
            Activity currentActivity = ActivityService.getCurrentActivity();
            if (currentActivity == null) {
                return;
            }

            final List<WindowViewInfo> views = ViewsUtils.getWindows(currentActivity);
            for (WindowViewInfo wvi : views) {
                final View view = wvi.getView();

                if (ViewsUtils.isPopupWindow(view)) {
                    PopupMenuTouchListener.attachRecursively(view, wvi.getBounds());
                    UserXLog.logDebugTagged(LOG_TAG, "PopupMenuTouchListener installed");
                } else {
                    Window window;
                    // getFieldValue returns null when the field is absent, which triggers the
                    // fallback below.
                    Object mWindow = ReflectUtil.getFieldValue("mWindow", view);
                    if (mWindow == null) {
                        mWindow = ReflectUtil.getFieldValue("this$0", view);
                    }

                    if (mWindow instanceof Window) {
                        window = (Window) mWindow;
                    } else {
                        continue;
                    }

                    final Window.Callback originalCallback = window.getCallback();
                    Object appName = ReflectUtil.getFieldValue("mAppName", window);

                    // skip windows already wrapped or belonging to another activity
                    if (originalCallback instanceof TouchWindowCallback ||
                            (appName != null && !appName.toString().endsWith(currentActivity.getClass().getName()))) {
                        continue;
                    }

                    final TouchWindowCallback touchCallback = new TouchWindowCallback(
                            currentActivity, originalCallback);

                    final WeakReference<TouchWindowCallback> callbackRef = new WeakReference<TouchWindowCallback>(
                            touchCallback);
                    // Only a weak reference is kept, so this list does not hold the callback after
                    // its window lets it go.
                    windowCallbacks.add(callbackRef);

                    window.setCallback(touchCallback);

                    UserXLog.logDebugTagged(LOG_TAG, "WindowCallback installed, originalClassName: " + originalCallback.getClass().getName());
                }
            }

            // Runs after the loop on every pass that gets past the null check, even when no window
            // was wrapped.
            SessionManager.getInstance().getRecorder().flush();
        } catch (Throwable e) {
            UserXLog.logException(LOG_TAG, e);
        }
    }

    /**
     * Each call posts another copy; the handler can hold the same Runnable more than once.
     */
    private void scheduleInstall() {
        handler.postDelayed(installRetryTask, 700);
    }

    /**
     * Restores each still-live callback via resetCallback, then removes every non-null entry,
     * including those whose referent was already collected.
     */
    private void removeWindowCallbacks() {
        for (Iterator iterator = windowCallbacks.iterator(); iterator.hasNext(); ) {
            WeakReference<TouchWindowCallback> callbackRef = null;

            try {
                callbackRef = (WeakReference<TouchWindowCallback>) iterator.next();
                if (callbackRef != null && callbackRef.get() != null) {
                    TouchWindowCallback touchHandler = callbackRef.get();
                    touchHandler.resetCallback();
                    callbackRef.clear();
                }
            } catch (Exception e) {
                UserXLog.logWarningTagged(LOG_TAG, "removeCallback err! Msg: " + e.getMessage());
            }

            if (callbackRef != null) {
                iterator.remove();
            }
        }
    }

    private final Runnable backgroundTask = new Runnable() {
        @Override
        public void run() {
            onAppBackground();
        }
    };

    /**
     * Builds a new frame listener after removing the old one from the current activity window; it
     * is only attached later, in startResumedSession. Below API 24 this does nothing. Each frame
     * is counted, and with stats true the animation duration, in nanoseconds as FrameMetrics
     * reports it, is recorded too.
     */
    public void enableFrameMetrics(final boolean stats) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        removeFrameListener(ActivityService.getCurrentActivity());

        frameListener = new Window.OnFrameMetricsAvailableListener() {
            @Override
            public void onFrameMetricsAvailable(Window window, FrameMetrics frameMetrics, int dropCountSinceLastInvocation) {
                try {
                    SessionManager.getInstance().getRecorder().recordFrame();
                    if (stats) {
                        long frameTime = frameMetrics.getMetric(FrameMetrics.ANIMATION_DURATION);
                        SessionManager.getInstance().getRecorder().recordFrameTime(frameTime);
                    }
                } catch (Exception e) {
                    UserXLog.logErrorDetailed(LOG_TAG, "Err in onFrameMetricsAvailable! Msg: " + e.getMessage(), e);
                }
            }
        };
    }

    /**
     * No-op for a null activity, a null listener or below API 24; removal errors are only logged.
     */
    private void removeFrameListener(Activity activity) {
        if (activity == null) {
            return;
        }

        if (frameListener == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                activity.getWindow().removeOnFrameMetricsAvailableListener(frameListener);
                UserXLog.logDebugTagged(LOG_TAG, "onFrameMetricsAvailableListener removed");
            }
        } catch (Exception cause) {
            UserXLog.logErrorTagged(LOG_TAG, "unable to removeOnFrameMetricsAvailableListener! Msg: " + cause.getMessage());
        }
    }

    public void setColdStart(boolean coldStart) {
        this.coldStart = coldStart;
    }

    public boolean isColdStart() {
        return coldStart;
    }

    public void resetBackgroundTime() {
        backgroundSince = 0L;
    }

    public boolean isMetricsEnabled() {
        return metricsEnabled;
    }

    public void resumeWindowInstall() {
        flagStopInstallCallbacks = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        UserXLog.logErrorTagged(LOG_TAG, "onActivityCreated " + activity.getClass());

        // Creates the watcher early; it is registered only in startResumedSession.
        getScreenshotWatcher(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        UserXLog.logDebugTagged(LOG_TAG, "onActivityDestroyed " + activity.getClass());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        UserXLog.logErrorTagged(LOG_TAG, "onActivityStarted " + activity.getClass());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Example: A pauses and the count drops to 0, so backgroundTask is posted for 2000 ms; B
        // then resumes, the count becomes 1, and with coldStart false the post is cancelled.
        this.resumedCount++;
        if (this.resumedCount == 1) {
            if (coldStart) {
                coldStart = false;
            } else {
                handler.removeCallbacks(backgroundTask);
            }
        }

        ApiService.setShouldContinue(false);

        UserXLog.logErrorTagged(LOG_TAG, "onActivityResumed " + activity.getClass());

        metricsEnabled = true;
        ActivityService.setCreatedActivity(activity);

        startResumedSession(activity);
    }

    /**
     * startSession while an activity is resumed sets that activity's session going as its resume
     * would have; before any resume, the resume does it.
     */
    public void onSessionStarted() {
        // Acts only while some activity is resumed; otherwise the next onActivityResumed does the
        // same setup.
        Activity activity = ActivityService.getCurrentActivity();
        if (resumedCount > 0 && activity != null) {
            startResumedSession(activity);
        }
    }

    /**
     * The session setup of a resumed activity: the recording, the activity id, the screen event,
     * fragment tracking, window callbacks for touches, the screenshot watcher, the window timer and
     * the held screen name.
     */
    private void startResumedSession(Activity activity) {
        SessionManager sessionManager = SessionManager.getInstance();
        // Session setup below runs only when startSessionOnResume returns true. The display size is
        // refreshed in every case.
        boolean startSession = sessionManager.startSessionOnResume();

        if (startSession) {
            sessionManager.startVideoRecording();

            // Must run before the screen event, since it can refresh the activity id that
            // sendScreenEvent reads just below.
            boolean dueToInactivity = restartIfIdle();

            ScreenEventSender.sendScreenEvent(ActivityService.getActivityId());

            FragmentTracker.trackActivity(activity);

            // Starts the 700 ms retry loop; the timer started below also reinstalls callbacks each
            // time it reports a change.
            scheduleInstall();

            DeviceScreenObserver.onActivityResumed(activity);
            try {
                ScreenshotWatcher screenshotWatcher = getScreenshotWatcher(activity);
                if (screenshotWatcher != null) {
                    screenshotWatcher.register();
                }
            } catch (Throwable cause) {
                UserXLog.logErrorTagged(LOG_TAG, "Unable to register screenshot watcher! " + cause.getMessage());
            }

            TimerHelper.getInstance().startTimer(new TimerHelper.ChangeListener() {
                @Override
                public void onChange() {
                    installWindowCallbacks();
                }
            });

            // Attached only if enableFrameMetrics built a listener; new Handler() binds to the
            // calling thread's looper, the main thread for lifecycle callbacks.
            if (frameListener != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        activity.getWindow().addOnFrameMetricsAvailableListener(
                                frameListener,
                                new Handler());
                        UserXLog.logDebugTagged(LOG_TAG, "onFrameMetricsAvailableListener installed, " + (frameListener == null ? "null" : "not null"));
                    }
                } catch (Exception cause) {
                    UserXLog.logErrorDetailed(LOG_TAG, "unable to addOnFrameMetricsAvailableListener!", cause);
                }
            }

            DeviceScreenObserver.flushHeldScreen();

            // Uploader flush and time sync run only after an idle restart, more than 20 s after
            // backgroundSince, and when either no config request is recorded (stamp 0) or the last
            // one is over 20 s old.
            if (dueToInactivity &&
                    Clock.uptime() - backgroundSince > 20000L) {
                final long lastConfigRequest = AccountStore.getLastConfigsRequestStamp();
                if (lastConfigRequest == 0 ||
                        Clock.uptime() - lastConfigRequest > 20000L) {
                    SessionManager.getInstance().flushUploader();
                    TimerHelper.syncTime(false);
                }
            }
        }

        DeviceScreenObserver.refreshDisplaySize(activity);
    }

    /**
     * Returns true after stopping the session, refreshing the activity id and resetting the event
     * count when more than 3000 ms passed since the last pause. Example: paused at 10000 and
     * resumed at 14000 gives 4000 > 3000, so it restarts; a resume at 12500 gives 2500 and keeps
     * the session.
     */
    private boolean restartIfIdle() {
        boolean done = false;
        long idleLimit = 3000L;
        long currentTime = Clock.now();
        final long idleTime = currentTime - backgroundSince;
        if (idleTime > idleLimit) {
            SessionManager.getInstance().forceManualStop();
            ActivityService.refreshActivityId();
            BackgroundEvents.resetEventCount();
            done = true;
        }

        return done;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.resumedCount--;
        // backgroundTask is posted only when the last resumed activity pauses.
        if (this.resumedCount == 0) {
            handler.postDelayed(backgroundTask, BACKGROUND_RESTART_DELAY);
        }

        UserXLog.logDebugTagged(LOG_TAG, "onActivityPaused " + activity.getClass());

        FragmentTracker.clear();
        ActivityService.onActivityDestroyed(activity);
        ScreenEventSender.reset();

        try {
            if (screenshotWatcher != null) {
                screenshotWatcher.unregister();
                screenshotWatcher = null;
            }
        } catch (Throwable e) {
            UserXLog.logErrorTagged(LOG_TAG, "Unable to unregister screenshot watcher! " + e.getMessage());
        }

        // Idle time for the next resume is measured from this stamp.
        backgroundSince = Clock.now();

        removeWindowCallbacks();
        TimerHelper.getInstance().stopTimer();

        removeFrameListener(activity);
    }

    /**
     * Re-checks the count because a resume while coldStart was true does not cancel the post. The
     * coldStart check keeps the trim from being reported twice in a row.
     */
    private void onAppBackground() {
        if (this.resumedCount == 0) {
            UserXLog.logDebugTagged(LOG_TAG, "looks like app in background");

            if (!coldStart) {
                coldStart = true;
                SessionManager.getInstance().onMemoryTrim(BACKGROUND_INVALIDATE_THRESHOLD);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        UserXLog.logDebugTagged(LOG_TAG, "onActivityStopped " + activity.getClass());

        // A system dialog over the stopping activity is reported as a home-button press.
        boolean isSystemDialogShown = ActivityService.isSystemDialogShown(activity);

        if (isSystemDialogShown) {
            SystemEventsService.onHomeButtonPressed();
        }
    }

    /**
     * Stops tracking by setting flagStopInstallCallbacks, so installWindowCallbacks returns early
     * until resumeWindowInstall, then removes the hooks a pause removes. resumedCount and any
     * tasks already posted to the handler are left as they are.
     */
    public void shutdown() {
        metricsEnabled = false;
        flagStopInstallCallbacks = true;
        FragmentTracker.clear();

        try {
            if (screenshotWatcher != null) {
                screenshotWatcher.unregister();
                screenshotWatcher = null;
            }
        } catch (Throwable e) {
            UserXLog.logErrorTagged(LOG_TAG, "Unable to unregister screenshot watcher! " + e.getMessage());
        }

        removeWindowCallbacks();
        TimerHelper.getInstance().stopTimer();
        removeFrameListener(ActivityService.getCurrentActivity());
    }

    public LifecycleTracker() {
        Looper mainLooper = Looper.getMainLooper();
        // Uses the main looper even if the tracker is built on another thread.
        handler = new Handler(mainLooper);
    }
}
