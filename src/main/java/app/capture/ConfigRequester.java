/*
 * Posts the caller's JSON to the config endpoint with the project key and SDK version as headers.
 * The answer must pass both the HTTP check and the status check in the body. apply then copies
 * every setting into AccountStore and, once they are all written, reacts to them: it stops
 * recording that is no longer allowed, uploads the icon, and starts Crashlytics. Any failure is
 * logged and nothing propagates to the caller.
 */
package app.capture;

import android.content.Context;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pro.userx.SdkInitializer;
import pro.userx.server.model.response.ClientConfigApiResponse;
import pro.userx.server.model.response.ClientConfigsResponse;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.server.model.response.Status;

/**
 * Asks the server for this app's settings and stores them in AccountStore. An answer that is not
 * OK leaves the stored settings as they were.
 */
public class ConfigRequester extends BaseTask {

    public ConfigRequester(Context context) {
        super(context);
    }

    public void requestConfigs(String requestJson) {
        try {
            // The endpoint is appended to the server URL as is, so that URL must end in "/".
            HttpURLConnection con = (HttpURLConnection) new URL(SdkInitializer.getServerUrl() + "api/getClientConfigs").openConnection();
            applySslFactory(con, consoleSslContext);
            con.setRequestMethod("POST");
            // Allows up to 30 s to connect and up to 30 s for each read.
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Api-Key", AccountStore.getApiKey());
            con.setRequestProperty("Sdk-Version", String.valueOf(SdkInitializer.VERSION_CODE));
            con.setDoOutput(true);
            OutputStream out = con.getOutputStream();
            out.write(requestJson.getBytes("UTF-8"));
            out.close();

            // A non-200 answer is logged and its body is never read.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                UserXLog.logError("Configs request error " + con.getResponseCode());
                return;
            }
            JSONObject json = ApiJsonMapper.readJson(con.getInputStream());
            ClientConfigApiResponse response = ApiJsonMapper.parseClientConfigResponse(json);
            if (response.getStatus() != Status.OK || response.getData() == null) {
                UserXLog.logWarningTagged("ConfigRequester", "Configs status != OK, response: " + json);
                return;
            }
            apply(response.getData());
        } catch (Exception e) {
            UserXLog.logErrorDetailed("ConfigRequester", "Unable to request configs!", e);
        }
    }

    private void apply(ClientConfigsResponse config) {
        AccountStore.setAllowSaveVideo(config.isAllowSaveVideo());
        // The app's own Wi-Fi-only setting wins over the server's sending method.
        AccountStore.setSendingMethod(SdkSettings.getInstance().isWifiOnly() ? SendingMethod.WIFI_ONLY : config.getSendingMethod());
        AccountStore.setFps(config.getFps());
        AccountStore.setCrashlyticsEnabled(config.isCrashlyticsEnabled());
        AccountStore.setGaEnabled(config.isGoogleAnalyticsEnabled());
        AccountStore.setNeedToUploadAppIcon(config.isNeedToUploadAppIcon());
        AccountStore.setAllowRecordSession(config.isAllowRecordSession());
        AccountStore.setManualVideoRecordEnabled(config.isManualVideoRecordEnabled());
        AccountStore.setDebug(config.isDebug());
        AccountStore.setScreensCompareDisabled(config.isScreensCompareDisabled());
        // When blocked, the block starts now and lasts the server's duration; isSessionAllowed
        // refuses until that time has passed. For example, with a duration of 60000 set at time t,
        // sessions are allowed again from t + 60000. When not blocked, both values are 0, which
        // isSessionAllowed reads as no block.
        AccountStore.setAccountInactiveStartTime(config.isBlocked() ? Clock.now() : 0);
        AccountStore.setAccountInactiveTime(config.isBlocked() ? config.getBlockingDuration() : 0);
        AccountStore.setTriggerModeAllowed(config.isAllowTriggerMode());
        AccountStore.setLastConfigsRequestStamp(Clock.now());

        // Runs after the AccountStore writes, so isSessionAllowed sees the new permission and
        // block.
        if (!SessionManager.isSessionAllowed()) {
            SessionManager.getInstance().stopVideoRecording();
        }
        if (config.isNeedToUploadAppIcon()) {
            new ApiService(context).uploadIcon();
        }
        if (config.isCrashlyticsEnabled()) {
            AnalyticsHelper.initCrashlytics();
        }
    }
}
