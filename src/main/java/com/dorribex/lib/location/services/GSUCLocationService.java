/*
 * JobService that takes a single current location fix at the accuracy given in its job extras, 15
 * by default. onStartJob may promote the service to the foreground, registers the battery receiver
 * and requests the fix. onLocationResult stops updates, broadcasts the fix with the stored motion
 * type, uploads it and finishes the job. onLocationError broadcasts the GS408 code with no
 * location. Neither callback reschedules the job.
 */
package com.dorribex.lib.location.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dorribex.lib.battery.BatteryHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.location.LocationRequester;
import com.dorribex.lib.location.LocationResultListener;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.support.ErrorFactory;
import com.dorribex.lib.util.DeviceChecks;
import com.dorribex.lib.util.NotificationHelper;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class GSUCLocationService extends JobService implements LocationResultListener {

    private LocationRequester locationTracker;
    private JobParameters jobParams;

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        stopLocationUpdates();
        // Returning true asks JobScheduler to reschedule the job after it was stopped early.
        return true;
    }

    @Override
    public boolean onStartJob(JobParameters jobParams) {
        try {
            this.jobParams = jobParams;
            // Accuracy defaults to 15 when the extras have no ACCURACY value.
            int locationAccuracy = jobParams.getExtras().getInt(LocationUtils.LocationKey.ACCURACY.toString(), 15);
            if (DeviceChecks.requiresForeground() && !SdkState.isDeviceManufacturerListed(this)) {
                // The foreground notification uses id 101 under the same conditions as
                // GSLocationService, and stopLocationUpdates takes it down again.
                startForeground(101, NotificationHelper.createNotification(this.getApplicationContext()));
            }
            BatteryHelper.registerReceiver(this.getApplicationContext());
            locationTracker = new LocationRequester(getApplicationContext(), this, locationAccuracy);
            locationTracker.requestFineLocation();
        } catch (WrappedException ignored) {
        }
        // Returning true keeps the job running until a location callback calls jobFinished.
        return true;
    }

    @Override
    public void onLocationResult(Context context, Location location) {
        try {
            stopLocationUpdates();
            // The fix goes out twice: broadcast to the app with the stored motion type, and
            // uploaded as the current location.
            LocationUtils.getLocationProvider().broadcastLocation(context, location, MotionUtils.getStoredMotionType(context), null);
            LocationUtils.getLocationProvider().uploadLocation(context, location);
            // jobFinished sits inside the try, so it is reached only if the broadcast and the
            // upload did not throw.
            jobFinished(this.jobParams, false);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onLocationError(Context context, String error) {
        try {
            stopLocationUpdates();
            // The broadcast carries the GS408 code string itself, not the error text passed in,
            // unlike GSLocationService.
            LocationUtils.getLocationProvider().broadcastLocation(context, null, null, ErrorFactory.ErrorCode.GS408.toString());
            jobFinished(this.jobParams, false);
        } catch (Exception ignore) {
        }
    }

    /**
     * The null check covers onStopJob arriving before onStartJob created the tracker.
     */
    private void stopLocationUpdates() {
        NotificationHelper.cancelIfUnlistedDevice(this);
        if (locationTracker != null) {
            locationTracker.stopLocationUpdates();
        }
    }
}
