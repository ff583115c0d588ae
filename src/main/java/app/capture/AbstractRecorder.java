/*
 * Base class for recorders that capture the current activity's windows as screenshots at a
 * throttled rate and save them to the session stream. recordScreen is the shared pipeline: it
 * collects the activity's windows into screens, checks them for a SurfaceView, skips during
 * touches, stops when the subclass's takeSnapshot returns null, checks stream storage against the
 * session limit, optionally waits for a Choreographer frame to judge rendering speed, then draws
 * and saves the bitmap. Subclasses pace captures with getFrameRate and isCaptureDue, which measure
 * from lastCaptureMs, the time of the last capture that passed every check.
 */
package app.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.RedrawRequest;

public abstract class AbstractRecorder {

    /**
     * Reused across calls: cleared and refilled with the activity's window infos at the start of
     * each recordScreen.
     */
    protected final List screens = new ArrayList();

    /**
     * Frame time in ms of the previous Choreographer callback, zero until the first one;
     * recordScreen measures the gap between consecutive callbacks from it.
     */
    protected final AtomicLong firstFrameMs = new AtomicLong(0);
    protected final AtomicLong lastCaptureMs = new AtomicLong(0);
    protected final AtomicLong frameStartMs = new AtomicLong(0);
    /**
     * -1 means no pending timestamp; recordScreen resets it to -1 whenever it goes on to take a
     * screenshot.
     */
    protected final AtomicLong pendingTimestamp = new AtomicLong(-1);

    /**
     * Id returned by the last successful save, passed to the next save; kept as is when a save
     * returns null.
     */
    private String lastScreenId = null;

    /**
     * Cached stream size, refreshed by hasFreeSpace at most every 10 s unless it is zero.
     */
    private long streamsSize = 0;
    private long streamsSizeCheckMs = 0;

    protected final AtomicBoolean surfaceViewFound = new AtomicBoolean(false);

    private final boolean checkSurfaceView;

    public AbstractRecorder(boolean checkSurfaceView) {
        this.checkSurfaceView = checkSurfaceView;
    }

    public abstract void setFrameStart(long timestamp);

    public abstract void onStart();

    public abstract void captureNow();

    public abstract void startCapture();

    public abstract void stopCapture();

    public abstract RedrawRequest takeSnapshot(long timestamp) throws InterruptedException;

    /**
     * A zero size always forces a fresh read, so an empty stream is rechecked on every call. With
     * a read at 0 ms, calls up to 10000 ms reuse it and the one at 10001 ms reads again.
     */
    private boolean hasFreeSpace() {

        long currentTimeMs = System.currentTimeMillis();
        if (streamsSize == 0 || (currentTimeMs - streamsSizeCheckMs) > 10000) {
            streamsSize = StreamFileUtils.getStreamsSize();
            streamsSizeCheckMs = currentTimeMs;
        }
        return streamsSize < SessionManager.getSessionLimit();
    }

    /**
     * The threshold is 1.5 frame periods, truncated to whole ms: at 2 fps, 1000 / 2 × 1.5 = 750,
     * so 751 ms counts as slow and 750 does not.
     */
    private boolean isFrameSlow(long frameDuration) {
        double frameDurationThreshold = 1000.0 / getFrameRate() * 1.5;
        return frameDuration > (long) frameDurationThreshold;
    }

