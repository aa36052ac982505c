/*
 * Carries out trip operations over the network and through an Android service. fetchTrips queues a
 * request for the active trips and returns a list built from the TripSummary entries.
 * sendTripRequest restarts GSTripService and turns the Bundle that the service posts back into a
 * callback. GSTripService calls updateTrip once it has a location, and updateTrip answers through
 * the same ResultReceiver via sendResult. Both network paths handle an unauthorized answer by
 * renewing the token, writing it into the request's user id and running themselves again.
 */
package com.dorribex.lib.trip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dorribex.lib.callback.DorriBexTripCallBack;
import com.dorribex.lib.callback.DorriBexTripsCallBack;
import com.dorribex.lib.callback.ResponseCallback;
import com.dorribex.lib.callback.TokenRefreshCallback;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.model.DorriBexActiveTrips;
import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.DorriBexTrip;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.network.api.ApiFactory;
import com.dorribex.lib.network.api.RetrofitClient;
import com.dorribex.lib.request.RequestFactory;
import com.dorribex.lib.support.ErrorFactory;
import com.dorribex.lib.trip.response.TripListResponse;
import com.dorribex.lib.trip.response.TripSummary;
import com.dorribex.lib.trip.response.TripUpdateRequest;
import com.dorribex.lib.trip.services.GSTripService;
import com.dorribex.lib.user.dto.UserRequest;

import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Concrete implementation of trip command controller.
 */
