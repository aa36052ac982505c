/*
 * JobService that takes one location fix per run for the motion type named in its extras, and then
 * decides how motion tracking continues. onStartJob asks MotionUtils whether this motion type may
 * run. If so, startLocationRequest may promote the service to the foreground, registers the
 * battery receiver and requests a fix at accuracy 30; if not, it cancels the job. onLocationResult
 * and onLocationError both stop updates first. They then record, broadcast, restart, reset or
 * cancel through the MotionUtils and LocationUtils providers, and finish with jobFinished(false).
 * Each step is logged through LogDbHelper.
 */
package com.dorribex.lib.location.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.battery.BatteryHelper;
import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.location.LocationRequester;
import com.dorribex.lib.location.LocationResultListener;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.util.DeviceChecks;
import com.dorribex.lib.util.NetworkUtils;
import com.dorribex.lib.util.NotificationHelper;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class GSLocationService extends JobService implements LocationResultListener {

    /**
     * All three fields are set in onStartJob and read by the asynchronous location callbacks on
     * this same instance.
     */
    private DorriBex.Type motionType;
    private LocationRequester locationTracker;
    private JobParameters jobParams;

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        LogDbHelper.getInstance(this).writeLog("GSLocationService: stopped");
        stopLocationUpdates();
        // Returning true asks JobScheduler to reschedule the job after it was stopped early.
        return true;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        try {
            this.jobParams = jobParameters;
            // A missing extra defaults to STOP; the string must match a DorriBex.Type name
            // exactly.
            String rawType = jobParameters.getExtras().getString(MotionUtils.MotionParam.MOTION_TYPE.toString(), DorriBex.Type.STOP.toString());
            this.motionType = Enum.valueOf(DorriBex.Type.class, rawType);
            // When the change is not allowed, the job is cancelled and no location is requested.
            if (MotionUtils.isMotionChangeAllowed(this, this.motionType)) {
                LogDbHelper.getInstance(this).writeLog("GSLocationService: started " + rawType);
                startLocationRequest(this);
            } else {
                LogDbHelper.getInstance(this).writeLog("GSLocationService: last activity STOP");
                MotionUtils.getActivityProvider().cancelJob(this);
            }
        } catch (WrappedException ignored) {
            // Reached when startLocationRequest wrapped a failure; the job is cancelled rather
            // than retried.
            MotionUtils.getActivityProvider().cancelJob(this);
        }
        // Returning true tells JobScheduler that work continues until a callback calls
        // jobFinished.
        return true;
    }

    private void startLocationRequest(Context context) throws WrappedException {
        try {
            LogDbHelper.getInstance(context).writeLog("GSLocationService: location requested");
            // The foreground notification uses id 101, as GSUCLocationService does.
            // stopLocationUpdates calls NotificationHelper.cancelIfUnlistedDevice to take it down.
            if (DeviceChecks.requiresForeground() && !SdkState.isDeviceManufacturerListed(context)) {
                startForeground(101, NotificationHelper.createNotification(context));
            }
            BatteryHelper.registerReceiver(context);
            // Accuracy is fixed at 30 here, while GSUCLocationService reads it from the job
            // extras.
            locationTracker = new LocationRequester(context, this, 30);
            locationTracker.requestFineLocation();
        } catch (Exception e) {
            // Every exception, checked or not, is wrapped so that onStartJob's WrappedException
            // catch handles it.
            throw new WrappedException(e);
        }
    }

    @Override
    public void onLocationResult(Context context, Location location) {
        try {
            LogDbHelper.getInstance(context).writeLog("GSLocationService: location " + location.getLatitude() + " " + location.getLongitude());
            // Updates stop before processing, so this fix is handled once.
            stopLocationUpdates();
            // The previous stored location is read before this fix is recorded; computeSpeed and
            // isDistanceSignificant compare against it.
            Location lastLocation = StorageHolder.getStorage().getLocation(context);
            if (this.motionType.equals(DorriBex.Type.STOP)) {
                // A STOP fix is recorded with speed forced to 0, and then motion jobs are
                // cancelled.
                location.setSpeed(0);
                LocationUtils.getLocationProvider().recordLocation(context, location, NetworkUtils.isNetworkConnected(context), this.motionType);
                MotionUtils.getActivityProvider().cancelJob(context);
            } else {
                long speed = LocationUtils.computeSpeed(location, lastLocation);
                // computeSpeed returns a long, which is converted to the float that
                // Location.setSpeed takes.
                location.setSpeed(speed);
                // A significant move records the fix and restarts motion tracking with the new
                // speed. Otherwise nothing is recorded and tracking is reset for the same type.
                if (LocationUtils.isDistanceSignificant(lastLocation, location, this.motionType, speed)) {
                    LocationUtils.getLocationProvider().recordLocation(context, location, NetworkUtils.isNetworkConnected(context), this.motionType);
                    MotionUtils.getActivityProvider().restartWithSpeed(context, this.motionType, speed);
                } else {
                    MotionUtils.getActivityProvider().resetWithType(context, this.motionType);
                }
            }
        } catch (WrappedException ex) {
        }
        // The next run is already scheduled above, so this one is not rescheduled.
        jobFinished(this.jobParams, false);
    }

    @Override
    public void onLocationError(Context context, String error) {
        try {
            // keeps the catch clause valid when no call below declares WrappedException
            if (false) throw (WrappedException) null;
            stopLocationUpdates();
            // The error is broadcast with a null location and a null motion type, carrying the
            // text passed in.
            LocationUtils.getLocationProvider().broadcastLocation(context, null, null, error);
            if (this.motionType.equals(DorriBex.Type.STOP)) {
                MotionUtils.getActivityProvider().cancelJob(context);
            } else {
                // With no new fix, the restart reuses the speed last stored rather than computing
                // one.
                long speed = StorageHolder.getStorage().getSpeed(context);
                MotionUtils.getActivityProvider().restartWithSpeed(context, this.motionType, speed);
            }
        } catch (WrappedException ex) {
        }
        // false means no reschedule, since the provider calls above already cancelled or restarted
        // tracking.
        jobFinished(this.jobParams, false);
    }

    /**
     * Called from onStopJob as well, where the tracker can still be null if no request had
     * started.
     */
    private void stopLocationUpdates() {
        NotificationHelper.cancelIfUnlistedDevice(this);
        if (locationTracker != null) {
            locationTracker.stopLocationUpdates();
        }
    }
}
