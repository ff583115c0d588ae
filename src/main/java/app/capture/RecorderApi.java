/*
 * Declares the calls a host app makes on the recorder as one interface. These cover setup with an
 * Application and project key; session start, end, reset, pause and resume; masking and unmasking
 * of views and objects; screen naming and ignoring; event, user and object logging; and capture
 * and tracking settings. The interface holds no state or code of its own, so each call's effect
 * comes only from the class that implements it.
 */
package app.capture;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;

import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.userattributes.Attribute;

public interface RecorderApi {

    void logObjectActionAt(int count, Object object, long millis);

    /**
     * Varargs form that takes any number of views, including none, as one array; maskView is the
     * single-view form.
     */
    void maskViews(View... views);

    void setAutoStart(boolean autoStart);

    void logObjectTimed(Object object, long millis, boolean enabled);

    /**
     * Takes the Application, not an Activity, together with the project key string and a
     * logToServer flag.
     */
    void initSdk(Application anApplication,
                 String aProjectKey,
                 boolean logToServer);

    void setBufferSize(long millis);

    void logObjectValue(Object object, int value);

    void setScreenAlias(Class screen, String alias);

    void startSession();

    void setQuality(int quality);

    void logObjectAction(int maxCount, Object object);

    void setUploadInterval(long intervalInMillis);

    void attachSurfaceView(SurfaceView surfaceView);

    void maskView(View view);

    void ignoreScreen(Class aScreen);

    void maskObject(Object objName);

    void logObjectTime(Object object, long millis);

    void logObjectState(Object object, Object state);

    void logObjectMessage(Object object, String message);

    void setUserId(String userId);

    void sendCustomEvent(String type, String key, String value);

    void sendEventWithProps(String eventType, HashMap<String, String> props);

    void setNetworkLogging(boolean enabled);

    /**
     * Varargs of Attribute, so several attributes can be passed in one call.
     */
    void setUserAttributes(Attribute... attributes);

    void endSession();

    void setFrameRate(int frameRate);

    void setSessionBoundary(long millis);

    /**
     * Gives an alias to a parent screen class and a child screen class in one call, as pairs of
     * class and alias string.
     */
    void setNestedScreenAlias(Class parentScreen, String parentAlias, Class childScreen, String childAlias);

    void unmaskObject(Object objName);

    /**
     * Paired with clearUserIdForce, while setUserId is the non-forced form.
     */
    void setUserIdForce(String userId);

    void sendUserEvent(String eventName, String key, String value);

    void setSaveDataOnDevice(boolean saveDataOnDevice);

    /**
     * One of the few members that return a value; the others are getUserId, getSdkVersion,
     * captureScreenshot and isRecording.
     */
    String getSessionId();

    void setScreenshotScale(int scale);

    void setMaxDuration(long bytes);

    void logObjectEvent(Object object);

    void setScreenName(String screenName);

    void setMicEnabled(boolean micEnabled);

    void restartSession();

    void setProjectKey(String projectKey);

    void setCameraEnabled(boolean cameraEnabled);

    void resetSession();

    void setServerUrl(String serverUrl);

    void setLocationEnabled(boolean locationEnabled);

    void flush();

    void setScreenshotEnabled(boolean screenshotEnabled);

    String getUserId();

    void setWifiOnly(boolean wifiOnly);

    void clearData();

    void setDebugMode(boolean debugMode);

    String getSdkVersion();

    /**
     * Varargs of screen classes; ignoreScreen takes one class.
     */
    void ignoreScreens(Class... activities);

    /**
     * Returns an android Bitmap to the caller instead of taking one.
     */
    Bitmap captureScreenshot();

    void unmaskView(View view);

    void pauseRecording();

    void setLoggingToFile(boolean loggingToFile);

    void resumeRecording();

    void linkThirdParty(ThirdPartyId type, String id);

    /**
     * Takes the WebView plus zero or more key strings.
     */
    void attachWebView(WebView webView, String... javaScriptKeys);

    boolean isRecording();

    void stopRecording();

    void logObjectStateAt(Object object, Object state, long millis);

    void clearUserIdForce();

    void setTouchTracking(boolean isTouchTracking);

    /**
     * Takes no arguments, unlike the boolean setters around it.
     */
    void setManualTriggers();

    void setKeyTracking(boolean isKeyTracking);

    void captureViewImage(View view);

    void setTags(String... aTags);

    void setBatteryTracking(boolean isBatteryTracking);

    void setStorageTracking(boolean isStorageTracking);

    void setMemoryTracking(boolean isMemoryTracking);

    void unmaskViews(View... views);

    void logObjectDuration(Object object, long millis);

    void setNetworkTracking(boolean isNetworkTracking);

    void setAudioEnabled(boolean enabled);

    void setRecordInLowMemory(boolean isRecordInLowMemory);
}