public class TripLoaderImpl implements TripLoader {

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchTrips(final Context context, final UserRequest request, final DorriBexTripsCallBack callback) {
        // Every outcome ends in exactly one call on callback, except an unauthorized answer whose
        // token renewal succeeds. That path runs fetchTrips again with the same request and
        // callback.
        RetrofitClient.enqueueTripUrl(ApiFactory.createApi().getTripByUrl(request.getUserId(), RequestFactory.buildActiveTripsPath(request)), new ResponseCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                // The cast holds only when enqueueTripUrl delivers the body as a TripListResponse;
                // any other type throws ClassCastException here.
                TripListResponse resp = (TripListResponse) responseObject;
                callback.onSuccess(convertTrips(resp.getData()));
            }

            @Override
            public void onClientError(Reader inputStream) {
                handleTripsFailure(inputStream, callback);
            }

            @Override
            public void onUnauthorized(final Reader inputStream) {
                // The stored publish key is passed to InitResponse.getInitializer().refreshToken to
                // obtain a new token.
                final String publishKey = StorageHolder.getStorage().getPublishKey(context);
                // Renew the token and retry; report the error body if renewal fails
                InitResponse.getInitializer().refreshToken(context, publishKey, request.getUserId(), new TokenRefreshCallback() {
                    @Override
                    public void onTokenRefreshed(String refreshedToken) {
                        // The user id field carries the token sent to getTripByUrl, so the renewed
                        // token overwrites it on the shared request before the retry. Each later
                        // unauthorized answer that is followed by a successful renewal starts
                        // another round.
                        request.setUserId(refreshedToken);
                        fetchTrips(context, request, callback);
                    }

                    @Override
                    public void onRefreshFailed() {
                        handleTripsFailure(inputStream, callback);
                    }
                });
            }

            @Override
            public void onNetworkFailure() {
                // No response body exists on this path, so the failure is a fixed network error
                // rather than a parsed one.
                callback.onFailure(ErrorFactory.createNetworkError());
            }
        });
    }

    /**
     * Copies each summary field by field into a new list in the same order. For example, two
     * summaries give two DorriBexActiveTrips, and an empty list gives an empty list.
     */
    private List<DorriBexActiveTrips> convertTrips(List<TripSummary> data) {
        List<DorriBexActiveTrips> activeTrips = new ArrayList<>();
        for (int index = 0; index < data.size(); index++) {
            TripSummary summary = data.get(index);
            DorriBexActiveTrips activeTrip = new DorriBexActiveTrips(
                    summary.getId(), summary.isStarted(), summary.isPaused(), summary.isEnded(),
                    summary.isDeleted(), summary.getCreatedAt(), summary.getUpdatedAt());
            activeTrips.add(activeTrip);
        }
        return activeTrips;
    }

    private void handleTripsFailure(Reader inputStream, DorriBexTripsCallBack callback) {
        // Only the error body's "error" object is used: its code and message go to ErrorFactory,
        // and a body without one gives a network error.
        callback.onFailure(ErrorFactory.createError(inputStream));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendTripRequest(Context context, UserRequest request, DorriBexTripCallBack callback) {
        // Any running GSTripService is asked to stop before the new intent, carrying its own
        // receiver, is sent.
        context.stopService(new Intent(context, GSTripService.class));
        context.startService(new Intent(context, GSTripService.class).putExtra("OBJ", request)
                .putExtra("RECEIVER", new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        // sendResult always sends RESULT_OK, so the outcome is told by the
                        // "RESULT" string alone; a value other than SUCCESS or FAILURE reaches no
                        // callback.
                        if (resultCode == Activity.RESULT_OK) {
                            String resultString = resultData.getString("RESULT");
                            if (resultString.equals("SUCCESS")) {
                                // The payload sits under "RECEIVER", the same key that carried the
                                // ResultReceiver in the intent; here it holds the DorriBexTrip or
                                // DorriBexError stored by sendResult.
                                DorriBexTrip tripResponse = (DorriBexTrip) resultData.getSerializable("RECEIVER");
                                callback.onSuccess(tripResponse);
                            } else if (resultString.equals("FAILURE")) {
                                DorriBexError errorResponse = (DorriBexError) resultData.getSerializable("RECEIVER");
                                callback.onFailure(errorResponse);
                            }
                        }
                    }
                }));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTrip(final Context context, final UserRequest request, final ResultReceiver receiver) {
        // request.getUserId() goes into the createTrip call as the token, and RequestFactory
        // builds the body from the context and the request.
        RetrofitClient.enqueueTripCreate(ApiFactory.createApi().createTrip(request.getUserId(), RequestFactory.buildTripRequest(context, request)), new ResponseCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                TripUpdateRequest update = (TripUpdateRequest) responseObject;
                // On success, the server's "msg" field becomes the DorriBexTrip.
                sendResult(receiver, "SUCCESS", new DorriBexTrip(update.getMsg()));
            }

            @Override
            public void onClientError(Reader inputStream) {
                handleFailure(inputStream, receiver);
            }

            @Override
            public void onUnauthorized(final Reader inputStream) {
                final String publishKey = StorageHolder.getStorage().getPublishKey(context);
                // Renew the token and retry; report the error body if renewal fails
                InitResponse.getInitializer().refreshToken(context, publishKey, request.getUserId(), new TokenRefreshCallback() {
                    @Override
                    public void onTokenRefreshed(String refreshedToken) {
                        // Same renewal rule as fetchTrips: the new token overwrites the user id,
                        // and the whole update is sent again to the same receiver.
                        request.setUserId(refreshedToken);
                        updateTrip(context, request, receiver);
                    }

                    @Override
                    public void onRefreshFailed() {
                        handleFailure(inputStream, receiver);
                    }
                });
            }

            @Override
            public void onNetworkFailure() {
                // No HTTP answer arrived, so a network error is sent instead of a parsed body.
                sendResult(receiver, "FAILURE", ErrorFactory.createNetworkError());
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendFailure(ResultReceiver receiver, DorriBexError error) {
        // Lets GSTripService report its own failures in the same Bundle form that updateTrip uses,
        // so the receiver in sendTripRequest sees one format.
        sendResult(receiver, "FAILURE", error);
    }

    private void handleFailure(Reader inputStream, ResultReceiver receiver) {
        sendResult(receiver, "FAILURE", ErrorFactory.createError(inputStream));
    }

    /**
     * Packs the outcome as "RESULT" set to SUCCESS or FAILURE, with the payload under "RECEIVER",
     * matching what sendTripRequest reads. The response must be Serializable, or the cast throws
     * ClassCastException.
     */
    private void sendResult(ResultReceiver receiver, String resultString, Object response) {
        Bundle bundle = new Bundle();
        bundle.putString("RESULT", resultString);
        bundle.putSerializable("RECEIVER", (Serializable) response);
        receiver.send(Activity.RESULT_OK, bundle);
    }

}
