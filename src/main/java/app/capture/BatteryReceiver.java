/*
 * Handles one battery broadcast per registration: it unregisters itself, converts the level and
 * scale extras to a whole percent, or -1 when either is missing or invalid, and passes it on; any
 * error is logged.
 */
package app.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.unregisterReceiver(this);
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int percent = -1;
            if (!(level < 0 || scale <= 0)) {
                percent = (level * 100) / scale;
            }
            SystemEventsService.onBatteryLevelChanged(percent);
        } catch (Throwable th) {
            UserXLog.logException("BatteryReceiver", th);
        }
    }
}
