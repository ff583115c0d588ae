package app.capture;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.RedrawRequest;
import pro.userx.SdkInitializer;
import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.server.model.response.VideoQuality;
import pro.userx.userattributes.Attribute;

/**
 * The recorder's core and the implementation of RecorderApi. initSdk starts every part: the
 * lifecycle tracker, the crash handler, the receivers, the touch writer, the config download and
 * the time sync. Each call then works through the class that holds its matter.
 */
public class SessionManager implements RecorderApi {

    private static final String TAG = "SessionManager";

    private static SessionManager instance;
    private static Application application;

    private static final AtomicBoolean recordingState = new AtomicBoolean(false);
    private static final AtomicBoolean recordingRequested = new AtomicBoolean(false);
    private static final Vector<WeakReference<View>> views = new Vector<WeakReference<View>>();

    private static boolean locationTracking = false;
    private static boolean batteryTracking = true;
    private static boolean memoryTracking = true;
    private static boolean recordInLowMemory = false;

    private final RecordState recordState = new RecordState();
    private final ScreenRecorderProxy recorder = new ScreenRecorderProxy();
    private final BlockingQueue touchQueue = new LinkedBlockingQueue();
    private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
    private final Map<String, String> screenAliases = new HashMap<String, String>();
    private final List<String> maskedSelectors = new ArrayList<String>();

