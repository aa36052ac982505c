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
    void initialize(Application context, String apiKey) throws WrappedException;

    /**
     * Creates a user for the given unique id. The outcome arrives through the callback, while
     * setup failures can surface as WrappedException.
     */
    void createUser(Context context, String uniqueId, DorriBexCallBack callBack) throws WrappedException;

    /**
     * Same contract as createUser, applied to an existing user id.
     */
    void getUser(Context context, String uniqueId, DorriBexCallBack callBack) throws WrappedException;

    /**
     * Each flag selects one event family to turn on; the callback receives those events.
     */
    void toggleEvents(Context context, boolean rideEvents, boolean visitEvents, boolean placeEvents, DorriBexEventsCallback callback) throws WrappedException;

    /**
     * Takes only a callback and no event flags; toggleEvents is where event families are chosen.
     */
    void getEventsStatus(Context context, DorriBexEventsCallback callback) throws WrappedException;

    /**
     * Sends the second argument as the user's description; the result arrives through the callback.
     */
    void setDescription(Context context, String description, DorriBexCallBack callBack) throws WrappedException;

    /**
     * The single-trip methods share DorriBexTripCallBack; only activeTrips uses the plural callback
     * type.
     */
    void startTrip(Context context, String uniqueId, String tag, DorriBexTripCallBack callBack) throws WrappedException;

    void resumeTrip(Context context, String uniqueId, DorriBexTripCallBack callBack) throws WrappedException;

    void pauseTrip(Context context, String uniqueId, DorriBexTripCallBack callBack) throws WrappedException;

    void endTrip(Context context, String uniqueId, DorriBexTripCallBack callBack) throws WrappedException;

    void activeTrips(Context context, DorriBexTripsCallBack callBack) throws WrappedException;

    /**
     * Turns notification payload data into a Bundle; failures surface as WrappedException.
     */
    Bundle notificationReceiveHandler(Map<String, String> notificationData) throws WrappedException;

    void notificationOpenedHandler(Context context, Intent intent) throws WrappedException;

    /**
     * Log out from DorriBex SDK.
     *
     * @param context  {@link Context}
     * @param callback {@link DorriBexLogoutCallBack}
     */
    void logout(Context context, DorriBexLogoutCallBack callback) throws WrappedException;

    /**
     * Sets the app states in which location is tracked.
     *
     * @param context {@link Context}
     * @param types   {@link com.dorribex.lib.DorriBex.Type}
     */
    void setTrackingInAppState(Context context, DorriBex.Type[] types) throws WrappedException;

    /**
     * Starts location tracking.
     *
     * @param context {@link Context}
     */
    void startTracking(Context context) throws WrappedException;

    /**
     * Sets the motion types in which location is tracked.
     *
     * @param context {@link Context}
     * @param types   {@link com.dorribex.lib.DorriBex.Type}
     */
    void setTrackingInMotion(Context context, DorriBex.Type[] types) throws WrappedException;

    /**
     * Check if tracking is occurring or not
     *
     * @param context {@link Context}
     * @return <b>true</b> if tracking is enabled otherwise returns <b>false</b>
     */
    boolean isLocationTracking(Context context) throws WrappedException;

    /**
     * Set a notification.
     *
     * @param context   {@link Context}
     * @param iconResId icon resource id of the notification
     * @param title     Title of the notification
     */
    void setNotificationIconAndText(Context context, int iconResId, String title) throws WrappedException;

    /**
     * Turns the log database on or off.
     */
    void logger(Context context, boolean enable) throws WrappedException;

    /**
     * Set device token
     *
     * @param context Context
     */
    void setDeviceToken(Context context, String deviceToken) throws WrappedException;

    /**
     *
     * @return deviceToken
     * */
    String getDeviceToken(Context context) throws WrappedException;

    /**
     * accuracy is passed with the request; results arrive through dorriBexLocationCallback.
     */
    void getCurrentLocation(Context context, int accuracy, DorriBexLocationCallback dorriBexLocationCallback) throws WrappedException;

    void updateCurrentLocation(Context context, int accuracy) throws WrappedException;

    /**
     * Stop tracking on all types of Trackings
     */
    void stopTracking(Context context) throws WrappedException;
}
