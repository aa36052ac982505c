package com.dorribex.lib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorribex.lib.callback.DorriBexCallBack;
import com.dorribex.lib.callback.DorriBexEventsCallback;
import com.dorribex.lib.callback.DorriBexLocationCallback;
import com.dorribex.lib.callback.DorriBexLogoutCallBack;
import com.dorribex.lib.callback.DorriBexTripCallBack;
import com.dorribex.lib.callback.DorriBexTripsCallBack;
import com.dorribex.lib.exception.WrappedException;

import java.util.Map;

/**
 * This interface represents the public APIs of DorriBex SDK.
 */
@SuppressWarnings("unused")
public interface DorriBexApi {

    /**
     * Initialize DorriBex SDK.
     *
     * @param context  Application context
     * @param apiKey   key of the project
     */
    void init(Application context, String apiKey);

    /**
     * Creates a user for the given unique id. The outcome arrives through the callback, while
     * setup failures can surface as WrappedException.
     */
    void createUser(Context context, String uniqueId, DorriBexCallBack callBack) throws WrappedException;

    /**
     * Same contract as createUser, applied to an existing user id.
     */
    void updateUser(Context context, String uniqueId, DorriBexCallBack callBack) throws WrappedException;

    /**
     * Each flag selects one event family to turn on; the callback receives those events.
     */
    void startEvents(Context context, boolean rideEvents, boolean visitEvents, boolean placeEvents, DorriBexEventsCallback callback) throws WrappedException;

    /**
     * Takes only a callback and no event flags; startEvents is where event families are chosen.
     */
    void registerEventsCallback(Context context, DorriBexEventsCallback callback) throws WrappedException;

    /**
     * Removes the user named by the second argument; the result arrives through the callback.
     */
    void removeUser(Context context, String name, DorriBexCallBack callBack) throws WrappedException;

    /**
     * The single-trip methods share DorriBexTripCallBack; only getTrips uses the plural callback
     * type.
     */
    void startTrip(Context context, String uniqueId, String tag, DorriBexTripCallBack callBack) throws WrappedException;

    void getTrip(Context context, String uniqueId, DorriBexTripCallBack callBack) throws WrappedException;

    void updateTrip(Context context, String uniqueId, DorriBexTripCallBack callBack) throws WrappedException;

    void stopTrip(Context context, String uniqueId, DorriBexTripCallBack callBack) throws WrappedException;

    void getTrips(Context context, DorriBexTripsCallBack callBack) throws WrappedException;

    /**
     * Turns notification payload data into a Bundle; failures surface as WrappedException.
     */
    Bundle buildNotificationBundle(Map<String, String> notificationData) throws WrappedException;

    void handleIntent(Context context, Intent intent) throws WrappedException;

    /**
     * Log out from DorriBex SDK.
     *
     * @param context  {@link Context}
     * @param callback {@link DorriBexLogoutCallBack}
     */
    void logout(Context context, DorriBexLogoutCallBack callback) throws WrappedException;

    /**
     * Starts location tracking for the given types.
     *
     * @param context {@link Context}
     * @param types   {@link com.dorribex.lib.DorriBex.Type}
     */
    void startTracking(Context context, DorriBex.Type[] types);

    /**
     * Stop tracking on all types of Trackings
     *
     * @param context {@link Context}
     */
    void stopTracking(Context context) throws WrappedException;

    /**
     * Stop tracking on specific type
     *
     * @param context {@link Context}
     * @param types   {@link com.dorribex.lib.DorriBex.Type}
     */
    void stopTrackingTypes(Context context, DorriBex.Type[] types);

    /**
     * Check if tracking is occurring or not
     *
     * @param context {@link Context}
     * @return <b>true</b> if tracking is enabled otherwise returns <b>false</b>
     */
    boolean isTracking(Context context) throws WrappedException;

    /**
     * Set a notification.
     *
     * @param context   {@link Context}
     * @param iconResId icon resource id of the notification
     * @param title     Title of the notification
     */
    void setNotification(Context context, int iconResId, String title);

    /**
     * Unlike startTracking, stopTrackingTypes and setNotification, this declares WrappedException,
     * so callers must handle it.
     */
    void setEnabled(Context context, boolean enable) throws WrappedException;

    /**
     * Set user Id
     *
     * @param context Context
     */
    void setUserId(Context context, String userId) throws WrappedException;

    /**
     *
     * @return userId
     * */
    String getUserId(Context context) throws WrappedException;

    /**
     * times is passed with the request; results arrive through dorriBexLocationCallback.
     */
    void requestLocation(Context context, int times, DorriBexLocationCallback dorriBexLocationCallback) throws WrappedException;

    void setUpdateInterval(Context context, int interval) throws WrappedException;

    /**
     * Declares no checked exception, unlike logout and stopTracking.
     */
    void shutdown(Context context);
}
