package app.capture;

import android.app.Activity;

import java.util.concurrent.ArrayBlockingQueue;

import pro.userx.RedrawRequest;
import pro.userx.RedrawType;

/**
 * The save thread runs only between startCapture and stopCapture.
 */
public class ImageSaveWorker extends AbstractRecorder {

    private Thread saveThread;
    private SaveImageTask saveTask;
    private ArrayBlockingQueue frameQueue;

    public ImageSaveWorker() {
        super(false);
    }

    @Override
    public void setFrameStart(long now) {
        if(saveTask!=null)
            saveTask.setFrameStart(now);
    }

    @Override
    public RedrawRequest takeSnapshot(long now) throws InterruptedException {
        // With upload enabled, nothing is returned, not even requests already queued.
        if ( SessionManager.isUploadEnabled()) {
            return null;
        }

        // Queued requests from captureNow are served before any timing checks. The size check
        // means take() normally returns without waiting. There is no queue before startCapture or
        // after stopCapture.
        if (frameQueue != null && frameQueue.size() > 0) {
            return (RedrawRequest) frameQueue.take();
        }
        // frameStartMs is moved forward by setFrameStart, so no frame is due before it.
        if (now < frameStartMs.get()) {
            return null;
        }
        // Past this threshold, the start is pushed 50 ms ahead and the counter is reset to -1,
        // skipping this tick.
        if(pendingTimestamp.get()>100000) {
            setFrameStart(Clock.now() + 50);
            pendingTimestamp.set(-1);
            return null;
        }

        if (isCaptureDue(now)) {
            return new RedrawRequest(RedrawType.REDRAW, Clock.now());
        }

        return null;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void captureNow() {
        try {
            // Enqueues only while more than 100 slots are free, so put() never waits on a nearly
            // full queue. With capacity 1000, at most 900 can pile up this way.
            if (frameQueue != null && frameQueue.remainingCapacity() > 100) {
                frameQueue.put(new RedrawRequest(RedrawType.REDRAW, Clock.now()));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void startCapture() {
        if(frameQueue==null){
            // Created once and kept across later startCapture calls until stopCapture drops it.
            frameQueue=new ArrayBlockingQueue(1000);
        }
        // Repeated startCapture calls reuse a live thread instead of starting a second one.
        if (saveThread == null || saveThread.isInterrupted() || !saveThread.isAlive()) {
            saveTask = new SaveImageTask();
            saveThread = new Thread(saveTask);
            saveThread.start();
        }
    }

    @Override
    public void stopCapture() {
        // Interrupting ends the loop. Dropping the references lets the next startCapture start
        // fresh, and any queued requests are discarded.
        if (saveThread != null) {
            saveThread.interrupt();
            saveTask = null;
            saveThread = null;

            if (frameQueue != null) {
                frameQueue.clear();
                frameQueue = null;
            }
        }
    }

    private class SaveImageTask implements Runnable {

        public SaveImageTask() {
            UserXLog.logDebugTagged("SaveImageTask", "SaveImageTask initialized");
        }

        public void setFrameStart(long now) {
            frameStartMs.set(now);
        }

        @Override
        public void run() {
            UserXLog.logDebugTagged("SaveImageTask", "SaveImageTask started");
            try {
                // Captures about every 40 ms while an activity exists, otherwise checks again
                // every 50 ms.
                while (!Thread.currentThread().isInterrupted()) {

                    Activity activity=ActivityService.getCurrentActivity();
                    if(activity!=null)
                        try {
                            recordScreen(activity,true, false);
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            UserXLog.logDebugTagged("SaveImageTask", "SaveImageTask interrupted");
                            break;
                        } catch (Throwable e) {
                            UserXLog.logException("SaveImageTask", e);
                        }
                    else
                        Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                UserXLog.logDebugTagged("SaveImageTask", "SaveImageTask interrupted");
            } catch (Throwable t) {
                UserXLog.logException("SaveImageTask", t);
            }
            UserXLog.logDebugTagged("SaveImageTask", "SaveImageTask finished");
        }
    }

}