    private LifecycleTracker lifecycleTracker;
    private ApiService apiService;
    private boolean logToServer = false;
    private boolean autoStart = true;
    private boolean manualSession = false;
    /**
     * The manual session was started before the first resume, which keeps it.
     */
    private boolean manualBeforeFirstResume = false;
    private boolean userIdForced = false;
    private boolean networkTracking = true;
    private long sessionBoundary = 0;
    private long uploadInterval = 0;
    private boolean micEnabled = false;
    private boolean cameraEnabled = false;
    private boolean audioEnabled = false;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public static RecorderApi getApi() {
        return getInstance();
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Needs initSdk, the server's permission to record, and no blocking period in force.
     */
    public static boolean isSessionAllowed() {
        if (application == null || !AccountStore.isAllowRecordSession()) {
            return false;
        }
        long blockedSince = AccountStore.getAccountInactiveStartTime();
        return blockedSince == 0 || Clock.now() - blockedSince >= AccountStore.getAccountInactiveTime();
    }

    public static boolean isSessionActive() {
        return getInstance().recordState.isStarted();
    }

    public static boolean isUploadEnabled() {
        return getInstance().recordState.isUploadEnabled();
    }

    public static boolean isTrackingEnabled() {
        return SdkSettings.getInstance().isTouchTracking();
    }

    public static boolean isLocationTracking() {
        return locationTracking;
    }

    public static boolean isBatteryTracking() {
        return batteryTracking;
    }

    public static boolean isLogTracking() {
        return SdkSettings.getInstance().isLogsEnabled();
    }

    /**
     * Views are drawn directly unless the app asked for the screen's own pixels.
     */
    public static boolean isCaptureEnabled() {
        return !SdkSettings.getInstance().isScreenRecordingEnabled();
    }

    public static boolean isScreenCaptureAllowed() {
        return SdkSettings.getInstance().isScreenshotsEnabled();
    }

    /**
     * Windows with FLAG_SECURE are always drawn black.
     */
    public static boolean isMaskingEnabled() {
        return true;
    }

    public static Vector getViews() {
        return views;
    }

    /**
     * The downscale quality of captured frames.
     */
    public static VideoQuality getVideoQuality() {
        return SdkSettings.getInstance().getVideoQuality();
    }

    /**
     * Frames get the keyboard block, and text fields the text watcher.
     */
    public static boolean isKeyboardTracking() {
        return SdkSettings.getInstance().isKeyboardTracking();
    }

    /**
     * Frames get the info bar in debug mode.
     */
    public static boolean isDebugMode() {
        return SdkSettings.getInstance().isDebugMode();
    }

    public static long getCustomFps() {
        return SdkSettings.getInstance().getFrameRate();
    }

    public static long getSessionLimit() {
        return SdkSettings.getInstance().getMaxFileSize();
    }

    /**
     * Padding of a masked view's rectangle: 2 dp.
     */
    public static int getMaskPadding() {
        return application == null ? 0 : Math.round(DisplayUtils.dpToPx(application, 2f));
    }

    /**
     * How long a touch holds the next frame back, in ms.
     */
    public static long getTouchTimeout() {
        return SdkSettings.getInstance().getTimeoutMillis();
    }

    public static AtomicBoolean getRecordingState() {
        return recordingState;
    }

    public static AtomicBoolean getRecordingRequested() {
        return recordingRequested;
    }

    public static String getDeviceId() {
        return AccountStore.getExternalId();
    }

    public ScreenRecorderProxy getRecorder() {
        return recorder;
    }

    public SdkSettings getSdkSettings() {
        return SdkSettings.getInstance();
    }

    public LifecycleTracker getLifecycleTracker() {
        return lifecycleTracker;
    }

    boolean isLogToServer() {
        return logToServer;
    }

    String getScreenAlias(String className) {
        return screenAliases.get(className);
    }

    @Override
    public void initSdk(Application anApplication, String aProjectKey, boolean logToServer) {
        if (anApplication == null || application == anApplication) {
            return;
        }
        application = anApplication;
        this.logToServer = logToServer;
        AccountStore.getInstance(anApplication);
        AccountStore.setApiKey(aProjectKey);
        SdkInitializer.init(anApplication);

        lifecycleTracker = new LifecycleTracker();
        anApplication.registerActivityLifecycleCallbacks(lifecycleTracker);
        ExceptionHandlerService.install();
        if (networkTracking) {
            anApplication.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        Thread touchThread = new Thread(new SaveTouchesTask(touchQueue), "SaveTouchesTask");
        touchThread.setDaemon(true);
        touchThread.start();

        apiService = new ApiService(anApplication);
        apiService.downloadConfigs();
        TimerHelper.syncTime(false);
    }

    /**
     * True when this resume may record: the session is allowed, not paused, and started by the
     * app or by auto start. A stream older than the session boundary is closed here.
     */
    public boolean startSessionOnResume() {
        if (!isSessionAllowed() || SdkSettings.getInstance().isPaused()) {
            return false;
        }
        if (!autoStart && !recordState.isStarted()) {
            return false;
        }
        if (sessionBoundary > 0 && Clock.now() - Long.parseLong(StreamRecorder.getCurrentStream()) > sessionBoundary) {
            StreamRecorder.startStream();
        }
        recordState.setStarted(true);
        recordState.resume();
        return true;
    }

    public void startVideoRecording() {
        startVideoRecording(false);
    }

    /**
     * Starts the recorder when RecordState says frames may be recorded, and asks the battery
     * level once. Without a project key nothing records by itself: the app's explicit calls
     * (startSession, resumeRecording) start it.
     */
    private void startVideoRecording(boolean explicit) {
        boolean explicitStandalone = explicit && SdkInitializer.isStandalone();
        if (!isSessionAllowed() || SdkSettings.getInstance().isPaused() || !(explicitStandalone || recordState.shouldRecord())) {
            return;
        }
        if (recordingState.compareAndSet(false, true)) {
            // Started once the resume that asked for it is done, so that the first frame lands in
            // that resume's stream, after its screen.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (recordingState.get()) {
                        recorder.start();
                        recorder.resume();
                    }
                }
            });
            if (batteryTracking) {
                application.registerReceiver(new BatteryReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }
    }

    void stopVideoRecording() {
        if (recordingState.compareAndSet(true, false)) {
            recorder.stop();
        }
    }

    /**
     * Ends a manual session and starts a new stream; without auto start, recording stops too. A
     * manual session started before the first resume is kept by that resume, in its stream.
     */
    public void forceManualStop() {
        if (manualSession && manualBeforeFirstResume) {
            manualBeforeFirstResume = false;
            return;
        }
        if (manualSession) {
            manualSession = false;
            SystemEventsService.onManualSessionStop();
            if (!autoStart) {
                stopVideoRecording();
                recordState.setStarted(false);
            }
        }
        String finished = StreamRecorder.startStream();
        if (finished != null && recordState.isForceUpload()) {
            apiService.uploadSession(finished);
        }
    }

