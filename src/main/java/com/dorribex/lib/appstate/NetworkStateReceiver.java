/*
 * Handles connectivity and location-provider broadcasts, but only while storage says the SDK is
 * tracking. Two stored flags record lost states. The network-check flag is set when connectivity
 * drops, and the first connected broadcast after that clears it and starts the provider's jobs.
 * The GPS-check flag is set when location becomes unavailable and cleared when it returns. Losing
 * location is handled once per loss: it logs the loss, takes one battery reading, records the
 * location status with current connectivity, clears stored data and cancels the activity job.
 */
package com.dorribex.lib.appstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.dorribex.lib.battery.BatteryHelper;
import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.util.DeviceChecks;
import com.dorribex.lib.util.NetworkUtils;

/**
 * Receiver to catch any network or location changes
 *
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     * */
    public void onReceive(Context context, final Intent intent) {
        try {
            if (StorageHolder
                    .getStorage()
                    .isSdkTracking(context)) {

                if (intent.getAction() != null
                        && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (NetworkUtils.isNetworkConnected(context)) {

                        // The upload is queued only when the state changes from lost to connected.
                        // Repeated broadcasts while online do nothing.
                        if (StorageHolder.getStorage().isNetworkCheck(context)) {
                            LogDbHelper.getInstance(context).writeLog("Network ON");
                            StorageHolder.getStorage().setNetworkCheck(context, false);
                            MotionUtils.getActivityProvider().startJobs(context);
                        }
                    } else {
                        // Going offline clears the upload-in-progress flag, so the next upload can run.
                        StorageHolder.getStorage().setServerUpdating(context, false);
                        // Setting this flag makes the next connected broadcast start the jobs
                        // again.
                        StorageHolder.getStorage().setNetworkCheck(context, true);
                    }
                } else if (intent.getAction() != null
                        && intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    if (DeviceChecks.hasLocationPermission(context) && DeviceChecks.isLocationEnabled(context)) {
                        // Clearing the flag lets the next loss of location run the steps below
                        // again.
                        StorageHolder.getStorage().setGpsCheck(context, false);
                    } else if (!StorageHolder.getStorage().isGpsCheck(context)) {
                        // Because of the isGpsCheck test, repeated provider broadcasts while
                        // location stays off skip these steps.
                        LogDbHelper.getInstance(context).writeLog("GPS OFF");

                        StorageHolder.getStorage().setGpsCheck(context, true);
                        // BatteryReceiver stores the charging state and level from its first
                        // battery broadcast, then unregisters itself.
                        BatteryHelper.registerReceiver(context);
                        // Passes whether the network is connected at this moment.
                        LocationUtils.getLocationProvider().recordLocationStatus(context, NetworkUtils.isNetworkConnected(context));
                        StorageHolder.getStorage().clearAll(context);
                        MotionUtils.getActivityProvider().cancelJob(context);
                    }
                }
            }
        } catch (WrappedException ignored) {}
    }
}
