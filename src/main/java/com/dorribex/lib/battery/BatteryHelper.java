package com.dorribex.lib.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.dorribex.lib.battery.receiver.BatteryReceiver;
import com.dorribex.lib.exception.WrappedException;

/**
 * Helper class for battery manipulations
 *
 */
public class BatteryHelper {

    // battery broadcast receiver
    private static BatteryReceiver receiver;

    /**
     * Register battery status receiver
     * */
    public static void registerReceiver(Context context) throws WrappedException {
        try {
            // Each call replaces the static reference, so unregisterReceiver can only reach the
            // newest receiver. ACTION_BATTERY_CHANGED is sticky, so the current state is delivered
            // right after registering.
            receiver = new BatteryReceiver();
            IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(receiver, batteryLevelFilter);
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * Unregister battery status receiver
     */
    public static void unregisterReceiver(Context context) throws WrappedException {
        try {
            // Does nothing when no receiver is held. Clearing the reference makes a second call a
            // no-op.
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * Return battery level
     *
     * @param batteryIntent current battery intent
     * @return battery level
     */
    public static int getBatteryLevel(Intent batteryIntent) {
        boolean present = batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        if (present) {
            // Percent of scale by integer division: level 37 on scale 50 gives 74. A missing extra
            // (-1) or a scale of 0 gives 0. With no battery present, 5 is returned.
            return Math.round((level >= 0 && scale > 0) ? (level * 100) / scale : 0);
        } else {
            return 5;
        }
    }

    /**
     * Return battery charging status
     *
     * @param batteryIntent current battery intent
     * @return String with charge status
     */
    public static String getChargingStatus(Intent batteryIntent) {
        // A missing status (-1) and any unlisted status, such as discharging, give "Unknown".
        // NOT_CHARGING is reported as "Unplugged".
        switch (batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {

            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "Charging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "Full";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "Unplugged";
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                return "Unknown";
        }
        return "Unknown";
    }

    /**
     * Return device brand name
     *
     * @return String with device brand name
     */
    public static String getDeviceBrand() {
        // Returns null rather than an empty string, so callers must handle null.
        if (Build.BRAND != null) {
            return Build.BRAND.trim();
        }
        return null;
    }

    /**
     * Return device model
     *
     * @return String with device model
     */
    public static String getDeviceModel() {
        if (Build.MODEL != null) {
            return Build.MODEL.trim();
        }
        return null;
    }

    /**
     * Return String with device OS version
     */
    public static String getOsVersion() {
        // The API level number, such as "29", not the release name.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Return String with DorriBex SDK version
     */
    public static String getSdkVersion() {
        // Hard-coded string, not read from build configuration.
        return "2.2.1";
    }
}
