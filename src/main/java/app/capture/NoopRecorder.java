/*
 * Recorder that passes false to the AbstractRecorder constructor and does nothing in each
 * override; takeSnapshot returns null, so callers get no RedrawRequest.
 */
package app.capture;

import pro.userx.RedrawRequest;

public class NoopRecorder extends AbstractRecorder {

    public NoopRecorder() {
        super(false);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void captureNow() {

    }

    @Override
    public void startCapture() {

    }

    @Override
    public void stopCapture() {

    }

    @Override
    public void setFrameStart(long timestamp) {

    }

    @Override
    public RedrawRequest takeSnapshot(long timestamp) {
        return null;
    }

}
