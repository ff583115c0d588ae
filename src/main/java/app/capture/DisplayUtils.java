/*
 * Assorted helpers: null-safe equality, random ids, sizes and pixel conversions from display
 * metrics, and a check that the active network is Wi-Fi.
 */
package app.capture;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.DisplayMetrics;

import java.util.UUID;

public abstract class DisplayUtils {

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static String generateToken() {
        // A UUID without its hyphens, so 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static int getScreenWidth() {
        // Uses the system's resources, so no context is needed.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static float dpToPx(Context context, float dp) {
        // For example, 2 dp at density 2.0 gives 4.0 px; getMaskPadding rounds this value.
        return dp * getDisplayMetrics(context).density;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static DisplaySize getDisplaySize(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        return new DisplaySize(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as not on Wi-Fi.
        if (manager == null || manager.getActiveNetwork() == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // True only when the active network's capabilities include the Wi-Fi transport; null
        // capabilities give false.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
