/*
 * Adds the app icon, which the caller has already encoded as Base64 text, to the common device and
 * app fields of BaseApiRequest.
 */
package pro.userx.server.model.request;

import android.content.Context;

public class UploadAppIconRequest extends BaseApiRequest {

    private final String iconBase64;

    public UploadAppIconRequest(Context context, String iconBase64) {
        super(context);
        this.iconBase64 = iconBase64;
    }

    public String getIconBase64() {
        return iconBase64;
    }
}
