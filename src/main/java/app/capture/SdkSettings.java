/*
 * Holds runtime options as plain fields of one shared instance, with getters and setters that do
 * not check values. The defaults below apply until a setter runs. Members without public are
 * reachable only from this package. Two methods store nothing here and pass through to
 * AccountStore's user id instead.
 */
package app.capture;

import pro.userx.server.model.response.VideoQuality;

class SdkSettings {

    /**
     * Created on the first getInstance call; the package-private constructor can still make
     * separate instances that do not share these values.
     */
    private static SdkSettings instance;

    private boolean screenTrackingEnabled = true;
    private boolean analyticsEnabled = true;
    private boolean screenshotsEnabled = true;
    private boolean videoEnabled = true;
    private VideoQuality videoQuality = VideoQuality.LOW;
    /**
     * 100 × 1024 × 1024 = 104857600, computed in int arithmetic, stays below Integer.MAX_VALUE
     * before widening to long.
     */
    private long maxFileSize = 100 * 1024 * 1024;
    private long lastUploadTime = 0;
    /**
     * Stays 0 until setFrameRate is called; nothing here turns 0 into another rate.
     */
    private int frameRate = 0;
    private boolean wifiOnly = false;
    /**
     * Stays -1 until setLastSyncTime runs, which sets it apart from any non-negative time.
     */
    private long lastSyncTime = -1;
    private boolean debugMode = false;
    private boolean touchTracking = true;
    private boolean logsEnabled = true;
    private boolean gestureTracking = false;
    private boolean screenRecordingEnabled = false;
    private boolean keyboardTracking = false;
    private boolean paused = false;
    private boolean compressionEnabled = true;
    /**
     * 150 by default; getTimeoutMillis returns whatever was last set, including zero or negative
     * values.
     */
    private long timeoutMillis = 150;

    SdkSettings() {
    }

    /**
     * Creates the instance on the first call and returns the stored one afterwards.
     */
    public static SdkSettings getInstance() {
        if (instance == null) {
            instance = new SdkSettings();
        }

        return instance;
    }

    boolean isTouchTracking() {
        return touchTracking;
    }

    public void setScreenshotsEnabled(boolean screenshotsEnabled) {
        this.screenshotsEnabled = screenshotsEnabled;
    }

    public boolean isLogsEnabled() {
        return logsEnabled;
    }

    void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public void setGestureTracking(boolean gestureTracking) {
        this.gestureTracking = gestureTracking;
    }

    boolean isWifiOnly() {
        return wifiOnly;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isScreenRecordingEnabled() {
        return screenRecordingEnabled;
    }

    boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public boolean isKeyboardTracking() {
        return keyboardTracking;
    }

    boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isScreenshotsEnabled() {
        return screenshotsEnabled;
    }

    boolean isDebugMode() {
        return debugMode;
    }

    public boolean isGestureTracking() {
        return gestureTracking;
    }

    public boolean isPaused() {
        return paused;
    }

    public long getLastUploadTime() {
        return lastUploadTime;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setLastUploadTime(long lastUploadTime) {
        this.lastUploadTime = lastUploadTime;
    }

    /**
     * Writes the argument to AccountStore as the user id; this object keeps no copy.
     */
    public void reportNamedScreen(String name) {
        AccountStore.setUserId(name);
    }

    void setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }

    void setScreenTrackingEnabled(boolean screenTrackingEnabled) {
        this.screenTrackingEnabled = screenTrackingEnabled;
    }

    long getLastSyncTime() {
        return lastSyncTime;
    }

    void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    void setTouchTracking(boolean touchTracking) {
        this.touchTracking = touchTracking;
    }

    public int getFrameRate() {
        return frameRate;
    }

    void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setLogsEnabled(boolean logsEnabled) {
        this.logsEnabled = logsEnabled;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    long getMaxFileSize() {
        return maxFileSize;
    }

    void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setScreenRecordingEnabled(boolean screenRecordingEnabled) {
        this.screenRecordingEnabled = screenRecordingEnabled;
    }

    /**
     * Reads AccountStore's user id, the same value reportNamedScreen writes, rather than a field
     * of this class.
     */
    public String getSessionId() {
        return AccountStore.getUserId();
    }

    void setAnalyticsEnabled(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }

    VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public void setKeyboardTracking(boolean keyboardTracking) {
        this.keyboardTracking = keyboardTracking;
    }

    void setUnusedFlag(boolean bool) {

    }

    boolean isScreenTrackingEnabled() {
        return screenTrackingEnabled;
    }

    void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }
}
