/*
 * Gathers, in its constructor, the device and app description every server request carries: the
 * API key and user id from AccountStore, the package from SdkInitializer, build and OS fields from
 * Build, the screen size in pixels and dp, a tablet flag, a root guess, device ids and the
 * advertising id. Subclasses call super and then add their own payload. A request built before a
 * setting changes keeps the old value.
 */
package pro.userx.server.model.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;

import app.capture.AccountStore;
import app.capture.AnalyticsHelper;
import app.capture.CommonUtils;
import app.capture.DisplayUtils;
import pro.userx.SdkInitializer;

/**
 * The device and app description that every request to the server carries. All values are read
 * once, when the request is built.
 */
public class BaseApiRequest {

    private final String apiKey;
    private final String appPackage;
    /**
     * A fixed protocol number, sent apart from sdkVersionCode, which follows the SDK build.
     */
    private final int apiVersion = 2;
    private final boolean root;
    private final String deviceId;
    private final String deviceManufacturer = Build.MANUFACTURER;
    private final String deviceModel = Build.MODEL;
    /**
     * It is not final because it is assigned inside the try below, and it stays null when the
     * package lookup throws.
     */
    private String appVersion;
    private final String androidSecurityPath = Build.VERSION.SECURITY_PATCH;
    private final String osVersion = Build.VERSION.RELEASE;
    private final String osName = "ANDROID";
    private final int screenWidth;
    private final int screenHeight;
    private final boolean tablet;
    private final int screenWidthDp;
    private final int screenHeightDp;
    private final int sdkVersionCode = SdkInitializer.VERSION_CODE;
    private final String gaid;
    private final String userId;
    private final boolean manualMode;
    private final String deviceIdV2;

    public BaseApiRequest(Context context) {
        // Both calls come before the reads below, which use the static getters of these two
        // classes. SdkInitializer.init sets the app package only on its first call with a context
        // and returns at once on later calls.
        AccountStore.getInstance(context);
        SdkInitializer.init(context);
        apiKey = AccountStore.getApiKey();
        appPackage = SdkInitializer.getAppPackage();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (Exception ignored) {
        }
        // Root is guessed only from an su binary at either of two system paths; no command is run.
        root = new File("/system/xbin/su").exists() || new File("/system/bin/su").exists();
        deviceId = CommonUtils.getDeviceId(context);
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(context);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // A dp value is pixels divided by density, cut toward zero by the cast: 1080 px at density
        // 2.75 gives 392.72, which is sent as 392.
        screenWidthDp = (int) (metrics.widthPixels / metrics.density);
        screenHeightDp = (int) (metrics.heightPixels / metrics.density);
        // The tablet flag is true when the screen size bucket is large or xlarge, because xlarge's
        // value is above large's; small and normal screens give false.
        tablet = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // The id is read once per request, so when the advertising service goes away, only
        // requests built after that lose it.
        gaid = AnalyticsHelper.getGoogleAdvertisingId(context);
        userId = AccountStore.getUserId();
        manualMode = AccountStore.isLastInitInManualMode();
        deviceIdV2 = CommonUtils.getDeviceIdV2();
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public boolean isRoot() {
        return root;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAndroidSecurityPath() {
        return androidSecurityPath;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getOsName() {
        return osName;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public boolean isTablet() {
        return tablet;
    }

    public int getScreenWidthDp() {
        return screenWidthDp;
    }

    public int getScreenHeightDp() {
        return screenHeightDp;
    }

    public int getSdkVersionCode() {
        return sdkVersionCode;
    }

    public String getGaid() {
        return gaid;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isManualMode() {
        return manualMode;
    }

    public String getDeviceIdV2() {
        return deviceIdV2;
    }
}
