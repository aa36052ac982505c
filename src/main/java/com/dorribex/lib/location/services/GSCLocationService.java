/*
 * IntentService that requests one fine location fix at a caller-given accuracy and reports back
 * through a ResultReceiver taken from the starting intent. A fix is sent as a bundle of latitude,
 * longitude and accuracy. A failure is sent as the error text under the GS408 key. Both are sent
 * with RESULT_OK, so the receiver has to tell them apart by the keys in the bundle.
 */
package com.dorribex.lib.location.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

import com.dorribex.lib.location.LocationRequester;
import com.dorribex.lib.location.LocationResultListener;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.support.ErrorFactory;

public class GSCLocationService extends IntentService implements LocationResultListener {

    /**
     * Both fields are set in onHandleIntent and read later by the LocationRequester callbacks and
     * by onTaskRemoved.
     */
    private ResultReceiver resultReceiver;
    private LocationRequester locationTracker;

    public GSCLocationService() {
        super("CURRENT_LOCATION");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Accuracy defaults to 15 when the intent has no ACCURACY extra.
        int locationAccuracy = intent.getIntExtra(LocationUtils.LocationKey.ACCURACY.toString(), 15);
        resultReceiver = intent.getParcelableExtra(LocationUtils.LocationKey.RECEIVER.toString());
        locationTracker = new LocationRequester(this, this, locationAccuracy);
        locationTracker.requestFineLocation();
    }

    @Override
    public void onLocationResult(Context context, Location location) {
        try {
            Bundle bundle = new Bundle();
            bundle.putDouble(LocationUtils.LocationKey.LATITUDE.toString(), location.getLatitude());
            bundle.putDouble(LocationUtils.LocationKey.LONGITUDE.toString(), location.getLongitude());
            // The float accuracy is widened to a double here, under the same ACCURACY key the
            // request used.
            bundle.putDouble(LocationUtils.LocationKey.ACCURACY.toString(), location.getAccuracy());
            // Any failure while sending, such as a null receiver, is swallowed, so the caller then
            // gets no reply at all.
            resultReceiver.send(Activity.RESULT_OK, bundle);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLocationError(Context context, String error) {
        try {
            // A mock fix does not stop the updates by itself; an accepted fix already did.
            locationTracker.stopLocationUpdates();
            Bundle bundle = new Bundle();
            bundle.putString(ErrorFactory.ErrorCode.GS408.toString(), error);
            resultReceiver.send(Activity.RESULT_OK, bundle);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (locationTracker != null) {
            locationTracker.stopLocationUpdates();
        }
    }
}
