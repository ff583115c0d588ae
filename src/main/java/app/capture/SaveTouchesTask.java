/*
 * Consumes redraw requests from a blocking queue on its own thread and sends each touch request as
 * a touch session. For each TOUCH request it reads the touch time and strips the title and points
 * when tracking is off. It then downsamples long swipes and passes the gesture, points, view
 * class, title, flags and display metrics to ScreenEventSender. Requests of other types are taken
 * and dropped. The loop ends on interruption, or when take or the cast to RedrawRequest fails.
 */
package app.capture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import pro.userx.RedrawRequest;
import pro.userx.RedrawType;

public class SaveTouchesTask implements Runnable {

    private final BlockingQueue queue;

    public SaveTouchesTask(final BlockingQueue queue) {
        UserXLog.logDebugTagged("SaveTask", "SaveTouchesTask initialized");
        this.queue = queue;
    }

    @Override
    public void run() {
        UserXLog.logDebugTagged("SaveTask", "SaveTouchesTask started");
        try {
            // A continue inside this do-while jumps to the always-true condition, so a non-touch
            // request just moves on to the next take.
            do {
                final RedrawRequest redrawRequest = (RedrawRequest) queue.take();
                // Each request has its own catch, so a failing request is logged and the loop
                // keeps running.
                try {
                    if (redrawRequest.getType() != RedrawType.TOUCH) {
                        continue;
                    }

                    // The time is read before clearTouchData, because that step may null the
                    // points. getTouchTime would then fall back to the request timestamp.
                    final long touchTime = getTouchTime(redrawRequest);

                    clearTouchData(redrawRequest);

                    downsampleSwipe(redrawRequest);

                    final NativeViewInfo info = redrawRequest.getMeta();
                    final GestureType gesture = redrawRequest.getGesture();

                    final List stroke = redrawRequest.getStroke().getPoints();

                    String type = null;
                    if (info != null) {
                        type = info.getViewClassName();
                    }

                    String title = null;
                    if (info != null) {
                        title = info.getViewTitle();
                    }

                    ScreenEventSender.sendTouchSession(touchTime, gesture, stroke, type, title,
                            info != null && info.isUnresponsive(), info != null && info.isInsideDynamicList(), DisplayUtils.getDisplayMetrics(SessionManager.getApplication()));
                } catch (final Throwable e) {
                    UserXLog.logException("SaveTask", e);
                }
            } while (true);
        } catch (final InterruptedException e) {
            UserXLog.logDebugTagged("SaveTask", "SaveTouchesTask interrupted");
        } catch (final Throwable e) {
            UserXLog.logException("SaveTask", e);
        }
        UserXLog.logDebugTagged("SaveTask", "SaveTouchesTask finished");
    }

    /**
     * When tracking is disabled, the view title and stroke points are nulled on the request
     * itself, so the sent session carries neither.
     */
    private void clearTouchData(final RedrawRequest redrawRequest) {
        if (!SessionManager.isTrackingEnabled()) {
            if (redrawRequest.getMeta() != null) {
                redrawRequest.getMeta().setViewTitle(null);
            }
            if (redrawRequest.getStroke() != null) {
                redrawRequest.getStroke().setPoints(null);
            }
        }
    }

    /**
     * Uses the first point's tick when the stroke has points, else the request timestamp.
     */
    private long getTouchTime(final RedrawRequest redrawRequest) {
        if (redrawRequest.getStroke() != null && redrawRequest.getStroke().hasPoints()) {
            return redrawRequest.getStroke().getPoints().get(0).getTick();
        } else {
            return redrawRequest.getTimestamp();
        }
    }

    /**
     * A swipe with more than 40 points keeps indexes 0, step, 2*step and so on, with step = size /
     * 40. For example, 100 points give step 2 and indexes 0 to 78, plus the last index, 99, so 41
     * points are kept and the swipe keeps its end.
     */
    private void downsampleSwipe(final RedrawRequest redrawRequest) {
        if (GestureType.SWIPE == redrawRequest.getGesture() && redrawRequest.getStroke().hasPoints() && redrawRequest.getStroke().getPoints().size() > 40) {
            final int size = redrawRequest.getStroke().getPoints().size();
            final List indexesToSave = new ArrayList();
            // Integer division: 41 to 79 points give step 1, which keeps indexes 0 to 39 plus the
            // last. 39 * step is at most 39 * size / 40, which is below size, so every index is in
            // range.
            final int step = size / 40;
            int value = 0;
            while (indexesToSave.size() < 40) {
                indexesToSave.add(value);
                value += step;
            }
            indexesToSave.add(size - 1);
            final List result = new ArrayList();
            for (final Iterator iterator = indexesToSave.iterator(); iterator.hasNext(); ) {
                final Integer index = (Integer) iterator.next();
                result.add(redrawRequest.getStroke().getPoints().get(index));
            }
            redrawRequest.getStroke().setPoints(result);
        }
    }
}
