/*
 * Stores TimeStore longs in a private SharedPreferences file of its own. get returns defVal for a
 * missing key, and put and clear commit with apply(), which writes asynchronously. clear removes
 * just three cached time keys, one edit each.
 */
package app.capture;

import android.content.Context;
import android.content.SharedPreferences;

class PrefsTimeSyncStorage implements TimeStore {

    private SharedPreferences prefs;

    public PrefsTimeSyncStorage(Context context) {
        prefs = context.getSharedPreferences("userx.timesync", Context.MODE_PRIVATE);
    }

    private void removeKey(String key) {
        prefs.edit().remove(key).apply();
    }

    @Override
    public long get(String key, long defVal) {
        return prefs.getLong(key, defVal);
    }

    @Override
    public void clear() {
        removeKey("cached_boot_time");
        removeKey("cached_device_uptime");
        removeKey("cached_sntp_time");
    }

    @Override
    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
