/*
 * The settings request: only the device and app fields that BaseApiRequest gathers.
 */
package pro.userx.server.model.request;

import android.content.Context;

public class ClientConfigsRequest extends BaseApiRequest {

    public ClientConfigsRequest(Context context) {
        super(context);
    }
}
