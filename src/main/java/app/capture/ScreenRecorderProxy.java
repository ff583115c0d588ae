package app.capture;

import android.os.Build;

public class ScreenRecorderProxy {

    private AbstractRecorder recorder;
    /**
     * Frames the app drew, and their summed animation time, as the frame metrics report them.
     */
    private long frameCount = 0;
    private long frameTimeTotal = 0;

    /**
     * The recorder is built on first use and kept until stop(). It is NoopRecorder when
     * isUploadEnabled() is true, otherwise ObserverRecorder on API 24+ and ImageSaveWorker below
     * that.
     */
    private AbstractRecorder getRecorder() {
        if (recorder == null) {
            recorder = SessionManager.isUploadEnabled()
                    ? new NoopRecorder()
                    : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    new ObserverRecorder() : new ImageSaveWorker())
            ;
        }

        return recorder;
    }

    private void resetRecorder() {
        recorder = null;
    }

    public void setFrameStart(long value) {
        getRecorder().setFrameStart(value);
    }

    public void start() {
        getRecorder().onStart();
    }

    public void setPendingTimestamp(long value) {
        getRecorder().setPendingTimestamp(value);
    }

    /**
     * Ends the capture loop and keeps the recorder, so resume() starts the loop again.
     */
    public void pause() {
        getRecorder().stopCapture();
    }

    public void resume() {
        getRecorder().startCapture();
    }

    public void stop() {
        getRecorder().stopCapture();
        // Clearing the field makes the next call rebuild the recorder, re-reading the upload flag
        // and the SDK level.
        resetRecorder();
    }

    /**
     * One forced capture by the running recorder; none while no recorder runs (paused, stopped,
     * ended or never started).
     */
    public void flush() {
        if (recorder != null && SessionManager.getRecordingState().get()) {
            recorder.captureNow();
        }
    }

    public void recordFrame() {
        frameCount++;
    }

    public void recordFrameTime(long millis) {
        frameTimeTotal += millis;
    }
}
