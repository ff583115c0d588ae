/*
 * Converts between the server API's request and response models and JSON using org.json. Requests
 * are flattened field by field into a JSON string, and the icon upload adds one key on top of the
 * base request. Responses are read from a stream into a JSONObject, then mapped into response
 * objects whose data part is filled only for an OK status. A camera position of unknown type is
 * read by reflection. Serializers swallow exceptions and return an empty string or null; the
 * parsers let them propagate.
 */
package app.capture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import pro.userx.server.model.request.BaseApiRequest;
import pro.userx.server.model.request.ClientConfigsRequest;
import pro.userx.server.model.request.UploadAppIconRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.ClientConfigApiResponse;
import pro.userx.server.model.response.ClientConfigsResponse;
import pro.userx.server.model.response.ErrorCode;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.server.model.response.Status;
import pro.userx.server.model.response.UploadMetaApiResponse;

public abstract class ApiJsonMapper {
    /**
     * Reads zoom, azimuth, tilt and the target's latitude and longitude by field name; a value
     * that reads as null leaves its key out, since JSONObject.put removes a key given null, and
     * any exception yields an empty string.
     */
    public static String cameraToJson(Object cameraPosition) {
        try {
            JSONObject result = new JSONObject();
            result.put("zoom", ReflectUtil.getFieldValue("zoom", cameraPosition));
            result.put("azimuth", ReflectUtil.getFieldValue("azimuth", cameraPosition));
            result.put("tilt", ReflectUtil.getFieldValue("tilt", cameraPosition));
            Object targetLocation = ReflectUtil.getFieldValue("target", cameraPosition);
            if (targetLocation != null) {
                result.put("latitude", ReflectUtil.getFieldValue("latitude", targetLocation));
                result.put("longitude", ReflectUtil.getFieldValue("longitude", targetLocation));
            }
            return result.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes each common request field under a fixed key; a null getter result drops its key, and
     * any exception makes the whole result null rather than partial JSON.
     */
    public static String requestToJson(BaseApiRequest request) {
        try {
            JSONObject result = new JSONObject();
            result.put("apiKey", request.getApiKey());
            result.put("appPackage", request.getAppPackage());
            result.put("apiVersion", request.getApiVersion());
            result.put("root", request.isRoot());
            result.put("deviceId", request.getDeviceId());
            result.put("deviceManufacturer", request.getDeviceManufacturer());
            result.put("deviceModel", request.getDeviceModel());
            result.put("appVersion", request.getAppVersion());
            result.put("androidSecurityPath", request.getAndroidSecurityPath());
            result.put("osVersion", request.getOsVersion());
            result.put("osName", request.getOsName());
            result.put("screenWidth", request.getScreenWidth());
            result.put("screenHeight", request.getScreenHeight());
            result.put("tablet", request.isTablet());
            result.put("screenWidthDp", request.getScreenWidthDp());
            result.put("screenHeightDp", request.getScreenHeightDp());
            result.put("sdkVersionCode", request.getSdkVersionCode());
            result.put("gaid", request.getGaid());
            result.put("userId", request.getUserId());
            result.put("manualMode", request.isManualMode());
            result.put("deviceIdV2", request.getDeviceIdV2());
            return result.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Serializes only the base request fields.
     */
    public static String clientConfigsRequestToJson(ClientConfigsRequest request) {
        return requestToJson(request);
    }

    /**
     * Re-parses the base JSON and adds iconBase64 on top; a failure at either step returns null.
     */
    public static String uploadIconRequestToJson(UploadAppIconRequest request) {
        try {
            JSONObject result = new JSONObject(requestToJson(request));
            result.put("iconBase64", request.getIconBase64());
            return result.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the stream line by line in the platform default charset, rejoining lines with
     * newlines, and parses the whole text as one JSON object; closing the reader also closes the
     * stream, and malformed text raises JSONException.
     */
    public static JSONObject readJson(InputStream inputStream) throws IOException, JSONException {
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder responseStrBuilder = new StringBuilder();

        String inputStr;
        while ((inputStr = streamReader.readLine()) != null) {
            responseStrBuilder.append(inputStr).append("\n");
        }

        streamReader.close();

        return new JSONObject(responseStrBuilder.toString());
    }

    public static ClientConfigApiResponse parseClientConfigResponse(JSONObject json) {
        // A missing status defaults to ERR, but a status string outside the enum makes valueOf
        // throw IllegalArgumentException, which is not caught here.
        Status status = Status.valueOf(json.optString("status", Status.ERR.name()));
        // A missing errorCode falls back to the text null and so maps to no error code; any other
        // name not in the enum also makes valueOf throw.
        String errorCodeStr = json.optString("errorCode", "null");

        ErrorCode errorCode = "null".equals(errorCodeStr) ? null : ErrorCode.valueOf(errorCodeStr);
        ClientConfigsResponse clientConfigsResponse = null;
        // Config data is read only for an OK status that has a data object; otherwise the response
        // carries null configs alongside the status and error code.
        if (status == Status.OK) {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                // Each absent key takes its default: false for the flags, ANY for the sending
                // method, 3 fps, 0 for blocking duration, and true for allowTriggerMode.
                boolean allowSaveVideo = data.optBoolean("allowSaveVideo", false);
                SendingMethod sendingMethod = SendingMethod.parse(data.optString("sendingMethod", "ANY"));
                int fps = data.optInt("fps", 3);

                boolean crashlyticsEnabled = data.optBoolean("crashlyticsEnabled", false);
                boolean googleAnalyticsEnabled = data.optBoolean("googleAnalyticsEnabled", false);
                boolean needToUploadAppIcon = data.optBoolean("needToUploadAppIcon", false);
                boolean allowRecordSession = data.optBoolean("allowRecordSession", false);

                boolean manualVideoRecordEnabled = data.optBoolean("manualVideoRecordEnabled", false);
                boolean debug = data.optBoolean("debug", false);
                boolean screensCompareDisabled = data.optBoolean("screensCompareDisabled", false);
                boolean blocked = data.optBoolean("blocked", false);
                long blockingDuration = data.optLong("blockingDuration", 0);
                boolean allowTriggerMode = data.optBoolean("allowTriggerMode", true);

                // Positional arguments, mostly booleans, so their order must match the constructor
                // exactly; a swap would still compile.
                clientConfigsResponse = new ClientConfigsResponse(
                        allowSaveVideo,
                        sendingMethod,
                        fps,
                        crashlyticsEnabled,
                        googleAnalyticsEnabled,
                        needToUploadAppIcon,
                        allowRecordSession,
                        manualVideoRecordEnabled,
                        debug,
                        screensCompareDisabled,
                        blocked,
                        blockingDuration,
                        allowTriggerMode);
            }

        }
        return new ClientConfigApiResponse(clientConfigsResponse, errorCode, status);
    }

    public static BaseApiResponse parseUploadMetaResponse(JSONObject json) {
        // Same status and error-code handling as parseClientConfigResponse; only canUploadVideo,
        // default false, is read from data.
        Status status = Status.valueOf(json.optString("status", Status.ERR.name()));
        String errorCodeStr = json.optString("errorCode", "null");

        ErrorCode errorCode = "null".equals(errorCodeStr) ? null : ErrorCode.valueOf(errorCodeStr);
        UploadMetaApiResponse uploadMetaApiResponse = null;
        if (status == Status.OK) {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                boolean canUploadVideo = data.optBoolean("canUploadVideo", false);
                uploadMetaApiResponse = new UploadMetaApiResponse(canUploadVideo);
            }
        }
        return new BaseApiResponse(uploadMetaApiResponse, errorCode, status);
    }
}
