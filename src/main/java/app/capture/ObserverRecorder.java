/*
 * Captures the screen on a polling loop. startCapture runs loopTask on a new thread; loopTask
 * tries a redraw, then reschedules itself every 100 ms on a single-thread scheduler until
 * stopCapture clears looping. The running flag lets only one redraw through at a time, and each
 * path that takes it clears it when the redraw ends or is skipped. captureNow forces a redraw on a
 * new thread, skipping the shouldRedraw checks but not the running flag.
 */
package app.capture;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.RedrawRequest;
import pro.userx.RedrawType;

public class ObserverRecorder extends AbstractRecorder {

    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final RedrawRequest redrawRequest = new RedrawRequest(RedrawType.REDRAW, 0L);
    /**
     * Checked after each pass; once false, loopTask stops rescheduling itself.
     */
    private boolean looping = false;
    /**
     * Set by onStart and compared with lastCaptureMs in shouldRedraw.
     */
    private final AtomicLong lastSampleTime = new AtomicLong(0);

    private final Runnable loopTask = new Runnable() {
        @Override
        public void run() {
            tryRedraw(false, false);
            if (looping) {
                scheduler.schedule(loopTask,100L, TimeUnit.MILLISECONDS);
            }
        }
    };

    private void tryRedraw(final boolean force, final boolean async) {
        // If another redraw holds the flag, this call is dropped, not queued.
        if (running.compareAndSet(false, true)) {
            try {
                redrawIfNeeded(force, async);
            } catch (Exception cause) {
                UserXLog.logException("ObserverRecorder", cause);
            }
        }
    }

    /**
     * Refuses when upload is enabled, before frameStartMs, or when isCaptureDue says no. A
     * pendingTimestamp above 100000 moves frameStartMs 50 ms past now, resets it to -1 and skips
     * this pass. Without a SurfaceView, a capture less than 3000 ms old whose time is over 3000 ms
     * from lastSampleTime also skips.
     */
    private boolean shouldRedraw(final long currentTime) {
        if (SessionManager.isUploadEnabled()) {
            return false;
        }

        if (currentTime < frameStartMs.get()) {
            return false;
        }

        if (pendingTimestamp.get() > 100000L) {
            setFrameStart(Clock.now() + 50L);
            pendingTimestamp.set(-1);
            return false;
        }

        if (!surfaceViewFound.get()) {
            long actualDelta = Math.abs(lastCaptureMs.get() - lastSampleTime.get());
            if (Clock.now() - lastCaptureMs.get() < 3000L &&
                    actualDelta > 3000) {
                return false;
            }
        }

        if (!isCaptureDue(currentTime)) {
            return false;
        }

        return true;
    }

    /**
     * The skip path clears running here; both redraw paths clear it at the end of redraw().
     */
    private void redrawIfNeeded(final boolean force, final boolean async) {
        if (!force && !shouldRedraw(Clock.now())) {
            running.set(false);
        } else if (async) {
            // The new thread then owns clearing running, through redraw().
            new Thread(redrawTask).start();
        } else {
            redraw();
        }
    }

    private void redraw() {
        try {
            Activity activity = ActivityService.getCurrentActivity();
            if (activity == null) {
                running.set(false);
                return;
            }

            recordScreen(activity, false, false);
        } catch (Exception cause) {
            UserXLog.logException("ObserverRecorder", cause);
        }

        running.set(false);
    }

    private final Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            redraw();
        }
    };

    @Override
    public void setFrameStart(final long timestamp) {
        frameStartMs.set(timestamp);
    }

    @Override
    public RedrawRequest takeSnapshot(final long timestamp) {
        return redrawRequest;
    }

    @Override
    public void onStart() {
        lastSampleTime.set(Clock.now());
    }

    @Override
    public void captureNow() {
        tryRedraw(true, true);
    }

    @Override
    public void startCapture() {
        if (looping) {
            return;
        }

        // The scheduler that stopCapture shut down is replaced, so the loop can run again.
        if (scheduler.isShutdown()) {
            scheduler = Executors.newScheduledThreadPool(1);
        }
        looping = true;
        new Thread(loopTask).start();
    }

    @Override
    public void stopCapture() {
        scheduler.shutdown();
        looping = false;
    }

    public ObserverRecorder() {
        super(true);
    }
}
