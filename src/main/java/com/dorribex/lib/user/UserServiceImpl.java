/*
 * Implements UserService on top of shared storage, the init and refresh helper, and the Retrofit
 * API. createUserWithAppKey and updateUserWithAppKey first run initialize, then pass the returned
 * token, stored as the request's user id, into registerUser or updateUser. Every other method
 * builds a Call from the request and hands it to RetrofitClient.enqueueUser with an anonymous
 * ResponseCallback. The same UserRequest object travels through every retry, and each refresh
 * overwrites its user id with the new token. Storage supplies the UUID and the publish key used
 * for refreshes. It also keeps the user id written after registerUser or updateUser succeed, and
 * those two methods also clear the local location database.
 */
package com.dorribex.lib.user;

import android.content.Context;

import com.dorribex.lib.battery.BatteryHelper;
import com.dorribex.lib.callback.DorriBexCallBack;
import com.dorribex.lib.callback.DorriBexEventsCallback;
import com.dorribex.lib.callback.ResponseCallback;
import com.dorribex.lib.callback.TokenRefreshCallback;
import com.dorribex.lib.db.LocationDbHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.model.DorriBexEvents;
import com.dorribex.lib.model.DorriBexUser;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.model.TextHelper;
import com.dorribex.lib.network.api.ApiFactory;
import com.dorribex.lib.network.api.RetrofitClient;
import com.dorribex.lib.request.RequestFactory;
import com.dorribex.lib.support.ErrorFactory;
import com.dorribex.lib.support.DorriBexLog;
import com.dorribex.lib.user.dto.UserRequest;
import com.dorribex.lib.user.dto.UserResponse;

import java.io.Reader;
import java.util.UUID;

import retrofit2.Call;

/**
 * Each operation enqueues one API call and routes its outcome. Success maps the response for the
 * caller. A client error parses the error body. A network failure reports a network error. A
 * unauthorized answer refreshes the token and repeats the whole operation once.
 */
public class UserServiceImpl implements UserService {

    @Override
    public String getDeviceUuid(Context context) throws WrappedException {
        try {
            // Only null triggers generation; a stored empty string is returned as it is.
            if (StorageHolder.getStorage().getUuid(context) == null) {
                StorageHolder.getStorage().setUuid(
                        context, UUID.randomUUID().toString());
            }
            // The value is read back from storage rather than returned from the generated string,
            // so the caller gets what setUuid kept. On a first call this is the new random UUID;
            // later calls return the same one as long as storage holds it.
            return StorageHolder.getStorage().getUuid(context);
        } catch (Exception ex) {
            // Any exception, including a runtime one from storage, leaves as WrappedException, the
            // only checked type this method declares.
            throw new WrappedException(ex);
        }
    }

    @Override
    public void createUserWithAppKey(
            final Context context,
            final UserRequest request,
            final DorriBexCallBack dorriBexCallBack) {

        // The app key from the request starts the session here; retries later in the flow use the
        // stored publish key instead.
        InitResponse.getInitializer().initialize(context, request.getAppKey(), new TokenRefreshCallback() {
            @Override
            public void onTokenRefreshed(String token) {
                DorriBexLog.info("SDK initialized.");
                // The token becomes the user id that registerUser sends as the first argument of
                // createUser.
                request.setUserId(token);
                registerUser(context, request, dorriBexCallBack);
            }

            @Override
            public void onRefreshFailed() {
                // A failed initialization gives no response body to parse, so a generic network
                // error is reported.
                dorriBexCallBack.onFailure(ErrorFactory.createNetworkError());
            }
        });
    }

