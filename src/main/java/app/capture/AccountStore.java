/*
 * Persists recording settings and identifiers in the app-private SharedPreferences file "userx"
 * through one lazily created instance, whose prefs every static getter and setter reads.
 * getInstance must run with a non-null context first. Before that, isDebug returns false and
 * getThirdPartyIds returns an empty map, while the other methods throw NullPointerException. Each
 * setter writes with apply(), which updates the in-memory values at once and saves to disk in the
 * background. Getters fall back to a default when a key is absent.
 */
package app.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import pro.userx.SdkInitializer;
import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.response.SendingMethod;

public class AccountStore {
    private static AccountStore instance;
    private SharedPreferences prefs;


    private AccountStore(Context context) {
        this.prefs = context.getSharedPreferences("userx", Context.MODE_PRIVATE );
    }

    /**
     * Later calls return the existing instance whatever context they pass; a null context before
     * creation returns null and creates nothing.
     */
    public static AccountStore getInstance( Context context ) {
        if ( null == instance && null != context ) {
            instance = new AccountStore( context );
        }
        return instance;
    }

    public static void setMaxSpaceSize( long value ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putLong( "MAX_SPACE_SIZE", value );
        editor.apply();
    }

    public static boolean isAllowRecordSession() {
        // Defaults to true, so recording counts as allowed until false is stored;
        // isTriggerModeAllowed uses the same default.
        return instance.prefs.getBoolean( "ALLOW_RECORD_SESSION", true );
    }

    public static void setAllowRecordSession( boolean value ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean( "ALLOW_RECORD_SESSION", value );
        editor.apply();
    }

    public static boolean isTriggerModeAllowed() {
        return instance.prefs.getBoolean( "TRIGGER_MODE_ALLOWED", true );
    }

    public static void setTriggerModeAllowed( boolean value ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean( "TRIGGER_MODE_ALLOWED", value );
        editor.apply();
    }

    public static boolean isAllowSaveVideo() {
        // With no stored value, SdkInitializer.defaultAllowSaveVideo() is called on each read to
        // supply the default.
        return instance.prefs.getBoolean( "ALLOW_SAVE_VIDEO", SdkInitializer.defaultAllowSaveVideo() );
    }

    public static void setAllowSaveVideo( boolean value ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean( "ALLOW_SAVE_VIDEO", value );
        editor.apply();
    }

