package pro.userx;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

import app.capture.AccountStore;

/**
 * Process-wide SDK configuration: the app's package and data folder, the screen density, and the
 * two server settings. The server URL and the time host default to this machine and are changed
 * with setServerUrl and setTimeServerHost.
 */
public abstract class SdkInitializer {

    public static final int VERSION_CODE = 258;

    private static String appPackage;
    private static String dataDir;
    private static float screenDensity = 1f;
    private static String serverUrl = "http://localhost:8080/";
    private static String timeServerHost = "localhost:123";

    /**
     * Only the first call with a context reads it; later calls return at once.
     */
    public static void init(Context context) {
        if (dataDir != null || context == null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appPackage = app.getPackageName();
        screenDensity = app.getResources().getDisplayMetrics().density;
        dataDir = new File(app.getFilesDir(), "userx").getAbsolutePath();
    }

    /**
     * A trailing "/" is added when missing, so paths can be appended directly.
     */
    public static void setServerUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            serverUrl = url.endsWith("/") ? url : url + "/";
        }
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static String getBaseUrl() {
        return serverUrl;
    }

    /**
     * host or host:port of the SNTP server.
     */
    public static void setTimeServerHost(String host) {
        timeServerHost = host;
    }

    public static String getTimeServerHost() {
        return timeServerHost;
    }

    public static String getAppPackage() {
        return appPackage;
    }

    public static String getDataDir() {
        return dataDir;
    }

    public static String generateExternalId() {
        return UUID.randomUUID().toString();
    }

    public static float getScreenDensity() {
        return screenDensity;
    }

    /**
     * Without a project key there is no server to follow: only an explicit recording records.
     */
    public static boolean isStandalone() {
        return TextUtils.isEmpty(AccountStore.getApiKey());
    }

    public static boolean defaultAllowSaveVideo() {
        return true;
    }

    /**
     * An SDK set to start manually (setAutoStart(false)) records video only on request.
     */
    public static boolean isManualVideoRecordForced() {
        return AccountStore.isLastInitInManualMode();
    }

    public static boolean defaultManualVideoRecordEnabled() {
        return false;
    }
}