    @Override
    public void registerUser(
            final Context context,
            final UserRequest request,
            final DorriBexCallBack dorriBexCallBack) {

        // The user id goes as a separate first argument, and the body is built by buildBaseRequest
        // from the same request.
        Call<UserResponse> call = ApiFactory.createApi().createUser(
                request.getUserId(),
                RequestFactory.buildBaseRequest(request));

        RetrofitClient.enqueueUser(
                call,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {

                        // The cast relies on enqueueUser passing the parsed UserResponse; both the
                        // stored id and toUser read its data, so data must not be null.
                        UserResponse userResponse = (UserResponse) response;
                        // Storage keeps the id the server returned, not the token held in the
                        // request. It is written before the callback fires, so onSuccess already
                        // sees the new id.
                        StorageHolder.getStorage().setUserId(
                                context, userResponse.getData().getUserId());
                        // Local location rows are cleared on every successful registration,
                        // whatever id came back.
                        new LocationDbHelper(context).clearAll();
                        dorriBexCallBack.onSuccess(
                                toUser(userResponse));
                    }

                    @Override
                    public void onClientError(Reader reader) {
                        handleFailure(reader, dorriBexCallBack);
                    }

                    @Override
                    public void onUnauthorized(final Reader reader) {

                        // An unauthorized answer re-initializes with the app key from storage, not
                        // from the request. On a new token the whole registration is repeated with
                        // that token as user id. A failed refresh, or a refusal of the token that
                        // the last refresh issued, reports the error body.
                        String appKey = StorageHolder.getStorage().getPublishKey(context);
                        InitResponse.getInitializer().refreshToken(context, appKey, request.getUserId(), new TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String token) {
                                request.setUserId(token);
                                registerUser(context, request, dorriBexCallBack);
                            }

                            @Override
                            public void onRefreshFailed() {
                                // The reader is the one from the original unauthorized response.
                                handleFailure(reader, dorriBexCallBack);
                            }
                        });
                    }