    public static void setVideoQuality(int value) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putInt("VIDEO_QUALITY", value);
        editor.apply();
    }

    public static String getApiKey() {
        // Gives the empty string, not null, when no key has been saved; getUserId and
        // getDeviceIdV2 give null instead.
        return instance.prefs.getString( "API_KEY", "" );
    }

    public static void setApiKey( String value ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putString("API_KEY", value);
        editor.apply();
    }

    public static void setLastInitInManualMode(boolean value) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean( "LAST_INIT_IN_MANUAL_MODE", value );
        editor.apply();
    }

    public static boolean isLastInitInManualMode() {
        return instance.prefs.getBoolean( "LAST_INIT_IN_MANUAL_MODE", false );
    }

    public static long getLastConfigsRequestStamp() {
        // 0 means no stamp has been stored yet; the inactivity getters below use the same 0
        // default.
        return instance.prefs.getLong( "LAST_CONFIGS_REQUEST_STAMP", 0 );
    }

    public static void setLastConfigsRequestStamp( long stamp ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putLong( "LAST_CONFIGS_REQUEST_STAMP", stamp );
        editor.apply();
    }

    public static void setAccountInactiveTime( long time ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putLong("ACCOUNT_INACTIVE_TIME", time);
        editor.apply();
    }

    public static void setAccountInactiveStartTime( long time ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putLong("ACCOUNT_INACTIVE_START_TIME", time);
        editor.apply();
    }

    public static long getAccountInactiveTime() {
        return instance.prefs.getLong( "ACCOUNT_INACTIVE_TIME", 0 );
    }

    public static long getAccountInactiveStartTime() {
        return instance.prefs.getLong( "ACCOUNT_INACTIVE_START_TIME", 0 );
    }

    public static SendingMethod getSendingMethod() {
        // The enum is stored by constant name. A missing key gives ANY, and text that names no
        // SendingMethod constant makes valueOf throw IllegalArgumentException.
        return SendingMethod.valueOf( instance.prefs.getString( "SENDING_METHOD", SendingMethod.ANY.name() ) );
    }

    public static void setSendingMethod( SendingMethod method ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        // A null method throws NullPointerException at name() before anything is written.
        editor.putString( "SENDING_METHOD", method.name() );
        editor.apply();
    }

    public static String getUserId() {
        return instance.prefs.getString( "USER_ID", null );
    }

    public static void setGaEnabled( boolean enabled ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean( "GA_ENABLED", enabled );
        editor.apply();
    }

    public static void setCrashlyticsEnabled( boolean enabled ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean( "CRASHLYTICS_ENABLED", enabled );
        editor.apply();
    }

    public static void setUserId( String userId ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putString( "USER_ID", userId );
        editor.apply();
    }

    public static void setDebug( boolean debug ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean( "DEBUG", debug );
        editor.apply();
    }

    public static boolean isDebug() {
        // Null-checks instance and prefs first, so it can run before getInstance and then reports
        // false.
        return instance != null && instance.prefs != null && instance.prefs.getBoolean( "DEBUG", false );
    }

    /**
     * The JSON string is parsed by AnalyticsHelper.parseThirdPartyIds. A missing key, a parse
     * failure or any other exception in the try, including an absent instance, gives a new empty
     * HashMap.
     */
    public static Map getThirdPartyIds() {
        try {
            String json = instance.prefs.getString( "THIRD_PARTY_IDS", null );
            if ( null == json ) {
                return new HashMap();
            }
            return AnalyticsHelper.parseThirdPartyIds( json );
        } catch ( Exception ignore ) {

        }
        return new HashMap();
    }

    /**
     * Replaces the stored map as a whole: each key is cast to ThirdPartyId and put under its enum
     * name. A key of any other type throws ClassCastException before apply runs, and JSONObject
     * turns the renamed map into one string.
     */
    public static void setThirdPartyIds( Map ids ) {
        SharedPreferences.Editor editor = instance.prefs.edit();

        Map idsByName = new HashMap();
        for ( Object entry : ids.keySet() ) {
            ThirdPartyId id = (ThirdPartyId) entry;
            idsByName.put( id.name(), ids.get( id ) );
        }

        editor.putString( "THIRD_PARTY_IDS", new JSONObject( idsByName ).toString() );
        editor.apply();
    }

    /**
     * Read-modify-write over the whole map: an equal key is replaced and all entries are
     * rewritten. The write casts every loaded key to ThirdPartyId, so this relies on
     * getThirdPartyIds returning ThirdPartyId keys.
     */
    public static void setThirdPartyId( ThirdPartyId systemName, String id ) {
        Map ids = getThirdPartyIds();
        ids.put( systemName, id );
        setThirdPartyIds( ids );
    }

    public static String getDeviceIdV2() {
        return instance.prefs.getString( "DEVICE_ID_V2", null );
    }

    public static void setDeviceIdV2( String deviceIdV2 ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putString( "DEVICE_ID_V2", deviceIdV2 );
        editor.apply();
    }

    public static String getExternalId() {
        // The id is created lazily: a missing or empty value is replaced by
        // SdkInitializer.generateExternalId() and stored, so later calls return the same id.
        String s = instance.prefs.getString( "EXTERNAL_ID", "" );
        if ( TextUtils.isEmpty( s ) ) {
            s = SdkInitializer.generateExternalId();
            setExternalId( s );
        }
        return s;
    }

    /**
     * Private: the stored external id is written only when getExternalId generates one.
     */
    private static void setExternalId( String externalId ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putString( "EXTERNAL_ID", externalId );
        editor.apply();
    }

    public static void setNeedToUploadAppIcon( boolean yes ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean( "NEED_TO_UPLOAD_APP_ICON", yes );
        editor.apply();
    }

    public static boolean isNeedToUploadAppIcon() {
        // Defaults to false, so no icon upload is flagged until true is stored.
        return  instance.prefs.getBoolean( "NEED_TO_UPLOAD_APP_ICON", false );
    }


    public static boolean isManualVideoRecordEnabled(){
        // A forced setting from SdkInitializer overrides the stored flag; otherwise the stored
        // value is used, defaulting to SdkInitializer.defaultManualVideoRecordEnabled().
        if ( SdkInitializer.isManualVideoRecordForced() ) {
            return true;
        }
        return instance.prefs.getBoolean( "MANUAL_VIDEO_RECORD_ENABLED", SdkInitializer.defaultManualVideoRecordEnabled() );
    }


    public static void setManualVideoRecordEnabled( boolean enabled ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean( "MANUAL_VIDEO_RECORD_ENABLED", enabled );
        editor.apply();
    }


    public static int getFps() {
        // A missing key gives 3, and a stored value of zero or less is also turned into 3, so a
        // saved -1 reads back as 3; setFps stores any int unchanged.
        int fps = instance.prefs.getInt( "FPS", 3 );
        return fps > 0 ? fps : 3;
    }


    public static void setFps( int fps) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putInt( "FPS", fps );
        editor.apply();
    }

    public static void setVersionCode( long versionCode ) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putLong( "VERSION_CODE", versionCode );
        editor.apply();
    }

    public static long getVersionCode() {
        return instance.prefs.getLong( "VERSION_CODE", 0 );
    }

    public static void setScreensCompareDisabled(boolean isDisabled) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean( "SCREENS_COMPARE_DISABLED", isDisabled );
        editor.apply();
    }

    /**
     * Turns on session recording and video saving through their setters; trigger mode, manual
     * video recording and the other flags keep their stored values.
     */
    public static void enableRecordingDefaults() {
        setAllowRecordSession( true );
        setAllowSaveVideo( true );
    }
}
