/*
 * Runs one tracking round per intent: it reads the request and result receiver from the intent,
 * registers the battery receiver and asks for a fine location. The location callback then either
 * passes the request, with the new location, to the shared TripLoader's updateTrip or reports a
 * failure, and location errors become timeout errors. Both fields are set in onHandleIntent and
 * read by the listener methods, so they must be set before a location result arrives.
 */
package com.dorribex.lib.trip.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

import com.dorribex.lib.battery.BatteryHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.location.LocationRequester;
import com.dorribex.lib.location.LocationResultListener;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.support.ErrorFactory;
import com.dorribex.lib.trip.response.TripUpdateRequest;
import com.dorribex.lib.user.dto.UserRequest;

/**
 * IntentService that retrieves current location and pushes tracking to the server.
 */
public class GSTripService extends IntentService implements LocationResultListener {

    private ResultReceiver resultReceiver;
    private UserRequest trip;

    public GSTripService() {
        // The string passed to super names the IntentService's worker thread.
        super("RESULT");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            // The "OBJ" and "RECEIVER" keys must match those put by TripLoaderImpl.sendTripRequest.
            trip = (UserRequest) intent.getSerializableExtra("OBJ");
            resultReceiver = intent.getParcelableExtra("RECEIVER");
            BatteryHelper.registerReceiver(getApplicationContext());
            LocationRequester requester = new LocationRequester(getApplicationContext(), this, 25);
            requester.requestFineLocation();
        } catch (WrappedException ex) {
            TripUpdateRequest.getTripLoader().sendFailure(resultReceiver, ErrorFactory.createNetworkError());
        }
    }

    @Override
    public void onLocationResult(Context context, Location location) {
        // An exception thrown in this block is reported to the receiver as a network error.
        try {
            // A coordinate of exactly 0 on either axis counts as no fix: latitude 0.0 with
            // longitude 12.5 still sends a network error.
            if (location.getLatitude() != 0 && location.getLongitude() != 0) {
                // Speed is computed from this fix and the location held in storage, then written
                // onto the Location before the Location is attached to the request.
                location.setSpeed(LocationUtils.computeSpeed(location, StorageHolder.getStorage().getLocation(context)));
                trip.setLocation(location);
                TripUpdateRequest.getTripLoader().updateTrip(context, trip, resultReceiver);
            } else {
                TripUpdateRequest.getTripLoader().sendFailure(resultReceiver, ErrorFactory.createNetworkError());
            }
        } catch (Exception e) {
            TripUpdateRequest.getTripLoader().sendFailure(resultReceiver, ErrorFactory.createNetworkError());
        }
    }

    @Override
    public void onLocationError(Context context, String message) {
        // The listener's message is passed into the timeout error, so the receiver learns why the
        // location request failed.
        TripUpdateRequest.getTripLoader().sendFailure(resultReceiver, ErrorFactory.createTimeoutError(message));
    }

}