    /**
     * Blocks the calling thread when useWaitingThread is true: it posts a frame callback to the
     * main looper and waits up to 3000 ms for it, so if run on the main thread the callback cannot
     * fire before the wait times out.
     */
    protected void recordScreen(final Activity activity, boolean useWaitingThread, boolean drawOnMainThread) throws InterruptedException {

        screens.clear();
        try {
            DeviceScreenObserver.onViewsCollected(activity, screens);
        } catch (Exception e) {
            UserXLog.logErrorDetailed("AbstractRecorder", "Unable to observe screens!", e);
        }

        // Only when enabled is surfaceViewFound reset and recomputed; it becomes true if any
        // collected window contains a SurfaceView, and the search stops at the first hit.
        if (checkSurfaceView) {
            surfaceViewFound.set(false);

            for (Object screen : screens) {
                if (ViewsUtils.findViewByType(((WindowViewInfo) screen).getView(), SurfaceView.class) != null) {
                    surfaceViewFound.set(true);
                    break;
                }
            }
        }

        // During a touch, capture is skipped unless location tracking is on, and always skipped
        // while an unpaused WebView is attached to this activity.
        boolean skipCapture = false;
        if (TouchWindowCallback.hasOngoingTouch()) {
            skipCapture = !SessionManager.isLocationTracking();
            if (!WebViewMasker.isPaused() && WebViewMasker.getWebView(activity) != null) {
                skipCapture = true;
            }
        }

        if (skipCapture) {
            return;
        }

        final long timestamp = Clock.now();

        // A null request from the subclass cancels this capture before storage is even checked.
        RedrawRequest redrawRequest = takeSnapshot(timestamp);
        if (redrawRequest == null) {
            return;
        }

        if (!hasFreeSpace()) {
            UserXLog.logDebugTagged("AbstractRecorder", "Not enough free space to record session!");
            SystemEventsService.onLowStorage();
            return;
        }

        // The latch lets this thread wait for the main thread's frame callback; frameDuration
        // starts at Integer.MAX_VALUE so a value never filled in would read as slow.
        final CountDownLatch frameDurationLatch = new CountDownLatch(1);
        final AtomicInteger frameDuration = new AtomicInteger(Integer.MAX_VALUE);

        if (useWaitingThread) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                        @Override
                        public void doFrame(long frameTimeNanos) {
                            long frameStartTime = TimeUnit.MILLISECONDS.convert(frameTimeNanos, TimeUnit.NANOSECONDS);
                            // The first callback ever only records its time and reports zero;
                            // later ones report the ms since the previous callback, e.g. frames at
                            // 1000 then 1016 give 16.
                            if (firstFrameMs.get() == 0) {
                                firstFrameMs.set(frameStartTime);
                                frameDuration.set(0);
                            } else {
                                frameDuration.set((int) (frameStartTime - firstFrameMs.get()));
                                firstFrameMs.set(frameStartTime);
                            }
                            frameDurationLatch.countDown();
                        }
                    });
                }
            });
        } else {
            frameDuration.set(0);
        }

        // A timed-out wait and a slow frame both skip the capture; neither resets pendingTimestamp
        // nor updates lastCaptureMs, so the next due check still measures from the last real
        // capture.
        boolean frameReceived = useWaitingThread && frameDurationLatch.await(3000, TimeUnit.MILLISECONDS);
        if (useWaitingThread && (!frameReceived || isFrameSlow(frameDuration.get()))) {
            UserXLog.logDebugTagged("AbstractRecorder", "Skip screen capture! Slow rendering, frame dur: " + frameDuration.get());
        } else if (FragmentTracker.isTransitioning(activity)) {
            return;
        } else {
            // Also reached without the waiting thread, since then no frame check applies.
            pendingTimestamp.set(-1);

            // Set before drawing, so a capture whose bitmap comes back null still counts for
            // isCaptureDue.
            lastCaptureMs.set(timestamp);

            Bitmap bitmap = ScreenshotUtils.captureScreenshot(screens, activity, SessionManager.isKeyboardTracking(),
                    SessionManager.isDebugMode(), SessionManager.getVideoQuality(), drawOnMainThread, SessionManager.isMaskingEnabled());
            if (bitmap != null) {

                TimedValue screenInfo = StreamFileUtils.saveScreenshot(bitmap, lastScreenId);
                lastScreenId = screenInfo == null ? lastScreenId : screenInfo.getValue();
                // Clears the bitmap's pixels to transparent once it has been saved.
                bitmap.eraseColor(0);
            }
        }
    }

    /**
     * A positive custom fps wins, else the account value is used; below Android 8.0 (API 26) the
     * rate is capped at 2, so 5 becomes 2 while 1 stays 1.
     */
    protected long getFrameRate() {
        long frameRate = SessionManager.getCustomFps();

        if (frameRate <= 0) {
            frameRate = AccountStore.getFps();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && frameRate > 2) {
            frameRate = 2;
        }

        return frameRate;
    }

    public void setPendingTimestamp(long ts) {
        pendingTimestamp.set(ts);
    }

    /**
     * Integer division of the period: at 2 fps a capture is due when more than 500 ms have passed
     * since lastCaptureMs, so 501 ms qualifies and 500 does not.
     */
    protected boolean isCaptureDue(long timestamp) {
        long frameRate = getFrameRate();
        return timestamp - lastCaptureMs.get() > (1000 / frameRate);
    }

}
