package com.dorribex.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.dorribex.lib.callback.DorriBexCallBack;
import com.dorribex.lib.callback.DorriBexEventsCallback;
import com.dorribex.lib.callback.DorriBexLocationCallback;
import com.dorribex.lib.callback.DorriBexLogoutCallBack;
import com.dorribex.lib.callback.DorriBexTripCallBack;
import com.dorribex.lib.callback.DorriBexTripsCallBack;
import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.util.DeviceChecks;

import java.util.Map;

/**
 * The {@link DorriBex} class is the library entry point.
 */
@Keep
public class DorriBex {

    /**
     * These are public compile-time constants, so Java inlines them into any code that reads them,
     * and a changed value reaches that code only after it is recompiled. Results are told apart by
     * these codes, so the four values must stay distinct from each other.
     */
    public static final int REQUEST_CODE_LOCATION_PERMISSION = 10920;
    public static final int REQUEST_CODE_LOCATION_ENABLED = 10921;
    public static final int REQUEST_CODE_BACKGROUND_LOCATION = 10922;
    public static final int REQUEST_CODE_ACTIVITY = 10923;
    /**
     * This is also a compile-time constant, so code that reads it keeps the old text until it is
     * recompiled.
     */
    public static final String EXTRA = "DORRIBEX_HANDLER";


    /**
     * This method needs to be called to initialize SDK.
     *
     * @param context the  main app context
     * @param key     the DorriBex key
     * @throws WrappedException wrapped exception indicating error condition
     */
    public static void initialize(Application context, String key) throws WrappedException {
        try {
            // Every call in this class goes through SdkState.getSdk(). This class keeps no state
            // of its own.
            SdkState.getSdk().initialize(context, key);
        } catch (WrappedException e) {
            // Rewrapping keeps the caught exception as the cause, so the new stack trace starts in
            // this facade while the original detail stays reachable through getCause(). Only
            // WrappedException is caught, so unchecked exceptions from the SDK pass through
            // unchanged. The other wrapping methods here follow the same pattern.
            throw new WrappedException(e);
        }
    }

    /**
     * Disables Battery Optimisation for app
     *
     * @param context the  main app context
     */
    public static void disableBatteryOptimization(Context context) {
        DeviceChecks.disableBatteryOptimization(context);
    }

    /**
     * Checks if Battery Optimisation is enabled for app
     *
     * @param context the  main app context
     */
    public static boolean isBatteryOptimizationEnabled(Context context) {
        return DeviceChecks.isBatteryOptimizationEnabled(context);
    }

    /**
     * Verifies if activity permission is granted.
     *
     * @param context - activity context
     */
    @Keep
    public static boolean checkActivityPermission(Context context) {
        return DeviceChecks.checkActivityPermission(context);
    }

    /**
     * Requests activity permission.
     *
     * @param activity - activity context
     */
    @Keep
    public static void requestActivityPermission(Activity activity) {
        DeviceChecks.requestActivityPermission(activity);
    }

    /**
     * Verifies if location permission is granted.
     *
     * @param context - activity context
     */
    public static boolean checkLocationPermission(Context context) {
        return DeviceChecks.checkLocationPermission(context);
    }

    /**
     * Requests location permission.
     *
     * @param activity - activity context
     */
    public static void requestLocationPermission(Activity activity) {
        DeviceChecks.requestLocationPermission(activity);
    }

    /**
     * Verifies if location services are enabled.
     *
     * @param context - activity context
     */
    public static boolean checkLocationServices(Context context) {
        return DeviceChecks.checkLocationServices(context);
    }

    /**
     * Requests location services.
     *
     * @param activity - activity context
     */
    public static void requestLocationServices(Activity activity) {
        DeviceChecks.requestLocationServices(activity);
    }

    /**
     * Verifies if background location permission is granted.
     *
     * @param context - activity context
     */
    @Keep
    public static boolean checkBackgroundLocationPermission(Context context) {
        return DeviceChecks.checkBackgroundLocationPermission(context);
    }

    /**
     * Requests background location permission.
     *
     * @param activity - activity context
     */
    @Keep
    public static void requestBackgroundLocationPermission(Activity activity) {
        DeviceChecks.requestBackgroundLocationPermission(activity);
    }