    /**
     * Closes the current stream and schedules the upload of every stream up to it.
     */
    public void flushUploader() {
        SdkSettings settings = SdkSettings.getInstance();
        if (apiService == null || Clock.now() - settings.getLastUploadTime() < uploadInterval) {
            return;
        }
        settings.setLastUploadTime(Clock.now());
        ApiService.setShouldContinue(true);
        apiService.uploadSession(StreamRecorder.startStream());
    }

    /**
     * The app went to the background: the trim event, the recorder stopped unless it may record in
     * low memory, and the upload.
     */
    public void onMemoryTrim(int level) {
        if (memoryTracking) {
            SystemEventsService.onTrimMemory(level);
        }
        if (!recordInLowMemory) {
            stopVideoRecording();
        }
        flushUploader();
    }

    /**
     * A loaded page lets scrolls and touches count again.
     */
    public void onWebViewLoaded(WebView webView) {
        WebViewMasker.paused.set(false);
    }

    /**
     * While a page loads its masks are not known: the next frame is skipped.
     */
    public void onWebViewLoading(WebView webView) {
        WebViewMasker.paused.set(true);
        recorder.setPendingTimestamp(Clock.now());
    }

    public void queueTouch(Stroke stroke, NativeViewInfo viewInfo, GestureType gesture) {
        touchQueue.offer(new RedrawRequest(Clock.now(), stroke, viewInfo, gesture));
    }

