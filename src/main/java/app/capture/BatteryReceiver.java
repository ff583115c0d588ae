package app.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Unregisters itself first, so each registration handles a single broadcast.
            context.unregisterReceiver(this);
            int intExtra = intent.getIntExtra("level", -1);
            int intExtra2 = intent.getIntExtra("scale", -1);
            int i = -1;
            if (!(intExtra < 0 || intExtra2 <= 0)) {
                // Level 45 with scale 50 gives 90. Missing or invalid extras report -1.
                i = (intExtra * 100) / intExtra2;
            }
            SystemEventsService.onBatteryLevelChanged(i);
        } catch (Throwable th) {
            UserXLog.logException("BatteryReceiver", th);
        }
    }
}