    /**
     * Sets the device token.
     *
     * @param context     - application context
     * @param deviceToken - device token as String
     * @throws WrappedException wrapped exception indicating error condition
     */
    public static void setDeviceToken(Context context, String deviceToken) throws WrappedException {
        try {
            SdkState.getSdk().setDeviceToken(context, deviceToken);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Gets device token.
     *
     * @param context - activity context
     * @return device token
     * @throws WrappedException wrapped exception indicating error condition
     */
    public static String getDeviceToken(Context context) throws WrappedException {
        return SdkState.getSdk().getDeviceToken(context);
    }

    /**
     * Creates a user.
     *
     * @param context     - application context
     * @param description - short description of the user
     * @param callBack    - callback with the result
     * @throws WrappedException wrapped exception indicating error condition
     */
    public static void createUser(Context context, String description, DorriBexCallBack callBack) throws WrappedException {
        try {
            SdkState.getSdk().createUser(context, description, callBack);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Sets the user description.
     *
     * @param context     - application context
     * @param description - short description of the user
     * @param callBack    - callback with the result
     * @throws WrappedException wrapped exception indicating error condition
     */
    @Keep
    public static void setDescription(Context context, String description, DorriBexCallBack callBack) throws WrappedException {
        try {
            SdkState.getSdk().setDescription(context, description, callBack);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Get DorriBex app user info.
     *
     * @param context  - application context
     * @param userId   - id of the user to be returned
     * @param callBack - callback with the result
     * @throws WrappedException wrapped exception indicating error condition
     */
    public static void getUser(Context context, String userId, DorriBexCallBack callBack) throws WrappedException {
        try {
            SdkState.getSdk().getUser(context, userId, callBack);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Starts or stops User events like trips, geofences & POIs.
     *
     * @param context        - application context
     * @param trips          - start or stop User trips
     * @param geofences      - start or stop geofences
     * @param pois           - start or stop POIs
     * @param eventsCallback - callback with event status
     */

    public static void toggleEvents(Context context, boolean trips, boolean geofences, boolean pois, DorriBexEventsCallback eventsCallback) throws WrappedException {
        try {
            SdkState.getSdk().toggleEvents(context, trips, geofences, pois, eventsCallback);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Returns the status of User events like trips, geofences & POIs.
     *
     * @param context        - context
     * @param eventsCallback - callback with event status
     */
    public static void getEventsStatus(Context context, DorriBexEventsCallback eventsCallback) throws WrappedException {
        try {
            SdkState.getSdk().getEventsStatus(context, eventsCallback);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * This method starts User trip.
     *
     * @param context      - application context
     * @param externalID   - an ID which allows finding the ongoing trip
     * @param metadata     - additional information about the trip
     * @param tripCallBack - callback with the result
     * @throws WrappedException wrapped exception indicating error condition
     */
    public static void startTrip(Context context, String externalID, String metadata, DorriBexTripCallBack tripCallBack) throws WrappedException {
        try {
            SdkState.getSdk().startTrip(context, externalID, metadata, tripCallBack);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Resumes the trip with the given trip id.
     *
     * @param context      - application context
     * @param tripId       - ID of the started trip to resume
     * @param tripCallBack - callback with the result
     * @throws WrappedException wrapped exception indicating error condition
     */
    public static void resumeTrip(Context context, String tripId, DorriBexTripCallBack tripCallBack) throws WrappedException {
        try {
            SdkState.getSdk().resumeTrip(context, tripId, tripCallBack);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Pauses the trip with the given trip id.
     *
     * @param context      - application context
     * @param tripId       - ID of the started trip to pause
     * @param tripCallBack - callback with the result
     * @throws WrappedException wrapped exception indicating error condition
     */
    public static void pauseTrip(Context context, String tripId, DorriBexTripCallBack tripCallBack) throws WrappedException {
        try {
            SdkState.getSdk().pauseTrip(context, tripId, tripCallBack);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Ends the trip with the given trip id.
     *
     * @param context      - application context
     * @param tripId       - ID of the started trip to stop
     * @param tripCallBack - callback with the result
     * @throws WrappedException wrapped exception indicating error condition
     */
    public static void endTrip(Context context, String tripId, DorriBexTripCallBack tripCallBack) throws WrappedException {
        try {
            SdkState.getSdk().endTrip(context, tripId, tripCallBack);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Return active trips
     *
     * @param context       - application context
     * @param tripsCallBack - callback with the result
     */
    public static void activeTrips(Context context, DorriBexTripsCallBack tripsCallBack) throws WrappedException {
        try {
            SdkState.getSdk().activeTrips(context, tripsCallBack);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Handles the data of a received push message.
     *
     * @param remoteData key-value data from received push message
     */
    public static Bundle notificationReceiveHandler(Map<String, String> remoteData) throws WrappedException {
        // Unlike most methods here, this one does not rewrap, so a WrappedException reaches the
        // caller exactly as the SDK threw it.
        return SdkState.getSdk().notificationReceiveHandler(remoteData);
    }

    /**
     * Handles an opened push notification.
     *
     * @param context       - main activity context
     * @param inputIntent   input intent of the opened notification
     * @throws WrappedException wrapped exception indicating error condition
     */
    public static void notificationOpenedHandler(Context context, Intent inputIntent) throws WrappedException {
        try {
            SdkState.getSdk().notificationOpenedHandler(context, inputIntent);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Returns User's current location
     *
     * @param context  - application context
     * @param priority - location request priority
     */
    public static void getCurrentLocation(Context context, int priority, DorriBexLocationCallback locationCallback) throws WrappedException {
        try {
            // This class does not validate priority; it is forwarded exactly as given.
            SdkState.getSdk().getCurrentLocation(context, priority, locationCallback);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Updates User's current location
     *
     * @param priority location request priority
     */
    public static void updateCurrentLocation(Context context, int priority) throws WrappedException {
        try {
            // No callback is taken, so the caller learns of a failure only through a thrown
            // WrappedException.
            SdkState.getSdk().updateCurrentLocation(context, priority);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Starts tracking location
     *
     * @param context - application context
     */
    public static void startTracking(Context context) {
        try {
            // Failures are swallowed and nothing is returned, so this call does not tell the
            // caller whether tracking started. isLocationTracking is the way to confirm it.
            SdkState.getSdk().startTracking(context);
        } catch (WrappedException e) {
            // errors are ignored
        }
    }

    /**
     * Stops tracking location
     *
     * @param context - application context
     */
    public static void stopTracking(Context context) {
        try {
            // As with startTracking, a failure is silent, and tracking may still be on after this
            // returns.
            SdkState.getSdk().stopTracking(context);
        } catch (WrappedException e) {
            // errors are ignored
        }
    }

    /**
     * Check if location is being tracked
     *
     * @param context - application context
     */
    public static boolean isLocationTracking(Context context) throws WrappedException {
        // No rewrapping here either, so the caller sees the SDK's own WrappedException.
        return SdkState.getSdk().isLocationTracking(context);
    }

    /**
     * Logout user
     *
     * @param context - application context
     */
    public static void logout(Context context, DorriBexLogoutCallBack callBack) throws WrappedException {
        try {
            SdkState.getSdk().logout(context, callBack);
        } catch (WrappedException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Sets type of location tracking allowed depending on the app state.
     *
     * @param context
     * @param inp     array containing the requested state,
     *                e.g. {@code Type.FOREGROUND}, {@code Type.BACKGROUND}, {@code Type.ALWAYS_ON}
     */
    public static void setTrackingInAppState(Context context, Type[] inp) {
        try {
            // A failure here is silent, so the caller cannot tell whether the requested app states
            // were applied.
            SdkState.getSdk().setTrackingInAppState(context, inp);
        } catch (WrappedException e) {
            // errors are ignored
        }
    }

    /**
     * Sets type of location tracking allowed depending on motion
     *
     * @param context
     * @param inArray array containing the requested activity types, e.g.
     *                {@code Type.STOP}, {@code Type.WALK}, {@code Type.DRIVE}, {@code Type.RUNNING}, {@code Type.BICYCLE}, {@code Type.ALL}
     */
    public static void setTrackingInMotion(Context context, Type[] inArray) {
        try {
            // A failure here is silent, so the caller cannot tell whether the requested motion
            // types were applied.
            SdkState.getSdk().setTrackingInMotion(context, inArray);
        } catch (WrappedException e) {
            // errors are ignored
        }
    }


    /**
     * Sets Notification Icon And Text
     *
     * @param iconResourse icon resource id
     * @param header       title
     */
    public static void setNotificationIconAndText(Context context, int iconResourse, String header) {
        try {
            SdkState.getSdk().setNotificationIconAndText(context, iconResourse, header);
        } catch (WrappedException e) {
            // errors are ignored
        }
    }


    /**
     * Enables or disables logging
     *
     * @param enable whether logging is enabled
     */
    public static void logger(Context context, boolean enable) {
        try {
            SdkState.getSdk().logger(context, enable);
        } catch (WrappedException e) {
            // errors are ignored
        }
    }


    /**
     * Exports the logs to a file
     */
    public static void exportToFile(Context context) {
        try {
            // This catches every Exception, not just WrappedException. A failure to open the log
            // database, to read the stored user id or to write the file is silent. The user id,
            // which exportLogs writes into its header, is read before exportLogs is called, so if
            // reading it throws, no export is attempted at all.
            LogDbHelper.getInstance(context).exportLogs(StorageHolder.getStorage().getUserId(context));
        } catch (Exception e) {
            // export failures are ignored
        }
    }

    /**
     * Location tracking types.
     */
    @Keep
    public enum Type {
        ALL, STOP, WALK, DRIVE, RUNNING, BICYCLE, FOREGROUND, BACKGROUND, ALWAYS_ON
    }
}
