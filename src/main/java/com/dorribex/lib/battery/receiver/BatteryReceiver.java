package com.dorribex.lib.battery.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorribex.lib.battery.BatteryHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.model.StorageHolder;

/**
 * Battery receiver
 * Allows to get battery information
 *
 */
public class BatteryReceiver extends BroadcastReceiver {

    /**
     * On battery changed
     *
     * @param context Application context
     * @param intent Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Single reading: status and level are stored, then the receiver unregisters itself. If a
        // write throws, unregistering is skipped and the next broadcast tries again.
        if (intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            try {
                // update charging status
                StorageHolder.getStorage().setBatteryState(context, BatteryHelper.getChargingStatus(intent));

                // update battery level
                StorageHolder.getStorage().setBatteryPercentage(context, BatteryHelper.getBatteryLevel(intent));

                // unregister receiver after a single reading
                BatteryHelper.unregisterReceiver(context);
            } catch (WrappedException ignored) {}
        }
    }
}