                    @Override
                    public void onNetworkFailure() {
                        // A network failure has no body, so a generic network error is sent
                        // instead of a parsed one.
                        dorriBexCallBack.onFailure(ErrorFactory.createNetworkError());
                    }
                });
    }

    @Override
    public void updateUserWithAppKey(
            final Context context,
            final UserRequest request,
            final DorriBexCallBack dorriBexCallBack) {

        // Same flow as createUserWithAppKey, but the new token feeds updateUser instead of
        // registerUser.
        InitResponse.getInitializer().initialize(context, request.getAppKey(), new TokenRefreshCallback() {
            @Override
            public void onTokenRefreshed(String token) {
                DorriBexLog.info("SDK initialized.");
                request.setUserId(token);
                updateUser(context, request, dorriBexCallBack);
            }

            @Override
            public void onRefreshFailed() {
                dorriBexCallBack.onFailure(ErrorFactory.createNetworkError());
            }
        });
    }

    @Override
    public void updateUser(
            final Context context,
            final UserRequest request,
            final DorriBexCallBack dorriBexCallBack) {
        Call<UserResponse> callUpdate;

        // A description for which TextHelper.isNotEmpty holds selects getUserWithDeviceToken,
        // which also sends the description; otherwise getUserWithDevice sends the same values
        // without it. For example, the description "night shift" takes the first branch. Both
        // calls send the request's device model and token plus brand, model, OS and SDK values
        // from BatteryHelper.
        if (TextHelper.isNotEmpty(request.getDescription())) {
            callUpdate = ApiFactory.createApi().getUserWithDeviceToken(
                    request.getUserId(),
                    request.getDeviceModel(),
                    request.getDescription(),
                    request.getDeviceToken(),
                    BatteryHelper.getDeviceBrand(),
                    BatteryHelper.getDeviceModel(),
                            BatteryHelper.getOsVersion(),
                            BatteryHelper.getSdkVersion());
        } else {
            callUpdate = ApiFactory.createApi().getUserWithDevice(
                    request.getUserId(),
                            request.getDeviceModel(),
                            request.getDeviceToken(),
                    BatteryHelper.getDeviceBrand(),
                    BatteryHelper.getDeviceModel(),
                            BatteryHelper.getOsVersion(),
                            BatteryHelper.getSdkVersion());
        }

        RetrofitClient.enqueueUser(
                callUpdate,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        final UserResponse userResponse = (UserResponse) response;
                        // Here the location rows are cleared before the user id is stored, the
                        // reverse of registerUser; both steps finish before onSuccess runs.
                        new LocationDbHelper(context).clearAll();
                        StorageHolder.getStorage().setUserId(context, userResponse.getData().getUserId());
                        dorriBexCallBack.onSuccess(
                                toUser(userResponse));
                    }

                    @Override
                    public void onClientError(final Reader reader) {
                        handleFailure(reader, dorriBexCallBack);
                    }

                    @Override
                    public void onUnauthorized(final Reader reader) {

                        String appKey = StorageHolder.getStorage().getPublishKey(context);
                        // Same refresh-and-repeat path as registerUser. Since only the user id of
                        // the request changes, the repeated call takes the same description branch
                        // as before.
                        InitResponse.getInitializer().refreshToken(context, appKey, request.getUserId(), new TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String token) {
                                request.setUserId(token);
                                updateUser(context, request, dorriBexCallBack);
                            }

                            @Override
                            public void onRefreshFailed() {
                                handleFailure(reader, dorriBexCallBack);
                            }
                        });
                    }

                    @Override
                    public void onNetworkFailure() {
                        dorriBexCallBack.onFailure(ErrorFactory.createNetworkError());
                    }
                });
    }

    @Override
    public void updateDescription(
            final Context context,
            final UserRequest request,
            final DorriBexCallBack dorriBexCallBack) {

        Call<UserResponse> updateDescriptionCall;
        // The body comes from buildDescriptionRequest. Success changes neither the stored user id
        // nor the local locations.
        updateDescriptionCall = ApiFactory.createApi().updateUser(
                request.getUserId(), RequestFactory.buildDescriptionRequest(request));


        RetrofitClient.enqueueUser(
                updateDescriptionCall,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        UserResponse userResponse = (UserResponse) response;
                        DorriBexLog.info("Description updated successfully.");
                        // The description in the returned DorriBexUser comes from the server's
                        // answer, not from the request.
                        dorriBexCallBack.onSuccess(toUser(
                                userResponse));
                    }

                    @Override
                    public void onClientError(final Reader reader) {
                       handleFailure(reader, dorriBexCallBack);
                    }

                    @Override
                    public void onUnauthorized(final Reader reader) {
                        // An unauthorized answer refreshes with the stored app key and repeats
                        // updateDescription with the new token.
                        String appKey = StorageHolder.getStorage().getPublishKey(context);
                        InitResponse.getInitializer().refreshToken(context, appKey, request.getUserId(), new TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String token) {
                                request.setUserId(token);
                                updateDescription(context, request, dorriBexCallBack);
                            }

                            @Override
                            public void onRefreshFailed() {
                                handleFailure(reader, dorriBexCallBack);
                            }
                        });
                    }

                    @Override
                    public void onNetworkFailure() {
                        dorriBexCallBack.onFailure(ErrorFactory.createNetworkError());
                    }
                });
    }

    @Override
    public void updateDeviceToken(final Context context, final UserRequest request) {
        // No callback, so every outcome ends in a log line only. An unauthorized answer still
        // refreshes and retries.
        Call<UserResponse> userResponseCall;
        // The body comes from buildSyncRequest; the endpoint is the same updateUser call used by
        // updateDescription.
        userResponseCall = ApiFactory.createApi().updateUser(
                request.getUserId(),
                RequestFactory.buildSyncRequest(request));

        RetrofitClient.enqueueUser(
                userResponseCall,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        DorriBexLog.info("DeviceToken updated successfully.");
                    }

                    @Override
                    public void onClientError(Reader reader) {
                        // The reader is left unread; a fixed log line is the only trace of the
                        // server's answer.
                        DorriBexLog.logError("DeviceToken not updated.");
                    }

                    @Override
                    public void onUnauthorized(final Reader reader) {
                        String appKey = StorageHolder.getStorage().getPublishKey(context);
                        InitResponse.getInitializer().refreshToken(context, appKey, request.getUserId(), new TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String token) {
                                request.setUserId(token);
                                // The repeated call also has no callback, so a second failure
                                // again ends only in a log line.
                                updateDeviceToken(context, request);
                            }

                            @Override
                            public void onRefreshFailed() {
                                DorriBexLog.logError("DeviceToken not updated.");
                            }
                        });
                    }

                    @Override
                    public void onNetworkFailure() {
                        DorriBexLog.logError("DeviceToken not updated.");
                    }
                });
    }

    @Override
    public void setEventPreferences(
            final Context context,
            final UserRequest request,
            final DorriBexEventsCallback dorriBexEventsCallback) {
        // The Call is created inline with a body from buildTripEventRequest. Success maps to event
        // flags without touching storage or the location database.
        RetrofitClient.enqueueUser(
                ApiFactory.createApi().updateUser(
                        request.getUserId(), RequestFactory.buildTripEventRequest(request)),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        UserResponse userResponse = (UserResponse) response;
                        dorriBexEventsCallback.onSuccess(
                                toEvents(userResponse));
                    }

                    @Override
                    public void onClientError(Reader reader) {
                        handleFailure(reader, dorriBexEventsCallback);
                    }

                    @Override
                    public void onUnauthorized(final Reader reader) {
                        // An unauthorized answer refreshes with the stored app key and repeats
                        // setEventPreferences with the new token.
                        String appKey = StorageHolder.getStorage().getPublishKey(context);
                        InitResponse.getInitializer().refreshToken(context, appKey, request.getUserId(), new TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String token) {
                                request.setUserId(token);
                                setEventPreferences(context, request,dorriBexEventsCallback);
                            }

                            @Override
                            public void onRefreshFailed() {
                                handleFailure(reader, dorriBexEventsCallback);
                            }
                        });
                    }

                    @Override
                    public void onNetworkFailure() {
                        dorriBexEventsCallback.onFailure(
                                ErrorFactory.createNetworkError());
                    }
                });
    }

    @Override
    public void fetchEventSettings(final Context context, final UserRequest request, 
                             final DorriBexEventsCallback dorriBexEventsCallback) {
        // Uses the same getUserWithDevice call as updateUser's branch without a description. A
        // success reports only the event flags and leaves storage and the location rows untouched.
        Call<UserResponse> fetchEventSettingsCall = ApiFactory.createApi().getUserWithDevice(
                request.getUserId(),
                request.getDeviceModel(),
                request.getDeviceToken(),
                BatteryHelper.getDeviceBrand(),
                BatteryHelper.getDeviceModel(),
                BatteryHelper.getOsVersion(),
                BatteryHelper.getSdkVersion());

        RetrofitClient.enqueueUser(
                fetchEventSettingsCall,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        final UserResponse userResponse = (UserResponse) response;
                        dorriBexEventsCallback.onSuccess(
                                toEvents(userResponse));
                    }

                    @Override
                    public void onClientError(final Reader reader) {
                        handleFailure(reader, dorriBexEventsCallback);
                    }

                    @Override
                    public void onUnauthorized(final Reader reader) {
                        String appKey = StorageHolder.getStorage().getPublishKey(context);
                        InitResponse.getInitializer().refreshToken(context, appKey, request.getUserId(), new TokenRefreshCallback() {
                            @Override
                            public void onTokenRefreshed(String token) {
                                request.setUserId(token);
                                fetchEventSettings(context, request, dorriBexEventsCallback);
                            }

                            @Override
                            public void onRefreshFailed() {
                                handleFailure(reader, dorriBexEventsCallback);
                            }
                        });
                    }

                    @Override
                    public void onNetworkFailure() {
                        dorriBexEventsCallback.onFailure(
                                ErrorFactory.createNetworkError());
                    }
                });
    }

    /**
     * Only user id and description are copied. A null description leaves the DorriBexUser default
     * in place. The response must carry data.
     */
    private DorriBexUser toUser(UserResponse response) {
        DorriBexUser user = new DorriBexUser();
        user.setUserId(response.getData().getUserId());
        if(response.getData().getDescription() != null){
            user.setDescription(response.getData().getDescription());
        }
        return user;
    }

    /**
     * Forwards the code and message of the error body's "error" object; a body without one gives a
     * network error.
     */
    private void handleFailure(Reader reader, DorriBexCallBack dorriBexCallBack) {
        dorriBexCallBack.onFailure(ErrorFactory.createError(reader));
    }

    /**
     * Copies data's geofence_events, trips_events and motion_events into the geofence, trip and
     * activity flags; motion events feed the activity flag. The response must carry data.
     */
    private DorriBexEvents toEvents(
            UserResponse response) {
        DorriBexEvents dorriBexEvents = new DorriBexEvents();
        dorriBexEvents.setGeofenceEventsActive(response.getData().getGeofenceEvents());
        dorriBexEvents.setTripEventsActive(response.getData().getTripsEvents());
        dorriBexEvents.setActivityEventsActive(response.getData().getMotionEvents());
        return dorriBexEvents;
    }

    /**
     * Same parsing as the DorriBexCallBack overload, reporting to the events callback instead.
     */
    private void handleFailure(Reader reader, DorriBexEventsCallback dorriBexEventsCallback) {
        dorriBexEventsCallback.onFailure(ErrorFactory.createError(reader));
    }
}
