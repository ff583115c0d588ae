/*
 * Sends the app's icon to the backend on each call. It renders the icon drawable to a bitmap and
 * encodes it as PNG and then Base64. It wraps the result in an upload request and POSTs it as JSON
 * to api/uploadAppIcon under SdkInitializer's base URL. The request carries the account's API key
 * and the SDK version in headers. Exceptions and out-of-memory errors are logged rather than
 * thrown to the caller.
 */
package app.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLException;

import pro.userx.SdkInitializer;
import pro.userx.server.model.request.UploadAppIconRequest;

public class UploadIconTask extends BaseTask {

    public UploadIconTask(final Context context) {
        super(context);
    }

    public void uploadAppIcon() {
        UserXLog.logInfo("Upload icon");
        try {
            Bitmap bitmap = BitmapUtils.drawableToBitmap(context.getPackageManager().getApplicationIcon(context.getPackageName()));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            // Base64.DEFAULT wraps the encoded text into lines of 76 characters.
            final String iconEncoded = Base64.encodeToString(imageBytes, Base64.DEFAULT);

            final UploadAppIconRequest request = new UploadAppIconRequest(context, iconEncoded);

            final URL url = new URL(SdkInitializer.getBaseUrl() + "api/uploadAppIcon");
            final HttpURLConnection con = (HttpURLConnection) url.openConnection();
            applySslFactory(con, consoleSslContext);
            con.setRequestMethod("POST");
            // Connecting and reading may each take up to 30 seconds before timing out.
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Api-Key", AccountStore.getApiKey());
            // The SDK version is sent in a header.
            con.setRequestProperty("Sdk-Version", String.valueOf(SdkInitializer.VERSION_CODE));
            con.setDoOutput(true);
            // Asks the server to close the connection after this single request.
            con.setRequestProperty("Connection", "Close");
            con.setDoInput(true);
            con.connect();

            final DataOutputStream out = new DataOutputStream(con.getOutputStream());
            final String stringData = ApiJsonMapper.uploadIconRequestToJson(request);
            // The JSON body is sent as UTF-8 bytes.
            final byte[] data = stringData.getBytes("UTF-8");
            out.write(data);
            out.flush();
            out.close();

            // The request is only sent once its answer is asked for.
            UserXLog.logInfo("Upload icon, response code: " + con.getResponseCode());
        } catch (final SSLException e) {
            // SSL failures get their own detailed log entry before the general catch below would
            // take them.
            UserXLog.logErrorDetailed("UploadIconTask", "SSLException!", e);
        } catch (final Exception | OutOfMemoryError e) {
            UserXLog.logException("UploadIconTask", e);
        }
    }
}
