/*
 * Holds the recorder's flags in atomic booleans so different threads can set and read them. It
 * combines those flags with account and session settings to decide whether to upload, record or
 * start trigger mode. resume and pause each set resumed and paused together, so exactly one of
 * them is true after either call.
 */
package app.capture;

import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.SdkInitializer;

public class RecordState {

    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final AtomicBoolean uploadEnabled = new AtomicBoolean(false);
    private final AtomicBoolean triggerEnabled = new AtomicBoolean(false);
    private final AtomicBoolean forceUpload = new AtomicBoolean(false);

    public void setStarted(final boolean started) {
        this.started.set(started);
    }

    public void setForceUpload(final boolean forceUpload) {
        this.forceUpload.set(forceUpload);
    }

    public void setUploadEnabled(final boolean uploadEnabled) {
        this.uploadEnabled.set(uploadEnabled);
    }

    public void setTriggerEnabled(final boolean triggerEnabled) {
        this.triggerEnabled.set(triggerEnabled);
    }

    /**
     * Needs both the account's record allowance and a started state. The uploadEnabled and
     * forceUpload flags play no part in this check.
     */
    public boolean canUpload() {
        return AccountStore.isAllowRecordSession() && isStarted();
    }

    public boolean isStarted() {
        return started.get();
    }

    public boolean isUploadEnabled() {
        return uploadEnabled.get();
    }

    public boolean isForceUpload() {
        return this.forceUpload.get();
    }

    /**
     * A null recording state counts as not recording. In standalone mode it records only while
     * recording is on and no record request is pending. Otherwise, a pending request with manual
     * recording returns false. Allowed video saving returns true when not recording, or when
     * manual recording is off. Failing those, it records only with manual recording on and
     * recording active. For example, with saving allowed, manual on, recording on and no request,
     * the first three checks fail and the result is true.
     */
    public boolean shouldRecord() {
        final AtomicBoolean recording = SessionManager.getRecordingState();
        boolean isRecording = false;
        if (recording != null && recording.get()) {
            isRecording = true;
        }

        final boolean allowSaveVideo = AccountStore.isAllowSaveVideo();
        final boolean manualRecord = AccountStore.isManualVideoRecordEnabled();
        final boolean recordRequested = SessionManager.getRecordingRequested().get();
        if (SdkInitializer.isStandalone()) {
            return isRecording && !recordRequested;
        } else {
            if (manualRecord && recordRequested) {
                return false;
            }
            if (allowSaveVideo && !isRecording) {
                return true;
            }
            if (allowSaveVideo && !manualRecord) {
                return true;
            }
            return manualRecord && isRecording;
        }
    }

    public boolean isStartedAndResumed() {
        return this.started.get() && this.resumed.get();
    }

    public void resume() {
        this.resumed.set(true);
        this.paused.set(false);
    }

    public void pause() {
        this.resumed.set(false);
        this.paused.set(true);
    }

    /**
     * True only when recording has not started, the trigger flag is set and the account allows
     * trigger mode. The account refusal is the only case that is logged.
     */
    public boolean shouldStartTrigger() {
        if (isStarted()) {
            return false;
        }
        if (!triggerEnabled.get()) {
            return false;
        }
        if (!AccountStore.isTriggerModeAllowed()) {
            UserXLog.logDebugTagged("RecordRuleService", "sdk initialized in trigger mode but server does not allow");
            return false;
        }
        return true;
    }

}
