/*
 * Registers and removes Google Play services activity-recognition updates, which are delivered by
 * starting MotionService through a PendingIntent. Both startUpdates and stopUpdates build that
 * PendingIntent with createPendingIntent: the same intent, request code 0 and FLAG_UPDATE_CURRENT.
 * stopUpdates also calls NotificationHelper.cancelIfListedDevice and stops the service. Any
 * exception is rethrown as WrappedException, and @SneakyThrows lets it through without a throws
 * clause.
 */
package com.dorribex.lib.activity.motion;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.util.DeviceChecks;
import com.dorribex.lib.util.NotificationHelper;
import com.google.android.gms.location.ActivityRecognition;

import lombok.SneakyThrows;

/**
 * This class works as a wrapper for activity recognition updates
 *
 */
public class ActivityUpdater {

    // singleton instance
    private static ActivityUpdater instance;

    private ActivityUpdater() {}

    /**
     * Return instance of ActivityUpdater
     */
    public static ActivityUpdater getInstance() {
        // Created lazily on the first call; later calls return the same object.
        if (instance == null) {
            instance = new ActivityUpdater();
        }
        return instance;
    }

    /**
     * Start providing activity updates
     */
    @SneakyThrows
    public void startUpdates(Context context) {
        try {
            // Requests a detection every 5000 ms (5 seconds). Each result arrives as a start
            // command to MotionService.
            ActivityRecognition
                    .getClient(context)
                    .requestActivityUpdates(5000L, createPendingIntent(context));
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * Stop providing activity updates
     */
    @SneakyThrows
    public void stopUpdates(Context context) {
        try {
            NotificationHelper.cancelIfListedDevice(context);
            ActivityRecognition
                    .getClient(context)
                    .removeActivityUpdates(createPendingIntent(context));

            // Stopping a running service leads to its onDestroy, which unregisters the
            // connectivity receiver.
            context.stopService(new Intent(context, MotionService.class));
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * Create pending intent for listener
     *
     */
    private PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, MotionService.class);

        // Foreground service intent only where supported and the device is listed
        if (DeviceChecks.isForegroundServiceSupported() && SdkState.isDeviceManufacturerListed(context)) {
            return PendingIntent.getForegroundService(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        } else {
            return PendingIntent.getService(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }
    }
}
