/*
 * Uploads recorded streams to the server and then deletes them from disk. uploadUntil prunes
 * streams over seven days old, picks the rest oldest first up to a given stream, and retries
 * uploadStreams up to five times while ApiService's shared continue flag stays set. uploadStreams
 * gets an UploadPlan from StreamFileUtils. It posts all meta files in one request, then each image
 * group in its own request through postData. It deletes stream folders when the outcome is 0 or 2.
 */
package app.capture;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import pro.userx.SdkInitializer;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.Status;
import pro.userx.server.model.response.UploadMetaApiResponse;

public class UploadSessionTask extends BaseTask {
    public UploadSessionTask(Context aContext) {
        super(aContext);
    }

    // returns -1 on failure, 0 on success, 2 when the server refuses further video uploads
    private int postData(final String streamName,
                         final String url,
                         List<String> filePaths,
                         final boolean spaceAvailable) {
        // Stays -1 unless the server answers 200 and the parsed status is OK.
        int resultCode = -1;

        String errorLog = "Unable to upload data!";
        try {
            URL urlPointer = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlPointer.openConnection();
            applySslFactory(connection, cloudSslContext);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);

            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Api-Key", AccountStore.getApiKey());
            connection.setRequestProperty("StreamName", streamName);
            connection.setRequestProperty("AppPackage", SdkInitializer.getAppPackage());
            connection.setRequestProperty("OSName", "ANDROID");
            connection.setRequestProperty("DeviceId", CommonUtils.getDeviceId(context));
            connection.setRequestProperty("DeviceIdV2", CommonUtils.getDeviceIdV2());
            connection.setRequestProperty("Sdk-Version", String.valueOf(SdkInitializer.VERSION_CODE));

            connection.setDoOutput(true);
            connection.setRequestProperty("Connection", "Close");
            connection.setDoInput(true);
            connection.connect();

            OutputStream os = connection.getOutputStream();
            // The files are written back to back into one request body, in list order.
            for (String path : filePaths) {
                StreamFileUtils.writeFileTo(path, os);
            }
            os.flush();
            os.close();
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject json = ApiJsonMapper.readJson(connection.getInputStream());
                BaseApiResponse baseResponse = ApiJsonMapper.parseUploadMetaResponse(json);

                if (baseResponse.getStatus() != Status.OK) {
                    UserXLog.logWarningTagged("UploadSessionTask", "Upload status != OK, response: " + json.toString());
                } else {
                    int uploadResult;
                    // Code 2 needs spaceAvailable true and response data saying video upload is
                    // not allowed; a false flag or missing data gives 0.
                    if (!spaceAvailable || baseResponse.getData() == null ||
                            ((UploadMetaApiResponse) baseResponse.getData()).isCanUploadVideo()) {
                        uploadResult = 0;
                    } else {
                        uploadResult = 2;
                    }
                    // Sent files are deleted only after an OK status, so a failed request leaves
                    // them for the next attempt.
                    for (String childName : filePaths) {
                        StreamFileUtils.deleteRecursively(childName);
                    }
                    resultCode = uploadResult;
                }
            } else {
                UserXLog.logError("Upload error " + responseCode);
            }
        } catch (SSLException sslErr) {
            errorLog = "SSLException!";
            UserXLog.logErrorDetailed("UploadSessionTask", errorLog, sslErr);
        } catch (Exception anErr) {
            UserXLog.logErrorDetailed("UploadSessionTask", errorLog, anErr);
        }
        return resultCode;
    }

    /**
     * Returns -1 if no plan was built or a request failed, 0 on full success and 2 on video
     * refusal.
     */
    private int uploadStreams(List<TimedTag> streamsToUpload, boolean videoOnly) {
        UploadPlan plan = StreamFileUtils.buildUploadGroups(streamsToUpload);

        if (plan == null) {
            return -1;
        }
        // Comma-joined names of all planned streams, sent as the StreamName header on every
        // request in this call.
        String streamsID = CommonUtils.join(plan.getStreamNames(), ",");
        UserXLog.logDebugTagged("UploadSessionTask", "data to upload: " + plan.getStreamNames() +
                " streams with images, meta bytes: " + plan.getMetaBytes() + ", images bytes: " + plan.getImageBytes());

        int statusCode;
        List<String> metaPaths = plan.getMetaPaths();
        // videoOnly or no meta folders counts as meta success, so image groups are still sent.
        if (videoOnly || metaPaths.isEmpty()) {
            statusCode = 0;
        } else {
            final String serviceUrl = SdkInitializer.getServerUrl() + "api/uploadSessionV2";
            statusCode = postData(streamsID, serviceUrl, metaPaths, true);
        }

        // Image groups go out only after a 0; if the meta request returns 2, no group is sent, yet
        // the streams are still deleted below.
        if (statusCode == 0) {
            List<SessionLog> streamsGroups = plan.getGroups();
            if (!streamsGroups.isEmpty()) {
                for (SessionLog sessionLog : streamsGroups) {
                    final String serviceUrl = SdkInitializer.getServerUrl() + "api/uploadVideo";
                    statusCode = postData(streamsID, serviceUrl, sessionLog.getItems(), false);
                    // The first group not returning 0 stops the loop; earlier groups' files were
                    // already deleted by postData.
                    if (statusCode != 0) {
                        break;
                    }
                }
            }
        }
        // Only streams with an image folder have their whole folder removed here; meta files were
        // removed by postData.
        if (statusCode == 0 || statusCode == 2) {
            List<String> streams = plan.getStreamsWithImages();
            for (String stream : streams) {
                StreamFileUtils.deleteRecursively(StreamRecorder.getStreamFolder(stream));
            }
        }
        return statusCode;
    }

    /**
     * Deletes streams older than seven days, then takes streams oldest first up to and including
     * maxRecId. If maxRecId is absent, every remaining stream is taken. videoOnly skips the meta
     * request.
     */
    public void uploadUntil(String maxRecId, boolean videoOnly) {
        // Checked before starting and before each attempt, so clearing it stops further attempts
        // but not a request already running.
        AtomicBoolean shouldContinue = ApiService.getShouldContinue();
        if (shouldContinue == null || !shouldContinue.get()) {
            UserXLog.logDebugTagged("UploadSessionTask",
                    "stop data uploading (immediately after doWork), reason: shouldContinue = false");
            return;
        }
        if (videoOnly) {
            UserXLog.logDebugTagged("UploadSessionTask", "upload video only");
        }
        List<TimedTag> streams = StreamFileUtils.listStreams();
        List<TimedTag> recentStreams = new ArrayList<TimedTag>();
        for (TimedTag stream : streams) {
            String streamName = stream.getTag();
            // Old streams are deleted whether or not they fall within maxRecId.
            if (StreamFileUtils.isOldStream(streamName)) {
                StreamFileUtils.deleteRecursively(StreamRecorder.getStreamFolder(streamName));
                UserXLog.logInfo("old stream removed");
                continue;
            }
            recentStreams.add(stream);
        }
        List<TimedTag> streamsToUpload = new ArrayList<TimedTag>();
        // Example: streams 100, 200 and 300 with maxRecId 200 give 100 and 200; with a null or
        // unknown maxRecId all three are taken.
        for (TimedTag stream : recentStreams) {
            streamsToUpload.add(stream);
            if (stream.getTag().equals(maxRecId)) {
                break;
            }
        }
        if (streamsToUpload.isEmpty()) {
            UserXLog.logInfo("No data to upload");
            return;
        }
        UserXLog.logInfo("Streams to upload: " + streamsToUpload.size());
        int statusCode = -1;
        int sendAttempts = 0;
        // At most five attempts; a result of 0 or 2 ends the loop at once.
        while (statusCode == -1 && sendAttempts < 5) {
            if (!shouldContinue.get()) {
                UserXLog.logDebugTagged("UploadSessionTask", "stop data uploading, reason: shouldContinue = false");
                break;
            }
            try {
                UserXLog.logInfo("trying to upload data. attempts: " + sendAttempts);
                statusCode = uploadStreams(streamsToUpload, videoOnly);
            } catch (Exception e) {
                UserXLog.logError("Unable to upload data! Msg: " + e.getMessage());
                break;
            }
            // Only -1 uses up one of the five attempts and tries again.
            if (statusCode == -1) {
                sendAttempts++;
            } else {
                UserXLog.logInfo("stream successfully uploaded");
            }
        }
    }
}
