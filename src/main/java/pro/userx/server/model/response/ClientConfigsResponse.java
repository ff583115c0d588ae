/*
 * Holds, unchanged after construction, the settings the server returns: whether video may be saved
 * or recorded on request, how uploads may travel and the frame rate, which analytics integrations
 * are on, debug and screen-compare switches, and whether the app is blocked and for how long. The
 * constructor takes all thirteen values by position, so a new setting needs a field, a parameter
 * and a getter, and every call must be updated to match.
 */
package pro.userx.server.model.response;

/**
 * The server's settings for this app, in the order ApiJsonMapper reads them.
 */
public class ClientConfigsResponse {

    private final boolean allowSaveVideo;
    /**
     * Which networks uploads may use; SendingMethod.parse turns an unknown name into ANY.
     */
    private final SendingMethod sendingMethod;
    private final int fps;
    private final boolean crashlyticsEnabled;
    private final boolean googleAnalyticsEnabled;
    private final boolean needToUploadAppIcon;
    private final boolean allowRecordSession;
    private final boolean manualVideoRecordEnabled;
    private final boolean debug;
    private final boolean screensCompareDisabled;
    /**
     * Read together with blockingDuration below, which the server sends beside this flag.
     */
    private final boolean blocked;
    private final long blockingDuration;
    private final boolean allowTriggerMode;

    /**
     * Ten of the thirteen arguments are booleans, so two swapped arguments still compile and
     * silently change behaviour. Keep each call in the same order as this parameter list.
     */
    public ClientConfigsResponse(boolean allowSaveVideo, SendingMethod sendingMethod, int fps,
                                 boolean crashlyticsEnabled, boolean googleAnalyticsEnabled,
                                 boolean needToUploadAppIcon, boolean allowRecordSession,
                                 boolean manualVideoRecordEnabled, boolean debug,
                                 boolean screensCompareDisabled, boolean blocked,
                                 long blockingDuration, boolean allowTriggerMode) {
        this.allowSaveVideo = allowSaveVideo;
        this.sendingMethod = sendingMethod;
        this.fps = fps;
        this.crashlyticsEnabled = crashlyticsEnabled;
        this.googleAnalyticsEnabled = googleAnalyticsEnabled;
        this.needToUploadAppIcon = needToUploadAppIcon;
        this.allowRecordSession = allowRecordSession;
        this.manualVideoRecordEnabled = manualVideoRecordEnabled;
        this.debug = debug;
        this.screensCompareDisabled = screensCompareDisabled;
        this.blocked = blocked;
        this.blockingDuration = blockingDuration;
        this.allowTriggerMode = allowTriggerMode;
    }

    public boolean isAllowSaveVideo() {
        return allowSaveVideo;
    }

    public SendingMethod getSendingMethod() {
        return sendingMethod;
    }

    public int getFps() {
        return fps;
    }

    public boolean isCrashlyticsEnabled() {
        return crashlyticsEnabled;
    }

    public boolean isGoogleAnalyticsEnabled() {
        return googleAnalyticsEnabled;
    }

    public boolean isNeedToUploadAppIcon() {
        return needToUploadAppIcon;
    }

    public boolean isAllowRecordSession() {
        return allowRecordSession;
    }

    public boolean isManualVideoRecordEnabled() {
        return manualVideoRecordEnabled;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isScreensCompareDisabled() {
        return screensCompareDisabled;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public long getBlockingDuration() {
        return blockingDuration;
    }

    public boolean isAllowTriggerMode() {
        return allowTriggerMode;
    }
}
