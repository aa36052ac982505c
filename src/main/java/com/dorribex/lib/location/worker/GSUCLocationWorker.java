package com.dorribex.lib.location.worker;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorribex.lib.battery.BatteryHelper;
import com.dorribex.lib.location.LocationRequester;
import com.dorribex.lib.location.LocationResultListener;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.model.MotionUtils;

/**
 * Worker for a single location update at the requested accuracy. It broadcasts and uploads the fix
 * and never reschedules itself.
 */
public class GSUCLocationWorker extends Worker implements LocationResultListener {

    private int accuracy;

    private LocationRequester locationRequester;

    public GSUCLocationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Falls back to 15 when the input data has no accuracy value.
        accuracy = workerParams.getInputData().getInt(LocationUtils.LocationKey.ACCURACY.toString(), 15);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // location request for update with specific accuracy
            BatteryHelper.registerReceiver(getApplicationContext());
            locationRequester = new LocationRequester(getApplicationContext(), this, accuracy);
            locationRequester.requestFineLocation();
        } catch (Exception e) {
            onLocationError(getApplicationContext(), e.toString());
        }

        // Success is returned even if the request failed to start, whose error is broadcast.
        // Results arrive later through the callbacks.
        return Result.success();
    }

    @Override
    public void onLocationResult(Context context, Location location) {
        try {
            // location received for update, stop on going location request
            stopLocationRequest();
            // The motion type falls back to STOP when none is stored.
            LocationUtils.getLocationProvider().broadcastLocation(context, location, MotionUtils.getStoredMotionType(context), null);
            LocationUtils.getLocationProvider().uploadLocation(context, location);
        } catch (Exception ignored) { }
    }

    @Override
    public void onLocationError(Context context, String errorMessage) {
        try {
            // stop on going location request and pass on the error
            stopLocationRequest();
            LocationUtils.getLocationProvider().broadcastLocation(context, null, null, errorMessage);
        } catch (Exception ignored) { }
    }

    @Override
    public void onStopped() {
        // A pending request would otherwise keep running after the worker is gone.
        super.onStopped();
        // stop on going location request when worker is stopped
        stopLocationRequest();
    }

    private void stopLocationRequest() {
        if (locationRequester != null) {
            locationRequester.stopLocationUpdates();
        }
    }
}
