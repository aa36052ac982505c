package com.dorribex.lib.location.worker;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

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
import com.dorribex.lib.util.NetworkUtils;

/**
 * Runs one location request for the motion type given in the input data, then records the fix and
 * reschedules or cancels the motion job through the activity provider.
 */
public class GSLocationWorker extends Worker implements LocationResultListener {

    private DorriBex.Type motionType;

    private LocationRequester locationRequester;

    public GSLocationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        try {
            String typeName = workerParams.getInputData().getString(MotionUtils.MotionParam.MOTION_TYPE.toString());
            // If the input has no type or an unknown name, motionType stays null; doWork then
            // throws on it and its catch cancels the job.
            motionType = Enum.valueOf(DorriBex.Type.class, typeName);
        } catch (Exception ignored) { }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // A stop can come while a request is still pending, so the request is ended here as well
        // as in the result callbacks.
        LogDbHelper.getInstance(getApplicationContext()).writeLog("GSLocationWorker: stopped");
        // stop active location request if worker is stopped
        stopLocationRequest();
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // checks last and current motion type -> if both are STOP then don't start new location request
            if (MotionUtils.isMotionChangeAllowed(getApplicationContext(), motionType)) {
                LogDbHelper.getInstance(getApplicationContext()).writeLog("GSLocationWorker: started " + motionType.toString());
                // request once new location
                // based on location result, compute speed and distance and then restarts the job
                requestLocation(getApplicationContext());
            } else {
                LogDbHelper.getInstance(getApplicationContext()).writeLog("GSLocationWorker: last activity STOP");
                // last motion type is STOP -> stop work!
                MotionUtils.getActivityProvider().cancelJob(getApplicationContext());
            }
        } catch (Exception ignored) {
            MotionUtils.getActivityProvider().cancelJob(getApplicationContext());
        }
        // Success is returned on every path. Rescheduling is done by the activity provider, not by
        // WorkManager retries. The location arrives later through the listener callbacks.
        return Result.success();
    }

    private void requestLocation(Context context) throws WrappedException {
        try {
            LogDbHelper.getInstance(context).writeLog("GSLocationWorker: location requested");
            BatteryHelper.registerReceiver(context);
            locationRequester = new LocationRequester(context, this, 30);
            // Listed manufacturers get a GPS request, all others a fine-location request.
            if (SdkState.isDeviceManufacturerListed(context)) {
                locationRequester.requestGpsLocation();
            } else {
                locationRequester.requestFineLocation();
            }
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }

    @Override
    public void onLocationResult(Context context, Location location) {
        // Only WrappedException is swallowed here; runtime exceptions, such as a null motionType,
        // still reach the caller.
        try {
            // location received, removes any on going location request
            LogDbHelper.getInstance(context).writeLog("GSLocationWorker: location " + location.getLatitude() + " " + location.getLongitude());
            // Stopped first, so no further fixes arrive for this run.
            stopLocationRequest();
            // May be null on the first fix. computeSpeed then gives 0 and isDistanceSignificant
            // gives true, so a first fix is always recorded.
            Location lastLocation = StorageHolder.getStorage().getLocation(context);
            if (motionType.equals(DorriBex.Type.STOP)) {
                // if current activity is STOP, then there is no need to compute speed and distance
                location.setSpeed(0);
                LocationUtils.getLocationProvider().recordLocation(context, location, NetworkUtils.isNetworkConnected(context), motionType);
                MotionUtils.getActivityProvider().cancelJob(context);
            } else {
                // current motion type is other than STOP, then compute speed and distance
                long speed = LocationUtils.computeSpeed(location, lastLocation);
                // The speed set here is the rounded km/h value from computeSpeed.
                location.setSpeed(speed);
                if (LocationUtils.isDistanceSignificant(lastLocation, location, motionType, speed)) {
                    LocationUtils.getLocationProvider().recordLocation(context, location, NetworkUtils.isNetworkConnected(context), motionType);
                    MotionUtils.getActivityProvider().restartWithSpeed(context, motionType, speed);
                } else {
                    // A fix that is too close to the last one is not recorded, and the job is
                    // reset with the same type instead of restarted with a speed.
                    MotionUtils.getActivityProvider().resetWithType(context, motionType);
                }
            }
        } catch (WrappedException ignored) { }

    }

    @Override
    public void onLocationError(Context context, String errorMessage) {
        try {
            // keeps the catch clause valid when no call below declares WrappedException
            if (false) {
                throw (WrappedException) null;
            }
            // error received while requesting location updates
            // stop any on going location request
            stopLocationRequest();
            // An error is broadcast with null location and type, and only the message set.
            LocationUtils.getLocationProvider().broadcastLocation(context, null, null, errorMessage);
            if (motionType.equals(DorriBex.Type.STOP)) {
                // no need to go further, current activity is STOP
                MotionUtils.getActivityProvider().cancelJob(context);
            } else {
                // No new fix is available, so the stored speed sets the next interval.
                long speed = StorageHolder.getStorage().getSpeed(context);
                MotionUtils.getActivityProvider().restartWithSpeed(context, motionType, speed);
            }
        } catch (WrappedException ignored) { }


    }

    /**
     * Does nothing if no request was ever made, so it can be called from every path.
     */
    private void stopLocationRequest() {
        if (locationRequester != null) {
            locationRequester.stopLocationUpdates();
        }
    }
}
