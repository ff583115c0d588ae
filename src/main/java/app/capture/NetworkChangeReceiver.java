/*
 * Turns connectivity broadcasts into a network-type change event. It reads the active network from
 * the system connectivity service and passes its type name through NetworkType.fromValue to
 * SystemEventsService.onNetworkTypeChanged. When no network is active, the name passed is null.
 */
package app.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pro.userx.server.model.request.NetworkType;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service nothing is reported.
        if (connectivityManager != null) {
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            String networkTypeName = null;
            if (activeNetworkInfo != null) {
                networkTypeName = activeNetworkInfo.getTypeName();
            }
            SystemEventsService.onNetworkTypeChanged(NetworkType.fromValue(networkTypeName));
        }
    }

}
