/*
 * Schedules network work as JobScheduler jobs run by ApiJobService, passing each request's
 * parameters as string extras. The public entry points build a parameter map (an ACTION name plus
 * any request data), then runApiJob schedules it under a fixed job id per kind: configs, icon and
 * session upload each have their own, and cancelJobs cancels those three. Session uploads are
 * gated by the account's sending method, Wi-Fi state and the static shouldContinue flag shared by
 * all instances, and are delayed by at least 5 seconds.
 */
package app.capture;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.server.job.ApiJobService;
import pro.userx.server.model.request.ClientConfigsRequest;
import pro.userx.server.model.response.SendingMethod;

public class ApiService {

    /**
     * Shared by every instance; when false, startSessionUpload returns before scheduling anything.
     */
    private static final AtomicBoolean shouldContinue = new AtomicBoolean(true);

    private final Context context;

    public ApiService(Context context) {
        this.context = context;
    }

    /**
     * Every job requires some network and gets params copied key by key into a PersistableBundle;
     * a null map gives empty extras. Scheduling under an id that is already pending replaces that
     * job, so repeated calls of one kind leave one pending job.
     */
    private void scheduleJob(Map<String, String> params, boolean delayed, int jobId) {

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName serviceName = new ComponentName(context, ApiJobService.class);

        PersistableBundle extras = new PersistableBundle();

        if (params != null) {
            for (String key : params.keySet()) {
                extras.putString(key, params.get(key));
            }
        }

        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras);

        if (delayed) {
            long minLatency = 5 * 1000; // 5 seconds
            builder.setMinimumLatency(minLatency);
        }

        jobScheduler.schedule(builder.build());
    }

    public void cancelJobs() {
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The same ids that downloadConfigs, uploadIcon and startSessionUpload schedule under.
        jobScheduler.cancel(2147483147);
        jobScheduler.cancel(2147483146);
        jobScheduler.cancel(2147483145);
    }

    public void uploadSession(String initiatedFolderName) {
        startSessionUpload(initiatedFolderName, false);
    }

    public void uploadVideoOnly(boolean onlyVideo) {
        startSessionUpload(null, onlyVideo);
    }

    public void downloadConfigs() {

        // Only the context is checked here; unlike uploads, configs are requested regardless of
        // network preference or shouldContinue.
        if (context == null) {
            ScreenEventSender.addLogEvent("DownloadConfigs: empty context");
            UserXLog.logDebugTagged("ApiService", "requested DownloadConfigs with empty context! Exit.");
            return;
        }
        ScreenEventSender.addLogEvent("DownloadConfigs: start");

        UserXLog.logDebugTagged("ApiService", "Initiated configs download");

        try {
            // Building the request JSON can fail; the catch logs it and no job is scheduled.
            final Map<String, String> params = buildConfigParams();

            runApiJob(params, false, 2147483147);
        } catch (Exception e) {
            UserXLog.logException("ApiService", e);
        }
    }

    public void uploadIcon() {

        final Map<String, String> params = buildIconParams();

        runApiJob(params, false, 2147483146);
    }

    private Map<String, String> buildUploadParams(String initiatedFolderName, boolean onlyVideo) {

        Map<String, String> params = new HashMap<String, String>();

        params.put("ACTION", NetworkTaskType.UPLOAD_SESSION.name());
        params.put("INITIATED_FOLDER_NAME", initiatedFolderName);
        params.put("ONLY_VIDEO", String.valueOf(onlyVideo));

        return params;
    }

    private Map<String, String> buildConfigParams() {

        ClientConfigsRequest appConfigsRequest = new ClientConfigsRequest(context);
        String jsonRequest = ApiJsonMapper.clientConfigsRequestToJson(appConfigsRequest);

        Map<String, String> params = new HashMap<String, String>();

        params.put("ACTION", NetworkTaskType.REQUEST_CONFIGS.name());
        params.put("REQUEST", jsonRequest);

        return params;
    }

    private Map<String, String> buildIconParams() {

        Map<String, String> params = new HashMap<String, String>();

        params.put("ACTION", NetworkTaskType.UPLOAD_ICON.name());

        return params;
    }

    /**
     * Scheduling errors are logged and swallowed, so callers never see them.
     */
    private void runApiJob(Map<String, String> params, boolean delayed, int jobId) {
        try {
            scheduleJob(params, delayed, jobId);

            UserXLog.logInfo("callApiJob success");
        } catch (Exception e) {
            UserXLog.logErrorForcedDetailed("Unable to call api!", e.getMessage(), e);
        }
    }

    private void startSessionUpload(String initiatedFolderName, boolean onlyVideo) {
        UserXLog.logDebugTagged("ApiService", "Initiated session upload");

        // Proceeds only when the sending method allows any network or Wi-Fi is connected, and
        // shouldContinue is true; otherwise the request is dropped, not queued.
        if (!(AccountStore.getSendingMethod() == SendingMethod.ANY || DisplayUtils.isWifiConnected(context)) || !shouldContinue.get()) {
            return;
        }

        try {
            Map<String, String> params = buildUploadParams(initiatedFolderName, onlyVideo);
            runApiJob(params, true, 2147483145);

        } catch (Exception e) {
            UserXLog.logException("ApiService", e);
        }
    }

    public static void setShouldContinue(boolean value) {
        shouldContinue.set(value);

        UserXLog.logDebugTagged("ApiService", "setShouldContinue: " + value);
    }

    /**
     * Returns the live flag, so setting it directly skips the log in setShouldContinue.
     */
    public static AtomicBoolean getShouldContinue() {
        return shouldContinue;
    }
}
