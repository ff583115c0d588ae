/*
 * Reaches optional third-party libraries only through reflection, so there is no compile-time
 * dependency on them. It reads the Google advertising ID, parses third-party IDs from JSON, and
 * hands a session-console link to Crashlytics or Google Analytics. Each method catches every
 * exception and logs it, visible only in debug mode. It then returns null, an empty map or nothing
 * instead of throwing.
 */
package app.capture;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import pro.userx.server.model.request.ThirdPartyId;

public abstract class AnalyticsHelper {

    private static final String TAG = "AnalyticsHelper";

    /**
     * Returns the ID as a string, or null when the ads library is absent, the lookup fails or the
     * ID itself is null. getAdvertisingIdInfo is invoked with a null receiver because it is
     * static.
     */
    public static String getGoogleAdvertisingId(Context context) {
        String googleId = null;

        try {
            // Calls AdvertisingIdClient.getAdvertisingIdInfo(context) via reflection
            Class advertisingIdManagerClass = ReflectUtil.findClass("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            if (advertisingIdManagerClass != null) {
                Method getAdvertisingInfo = advertisingIdManagerClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
                getAdvertisingInfo.setAccessible(true);
                Object adInfoObject = getAdvertisingInfo.invoke(null, context);

                // If this lookup yields null, the getDeclaredMethod call below throws and the
                // catch returns null.
                Class adInfoClass = ReflectUtil.findClass("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                Method getId = adInfoClass.getDeclaredMethod("getId");
                Object id = getId.invoke(adInfoObject);

                // A null id stays null, not the text "null".
                googleId = id == null ? null : String.valueOf(id);
            }
        } catch (Exception e) {
            UserXLog.logErrorTagged(TAG, "Unable getGoogleAid! Msg: " + e.getMessage());
        }

        return googleId;
    }

    /**
     * Builds a raw map from ThirdPartyId to string and reads a single constant, keyed in the JSON
     * by its enum name(). optString gives "" for a missing key, so an absent or empty value adds
     * no entry: {"<name>":"abc"} gives one entry, {} an empty map. Malformed JSON is logged and
     * also yields an empty map, so the result is never null.
     */
    public static Map parseThirdPartyIds(String json) {
        Map map;

        try {
            map = new HashMap();
            JSONObject obj = new JSONObject(json);
            ThirdPartyId id = ThirdPartyId.APPSFLYER;
            String appsflyerId = obj.optString(id.name());

            if (!TextUtils.isEmpty(appsflyerId)) {
                map.put(id, appsflyerId);
            }
        } catch (Exception e) {
            // This message is passed as logException's tag argument and is written only in debug
            // mode.
            UserXLog.logException("Unable to parseThirdPartyIdsJson! json: " + json, e);
            map = new HashMap();
        }

        return map;
    }

    public static void initCrashlytics() {
        try {
            // The link is the server URL + "console/crash/details?externalId=" + device ID + "&t="
            // + Clock.timestamp(). It is stored under a fixed custom key through the static
            // setString.
            String videoExternalUrl = pro.userx.SdkInitializer.getServerUrl()
                    + "console/crash/details?externalId="
                    + SessionManager.getDeviceId()
                    + "&t=" + Clock.timestamp();
            Class crashlyticsCommonClass = Class.forName("com.crashlytics.android.Crashlytics");
            Method setStringMethod = crashlyticsCommonClass.getDeclaredMethod("setString", String.class, String.class);
            setStringMethod.invoke(null, "UserXUrl", videoExternalUrl);
            UserXLog.logDebugTagged(TAG, "initCrashlytics success");
        } catch (Exception e) {
            UserXLog.logErrorTagged(TAG, "initCrashlytics error, msg: " + e.getMessage());
        }
    }

    /**
     * Sends one event, with category and action fixed at construction, whose custom dimension
     * customDimensionId holds a link to this device's video sessions. tracker must be a Tracker,
     * or send's invoke throws and the error is only logged. getMethod is used on the builder
     * because it also finds public methods inherited from a superclass.
     */
    public static void initGoogleAnalytics(Object tracker, int customDimensionId) {
        try {
            AccountStore.getInstance(SessionManager.getApplication());
            String videoExternalUrl = pro.userx.SdkInitializer.getServerUrl()
                    + "console/videosessions/byDevice?externalId="
                    + AccountStore.getExternalId();

            Class eventBuilderClass = Class.forName("com.google.android.gms.analytics.HitBuilders$EventBuilder");
            Constructor eventBuilderConstructor = eventBuilderClass.getConstructor(String.class, String.class);

            Object eventBuilder = eventBuilderConstructor.newInstance("UserX", "Init");

            Method customDimensionMethod = eventBuilderClass.getMethod("setCustomDimension", int.class, String.class);

            Object eventBuilderObj = customDimensionMethod.invoke(eventBuilder, customDimensionId, videoExternalUrl);

            Method buildMethod = eventBuilderClass.getMethod("build");

            Object event = buildMethod.invoke(eventBuilderObj);

            Class trackerClass = Class.forName("com.google.android.gms.analytics.Tracker");

            Method sendMethod = trackerClass.getDeclaredMethod("send", Map.class);
            sendMethod.invoke(tracker, event);
            UserXLog.logDebugTagged(TAG, "initGoogleAnalytics success");
        } catch (Exception e) {
            UserXLog.logErrorTagged(TAG, "initGoogleAnalytics error, msg: " + e.getMessage());
        }
    }
}