    private void logObject(String type, Object object, Object... keyValues) {
        Map<String, String> props = new HashMap<String, String>();
        props.put("object", String.valueOf(object));
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            props.put(String.valueOf(keyValues[i]), String.valueOf(keyValues[i + 1]));
        }
        StreamRecorder.sendEventWithProps(type, props);
    }

    @Override
    public void logObjectActionAt(int count, Object object, long millis) {
        logObject("OBJECT_ACTION", object, "count", count, "at", millis);
    }

    @Override
    public void logObjectAction(int maxCount, Object object) {
        logObject("OBJECT_ACTION", object, "count", maxCount);
    }

    @Override
    public void logObjectTimed(Object object, long millis, boolean enabled) {
        logObject("OBJECT_TIMED", object, "millis", millis, "enabled", enabled);
    }

    @Override
    public void logObjectValue(Object object, int value) {
        logObject("OBJECT_VALUE", object, "value", value);
    }

    @Override
    public void logObjectTime(Object object, long millis) {
        logObject("OBJECT_TIME", object, "millis", millis);
    }

    @Override
    public void logObjectState(Object object, Object state) {
        logObject("OBJECT_STATE", object, "state", state);
    }

    @Override
    public void logObjectStateAt(Object object, Object state, long millis) {
        logObject("OBJECT_STATE", object, "state", state, "at", millis);
    }

    @Override
    public void logObjectMessage(Object object, String message) {
        logObject("OBJECT_MESSAGE", object, "message", message);
    }

    @Override
    public void logObjectEvent(Object object) {
        logObject("OBJECT_EVENT", object);
    }

    @Override
    public void logObjectDuration(Object object, long millis) {
        logObject("OBJECT_DURATION", object, "millis", millis);
    }

    @Override
    public void maskView(View view) {
        if (view != null && !isMasked(view)) {
            views.add(new WeakReference<View>(view));
        }
    }

    private boolean isMasked(View view) {
        for (WeakReference<View> ref : views) {
            if (ref.get() == view) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void maskViews(View... views) {
        for (View view : views) {
            maskView(view);
        }
    }

    @Override
    public void unmaskView(View view) {
        for (Iterator<WeakReference<View>> it = views.iterator(); it.hasNext(); ) {
            View masked = it.next().get();
            if (masked == null || masked == view) {
                it.remove();
            }
        }
    }

    @Override
    public void unmaskViews(View... views) {
        for (View view : views) {
            unmaskView(view);
        }
    }

    /**
     * A View is masked as maskView does; a name is a CSS selector masked in attached WebViews.
     */
    @Override
    public void maskObject(Object objName) {
        if (objName instanceof View) {
            maskView((View) objName);
        } else if (objName != null && !maskedSelectors.contains(objName.toString())) {
            maskedSelectors.add(objName.toString());
            WebViewMasker.setExtraSelectors(maskedSelectors.toArray(new String[0]));
        }
    }

    @Override
    public void unmaskObject(Object objName) {
        if (objName instanceof View) {
            unmaskView((View) objName);
        } else if (objName != null && maskedSelectors.remove(objName.toString())) {
            WebViewMasker.setExtraSelectors(maskedSelectors.toArray(new String[0]));
        }
    }

    /**
     * Without auto start a session records only after startSession; the server is told the SDK
     * runs in manual mode.
     */
    @Override
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        AccountStore.setLastInitInManualMode(!autoStart);
    }

    /**
     * How long remembered WebView masks stay drawn.
     */
    @Override
    public void setBufferSize(long millis) {
        WebViewMasker.viewTimeoutMs = millis;
    }

    @Override
    public void setScreenAlias(Class screen, String alias) {
        screenAliases.put(screen.getSimpleName(), alias);
    }

    @Override
    public void setNestedScreenAlias(Class parentScreen, String parentAlias, Class childScreen, String childAlias) {
        setScreenAlias(parentScreen, parentAlias);
        screenAliases.put(childScreen.getSimpleName(), parentAlias + "/" + childAlias);
    }

    /**
     * With an activity resumed, a session that was not started yet is set going for it as its
     * resume would have (before the manual session begins, so that an idle restart keeps it).
     */
    @Override
    public void startSession() {
        boolean wasStarted = recordState.isStarted();
        recordingRequested.set(false);
        recordState.setStarted(true);
        if (!wasStarted && lifecycleTracker != null) {
            lifecycleTracker.onSessionStarted();
        }
        manualSession = true;
        manualBeforeFirstResume = lifecycleTracker != null && lifecycleTracker.isColdStart();
        SystemEventsService.onManualSessionStart();
        startVideoRecording(true);
    }

    @Override
    public void endSession() {
        if (manualSession) {
            manualSession = false;
            SystemEventsService.onManualSessionStop();
        }
        stopVideoRecording();
        recordState.setStarted(false);
        flushUploader();
    }

    @Override
    public void restartSession() {
        endSession();
        startSession();
    }

    /**
     * A new stream and activity id; the event count and the current screen start over.
     */
    @Override
    public void resetSession() {
        StreamRecorder.startStream();
        ActivityService.refreshActivityId();
        BackgroundEvents.resetEventCount();
        DeviceScreenObserver.reset();
    }

    @Override
    public void pauseRecording() {
        SdkSettings.getInstance().setPaused(true);
        recordState.pause();
        stopVideoRecording();
    }

    /**
     * After stopRecording, this is the manual start of the video.
     */
    @Override
    public void resumeRecording() {
        if (recordingRequested.getAndSet(false)) {
            SystemEventsService.onManualVideoStart();
        }
        SdkSettings.getInstance().setPaused(false);
        recordState.resume();
        startVideoRecording(true);
    }

    /**
     * Stops the video and holds it stopped: in manual video mode a pending stop blocks recording.
     */
    @Override
    public void stopRecording() {
        recordingRequested.set(true);
        SystemEventsService.onManualVideoStop();
        stopVideoRecording();
    }

    @Override
    public boolean isRecording() {
        return recordingState.get();
    }

    @Override
    public String getSessionId() {
        return StreamRecorder.getCurrentStream();
    }

    @Override
    public void setQuality(int quality) {
        VideoQuality[] qualities = VideoQuality.values();
        SdkSettings.getInstance().setVideoQuality(qualities[Math.max(0, Math.min(quality, qualities.length - 1))]);
        AccountStore.setVideoQuality(quality);
    }

    /**
     * The quality whose downscale divisor is nearest to scale.
     */
    @Override
    public void setScreenshotScale(int scale) {
        VideoQuality nearest = VideoQuality.LOW;
        for (VideoQuality quality : VideoQuality.values()) {
            if (Math.abs(quality.getValue() - scale) < Math.abs(nearest.getValue() - scale)) {
                nearest = quality;
            }
        }
        SdkSettings.getInstance().setVideoQuality(nearest);
    }

    /**
     * The least time between two uploads.
     */
    @Override
    public void setUploadInterval(long intervalInMillis) {
        uploadInterval = intervalInMillis;
    }

    @Override
    public void setSessionBoundary(long millis) {
        sessionBoundary = millis;
    }

    @Override
    public void attachSurfaceView(SurfaceView surfaceView) {
        ScreenshotUtils.addUserSurfaceView(surfaceView);
    }

    @Override
    public void ignoreScreen(Class aScreen) {
        DeviceScreenObserver.ignoreScreenClasses(aScreen);
    }

    @Override
    public void ignoreScreens(Class... activities) {
        DeviceScreenObserver.ignoreScreenClasses(activities);
    }

    @Override
    public void setScreenName(String screenName) {
        if (recordState.isStarted()) {
            DeviceScreenObserver.reportManualScreen(screenName);
        } else {
            DeviceScreenObserver.holdScreenName(screenName);
        }
    }

    /**
     * Ignored while a forced id is set.
     */
    @Override
    public void setUserId(String userId) {
        if (!userIdForced) {
            AccountStore.setUserId(userId);
        }
    }

    @Override
    public void setUserIdForce(String userId) {
        userIdForced = true;
        AccountStore.setUserId(userId);
    }

    @Override
    public void clearUserIdForce() {
        userIdForced = false;
        AccountStore.setUserId(null);
    }

    @Override
    public String getUserId() {
        return AccountStore.getUserId();
    }

    @Override
    public void linkThirdParty(ThirdPartyId type, String id) {
        AccountStore.setThirdPartyId(type, id);
    }

    /**
     * In trigger mode the first custom event starts the session.
     */
    @Override
    public void sendCustomEvent(String type, String key, String value) {
        if (recordState.shouldStartTrigger()) {
            startSession();
        }
        StreamRecorder.sendEventWithValue(type, key, value);
    }

    @Override
    public void sendEventWithProps(String eventType, HashMap<String, String> props) {
        StreamRecorder.sendEventWithProps(eventType, props);
    }

    @Override
    public void sendUserEvent(String eventName, String key, String value) {
        Map<String, String> props = new HashMap<String, String>();
        props.put("name", eventName);
        props.put(key, value);
        StreamRecorder.sendEventWithProps("USER_EVENT", props);
    }

    @Override
    public void setUserAttributes(Attribute... attributes) {
        Map<String, String> props = new HashMap<String, String>();
        for (Attribute attribute : attributes) {
            props.put(attribute.getKey(), attribute.getValue());
        }
        StreamRecorder.sendEventWithProps("USER_ATTRIBUTES", props);
    }

    @Override
    public void setTags(String... aTags) {
        StreamRecorder.sendEventWithValue("TAGS", "tags", CommonUtils.join(Arrays.asList(aTags), ","));
    }

    @Override
    public void setNetworkLogging(boolean enabled) {
        logToServer = enabled;
    }

    @Override
    public void setLoggingToFile(boolean loggingToFile) {
        SdkSettings.getInstance().setLogsEnabled(loggingToFile);
    }

    @Override
    public void setFrameRate(int frameRate) {
        SdkSettings.getInstance().setFrameRate(frameRate);
    }

    @Override
    public void setMaxDuration(long bytes) {
        SdkSettings.getInstance().setMaxFileSize(bytes);
    }

    /**
     * When false, each finished stream is sent at once instead of waiting for the background.
     */
    @Override
    public void setSaveDataOnDevice(boolean saveDataOnDevice) {
        recordState.setForceUpload(!saveDataOnDevice);
    }

    @Override
    public void setProjectKey(String projectKey) {
        AccountStore.setApiKey(projectKey);
    }

    @Override
    public void setServerUrl(String serverUrl) {
        SdkInitializer.setServerUrl(serverUrl);
    }

    @Override
    public void setLocationEnabled(boolean locationEnabled) {
        locationTracking = locationEnabled;
    }

    @Override
    public void flush() {
        flushUploader();
    }

    /**
     * Without screenshots the recorder is the no-op one; events are still written and sent.
     */
    @Override
    public void setScreenshotEnabled(boolean screenshotEnabled) {
        SdkSettings.getInstance().setScreenshotsEnabled(screenshotEnabled);
        recordState.setUploadEnabled(!screenshotEnabled);
    }

    @Override
    public void setWifiOnly(boolean wifiOnly) {
        SdkSettings.getInstance().setWifiOnly(wifiOnly);
        AccountStore.setSendingMethod(wifiOnly ? SendingMethod.WIFI_ONLY : SendingMethod.ANY);
    }

    /**
     * Deletes every stored stream and starts a new one.
     */
    @Override
    public void clearData() {
        StreamFileUtils.deleteRecursively(StreamRecorder.getStreamsRoot());
        StreamRecorder.startStream();
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        SdkSettings.getInstance().setDebugMode(debugMode);
        AccountStore.setDebug(debugMode);
    }

    @Override
    public String getSdkVersion() {
        return String.valueOf(SdkInitializer.VERSION_CODE);
    }

    /**
     * The current activity's frame at full size, with the masks; null without an activity.
     */
    @Override
    public Bitmap captureScreenshot() {
        boolean offMainThread = Looper.myLooper() != Looper.getMainLooper();
        Bitmap frame = ScreenshotUtils.captureScreenshot(null, ActivityService.getCurrentActivity(), false, false,
                VideoQuality.HIGH, offMainThread, isMaskingEnabled());
        return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Stores the view's rectangle of the masked frame (captureScreenshot) in the session's stream
     * as a frame of its own, so masked views inside it are hidden as in every frame. A view that
     * is not shown on a window stores nothing.
     */
    @Override
    public void captureViewImage(View view) {
        if (view == null || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap frame = captureScreenshot();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        Rect rect = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        if (frame != null && rect.intersect(0, 0, frame.getWidth(), frame.getHeight())) {
            StreamFileUtils.saveScreenshot(Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height()), null);
        }
    }

    @Override
    public void attachWebView(WebView webView, String... javaScriptKeys) {
        WebViewMasker.attach(webView, javaScriptKeys);
        WebViewMasker.pageLoaded.set(true);
    }

    @Override
    public void setTouchTracking(boolean isTouchTracking) {
        SdkSettings.getInstance().setTouchTracking(isTouchTracking);
    }

    /**
     * Trigger mode: no auto start; the first custom event starts the session, if the server
     * allows it.
     */
    @Override
    public void setManualTriggers() {
        recordState.setTriggerEnabled(true);
        setAutoStart(false);
    }

    @Override
    public void setKeyTracking(boolean isKeyTracking) {
        SdkSettings.getInstance().setKeyboardTracking(isKeyTracking);
    }

    @Override
    public void setBatteryTracking(boolean isBatteryTracking) {
        batteryTracking = isBatteryTracking;
    }

    /**
     * Off means no low-storage event.
     */
    @Override
    public void setStorageTracking(boolean isStorageTracking) {
        SystemEventsService.lowStorageWarned.set(!isStorageTracking);
    }

    @Override
    public void setMemoryTracking(boolean isMemoryTracking) {
        memoryTracking = isMemoryTracking;
    }

    @Override
    public void setNetworkTracking(boolean isNetworkTracking) {
        if (application != null && isNetworkTracking != networkTracking) {
            if (isNetworkTracking) {
                application.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } else {
                application.unregisterReceiver(networkReceiver);
            }
        }
        networkTracking = isNetworkTracking;
    }

    @Override
    public void setRecordInLowMemory(boolean isRecordInLowMemory) {
        recordInLowMemory = isRecordInLowMemory;
    }

    @Override
    public void setMicEnabled(boolean micEnabled) {
        this.micEnabled = micEnabled;
    }

    @Override
    public void setCameraEnabled(boolean cameraEnabled) {
        this.cameraEnabled = cameraEnabled;
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
    }
}
