package com.dorribex.lib.trip;

import android.content.Context;
import android.os.ResultReceiver;

import com.dorribex.lib.callback.DorriBexTripCallBack;
import com.dorribex.lib.callback.DorriBexTripsCallBack;
import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.user.dto.UserRequest;

/**
 * Defines the business logic contract for trip operations.
 */
public interface TripLoader {

    /** Fetches the active trips asynchronously. */
    void fetchTrips(Context context, UserRequest request, DorriBexTripsCallBack callback);

    /** Starts the trip service, which reports the result through the callback. */
    void sendTripRequest(Context context, UserRequest request, DorriBexTripCallBack callback);

    /** Sends the trip request to the server and reports the result to the receiver. */
    void updateTrip(Context context, UserRequest tripUpdateRequest, ResultReceiver receiver);

    /** Sends the given error to the receiver as a failure. */
    void sendFailure(ResultReceiver receiver, DorriBexError error);

}
