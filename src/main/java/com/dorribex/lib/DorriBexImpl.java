/*
 * Turns each public SDK call into checks followed by one delegated request. Most methods read the
 * publish key, user id and device token from the storage returned by StorageHolder.getStorage(),
 * then run their precondition checks in a fixed order, returning at the first one that fails. Only
 * after that do they build a UserRequest and pass it to a user service, trip loader, logout
 * manager, campaign handler or location provider. initialize stores the publish key and, when the
 * app is not yet registered, applies default app-state and motion settings before starting the
 * initializer. startTracking sets a stored tracking flag and stopTracking clears it; the four trip
 * calls and activeTrips fail until that flag is set. Of the stored values, setDeviceToken writes
 * only the device token, and none of these methods writes the user id.
 */
package com.dorribex.lib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.dorribex.lib.activity.MotionController;
import com.dorribex.lib.appstate.DorriBexSDKLifecycle;
import com.dorribex.lib.callback.DorriBexCallBack;
import com.dorribex.lib.callback.DorriBexEventsCallback;
import com.dorribex.lib.callback.DorriBexLocationCallback;
import com.dorribex.lib.callback.DorriBexLogoutCallBack;
import com.dorribex.lib.callback.DorriBexTripCallBack;
import com.dorribex.lib.callback.DorriBexTripsCallBack;
import com.dorribex.lib.campaign.handler.CampaignHandlerProvider;
import com.dorribex.lib.service.crash.CrashReporter;
import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.exception.WrappedException;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.logout.model.LogoutResponse;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.support.ErrorFactory;
import com.dorribex.lib.support.DorriBexLog;
import com.dorribex.lib.trip.response.TripUpdateRequest;
import com.dorribex.lib.user.dto.UserRequest;
import com.dorribex.lib.user.dto.UserResponse;
import com.dorribex.lib.util.DeviceChecks;
import com.dorribex.lib.util.NetworkUtils;

import java.util.List;
import java.util.Map;

/**
 * Implements DorriBexApi. Every public method wraps any exception in WrappedException, except
 * setNotificationIconAndText, which only logs. Failed preconditions are reported through the
 * callback's onFailure or a log entry, never by throwing. When an exception is thrown, the callback is not called.
 */
public class DorriBexImpl implements DorriBexApi {
  /**
   * Stores the token before any other check, so it is saved even when the device is offline or no
   * user id exists yet. The server update then needs a network connection and a non-blank stored
   * user id and device token. There is no callback, so a missing network is logged as GS500 and a
   * missing user id ends the call silently.
   */
  @Override
  public void setDeviceToken(final Context context, final String token)
      throws WrappedException {
    try {

      // A blank token is rejected before storing, so it never replaces a token already in storage.
      if (!SdkState.isNotBlank(token)) {
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS402.toString(), "Device token not found.");
        return;
      }

      StorageHolder.getStorage().setDeviceToken(context, token);
      // The request's device token is read back from storage, not taken from the argument, so it
      // is whatever the storage returns after the write.
      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);

      String userId = StorageHolder.getStorage().getUserId(context);
      // This check runs after the token is stored, so an offline call still keeps the new token
      // and only skips the server update.
      if (!NetworkUtils.isNetworkConnected(context)) {
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS500.toString(), "Network error, Please try again.");
        return;
      }

      // Returns without a log entry, unlike the checks above.
      if (!SdkState.isNotBlank(userId) || !SdkState.isNotBlank(deviceToken)) {
        return;
      }

      UserRequest userRequest = new UserRequest();
      userRequest.setUserId(userId);
      // The argument token goes into the description field, and the stored copy goes into the
      // device token field.
      userRequest.setDescription(token);
      userRequest.setDeviceToken(deviceToken);
      UserResponse.getService().updateDeviceToken(context, userRequest);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Plain read of the stored token with no validation; callers may get a blank or null value if
   * none was set.
   */
  @Override
  public String getDeviceToken(Context context) throws WrappedException {
    try {
      return StorageHolder.getStorage().getDeviceToken(context);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Allows to initialize DorriBex SDK
   *
   * @param application the android context
   * @param pubKey the publisher key required for initializing sdk
   */
  @Override
  public void initialize(Application application, String pubKey) throws WrappedException {
    // The key is stored, crash reporting is set up and a lifecycle observer is added before the
    // key is checked. A blank key is therefore still written to storage, and every call to
    // initialize registers another DorriBexSDKLifecycle observer.
    try {

      //save publish key in the shared preference
      StorageHolder.getStorage().setPublishKey(application, pubKey);
      //crash reporting
      CrashReporter.initCrashReporting(application);
      //for handling life cycle of application
      ProcessLifecycleOwner.get().getLifecycle().addObserver(new DorriBexSDKLifecycle(application));
      //cannot proceed if the publish key is not available
      if (!SdkState.isNotBlank(pubKey)) {
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS402.toString(), "Publish Key not found.");
        return;
      }

      //check if already registered then return
      if (InitResponse.isRegistered(application)) {
        // When the app is already registered, default settings are not applied again. Settings
        // chosen through setTrackingInAppState or setTrackingInMotion therefore survive a repeated
        // initialize.
        return;
      }
      // Default app-state and motion settings are written before the initializer runs, so they
      // already exist while registration is in progress.
      applyDefaultSettings(application);
      InitResponse.getInitializer().initialize(application, pubKey);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  @Override
  public void createUser(Context context, String description, DorriBexCallBack callBack)
      throws WrappedException {
    try {

      // All stored values are read before any check, so an exception from storage is thrown as
      // WrappedException even when the network is down.
      String pubKey = StorageHolder.getStorage().getPublishKey(context);
      String deviceModel = UserResponse.getService().getDeviceUuid(context);
      // The stored user id is sent as the user id for an already registered app.
      String userId = StorageHolder.getStorage().getUserId(context);
      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);

      // Checks run network first, then publish key. For example, offline with a blank key, the
      // callback gets the network error, not the key error.
      if (!NetworkUtils.isNetworkConnected(context)) {
        callBack.onFailure(ErrorFactory.createNetworkError());
        return;
      }

      if (!SdkState.isNotBlank(pubKey)) {
        callBack.onFailure(ErrorFactory.createClientError("Publish Key not found."));
        return;
      }


      // The deviceModel field is filled from getDeviceUuid.
      UserRequest userRequest = new UserRequest();
      userRequest.setDeviceModel(deviceModel);
      userRequest.setDescription(deviceToken);
      // The description argument becomes the device UUID, and the stored device token is sent as
      // the description. A blank argument is not rejected here.
      userRequest.setDeviceUuid(description);


      // Unregistered apps take the app-key path, which also writes the default settings and sends
      // the publish key; registered apps instead send the stored user id to registerUser. For
      // example, before initialization completes, isRegistered is false, so createUserWithAppKey
      // is used.
      if(!InitResponse.isRegistered(context)) {
        applyDefaultSettings(context);
        userRequest.setAppKey(pubKey);
        UserResponse.getService().createUserWithAppKey(context, userRequest, callBack);
        return;
      }

      userRequest.setUserId(userId);
      UserResponse.getService().registerUser(context, userRequest, callBack);

    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Follows the same pattern as createUser, but also requires a non-blank uniqueId. It calls
   * updateUserWithAppKey or updateUser depending on whether the app is registered.
   */
  @Override
  public void getUser(Context context, String uniqueId, DorriBexCallBack callBack)
      throws WrappedException {
    try {

      String pubKey = StorageHolder.getStorage().getPublishKey(context);
      String deviceModel = UserResponse.getService().getDeviceUuid(context);
      String userId = StorageHolder.getStorage().getUserId(context);
      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);

      // The order of checks is network, publish key, then uniqueId, and each failure goes only to
      // callBack.onFailure.
      if (!NetworkUtils.isNetworkConnected(context)) {
        callBack.onFailure(ErrorFactory.createNetworkError());
        return;
      }

      if (!SdkState.isNotBlank(pubKey)) {
        callBack.onFailure(ErrorFactory.createClientError("Publish Key not found."));
        return;
      }

      if (!SdkState.isNotBlank(uniqueId)) {
        callBack.onFailure(ErrorFactory.createClientError("User id not found."));
        return;
      }


      UserRequest userRequest = new UserRequest();
      userRequest.setDeviceModel(deviceModel);
      userRequest.setDescription(deviceToken);
      // uniqueId is sent in the device token field, and the stored device token goes into
      // description. The stored user id is added only on the registered path below.
      userRequest.setDeviceToken(uniqueId);


      if(!InitResponse.isRegistered(context)) {
        applyDefaultSettings(context);
        userRequest.setAppKey(pubKey);
        UserResponse.getService().updateUserWithAppKey(context, userRequest, callBack);
        return;
      }

      userRequest.setUserId(userId);
      UserResponse.getService().updateUser(context, userRequest, callBack);

    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Unlike the other callback methods, the argument is checked before the network, so a blank
   * description fails with the client error even while offline.
   */
  @Override
  public void setDescription(Context context, String description, DorriBexCallBack callBack)
      throws WrappedException {
    try {

      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);
      String userId = StorageHolder.getStorage().getUserId(context);

      if (!SdkState.isNotBlank(description)) {
        callBack.onFailure(ErrorFactory.createClientError("Description not found."));
        return;
      }

      if (!NetworkUtils.isNetworkConnected(context)) {
        callBack.onFailure(ErrorFactory.createNetworkError());
        return;
      }

      // Both stored values must be non-blank; either one missing gives the same "UserId not
      // initialized." failure.
      if (!SdkState.isNotBlank(userId) || !SdkState.isNotBlank(deviceToken)) {
        callBack.onFailure(ErrorFactory.createClientError("UserId not initialized."));
        return;
      }
      UserRequest userRequest = new UserRequest();
      userRequest.setUserId(userId);
      userRequest.setDeviceToken(deviceToken);
      userRequest.setDescription(description);

      UserResponse.getService().updateDescription(context, userRequest, callBack);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * The three flags are copied into the request unchanged, and only the network and the stored ids
   * are checked. setEventPreferences receives the callback and reports the result.
   */
  @Override
  public void toggleEvents(Context context, boolean trip, boolean geofence, boolean motion,
      DorriBexEventsCallback eventsCallback) throws WrappedException {
    try {


      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);
      String userId = StorageHolder.getStorage().getUserId(context);

      if (!NetworkUtils.isNetworkConnected(context)) {
        eventsCallback.onFailure(ErrorFactory.createNetworkError());
        return;
      }

      if (!SdkState.isNotBlank(userId) || !SdkState.isNotBlank(deviceToken)) {
        eventsCallback.onFailure(ErrorFactory.createClientError("UserId not initialized."));
        return;
      }
      UserRequest userRequest = new UserRequest();
      userRequest.setUserId(userId);
      userRequest.setDeviceToken(deviceToken);
      userRequest.setGeofenceEvents(geofence);
      userRequest.setTripsEvents(trip);
      userRequest.setMotionEvents(motion);

      UserResponse.getService().setEventPreferences(context, userRequest, eventsCallback);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Reads the same values as getUser but needs no argument. It fetches the server's current event
   * settings through fetchEventSettings.
   */
  @Override
  public void getEventsStatus(Context context, DorriBexEventsCallback eventsCallback)
      throws WrappedException {
    try {
      String pubKey = StorageHolder.getStorage().getPublishKey(context);
      String deviceModel = UserResponse.getService().getDeviceUuid(context);
      String userId = StorageHolder.getStorage().getUserId(context);
      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);

      if (!NetworkUtils.isNetworkConnected(context)) {
        eventsCallback.onFailure(ErrorFactory.createNetworkError());
        return;
      }

      if (!SdkState.isNotBlank(pubKey)) {
        eventsCallback.onFailure(ErrorFactory.createClientError("Publish Key not found."));
        return;
      }

      // Only the device token is required here. The stored user id is put into the request even
      // when it is blank.
      if (!SdkState.isNotBlank(deviceToken)) {
        eventsCallback.onFailure(ErrorFactory.createClientError("User id not found."));
        return;
      }


      UserRequest userRequest = new UserRequest();
      userRequest.setUserId(userId);
      userRequest.setDeviceModel(deviceModel);
      userRequest.setDeviceToken(deviceToken);

      UserResponse.getService().fetchEventSettings(context, userRequest, eventsCallback);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Checks run in this order: trip id, network, Google Play services, fine-location permission
   * together with enabled location services, stored ids, and finally the tracking flag.
   * Play-services and location failures are reported through createTimeoutError, the others
   * through client or network errors. desc is not validated and may be blank.
   */
  @Override
  public void startTrip(Context context, String tripId, String desc,
      DorriBexTripCallBack tripCallBack) throws WrappedException {
    try {

      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);
      String userId = StorageHolder.getStorage().getUserId(context);

      if (!SdkState.isNotBlank(tripId)) {
        tripCallBack.onFailure(ErrorFactory.createClientError("Trip id not found."));
        return;
      }

      if (!NetworkUtils.isNetworkConnected(context)) {
        tripCallBack.onFailure(ErrorFactory.createNetworkError());
        return;
      }

      if (!DeviceChecks.isPlayServicesAvailable(context)) {
        tripCallBack.onFailure(
            ErrorFactory.createTimeoutError("Install or Update Google play service."));
        return;
      }

      // Both conditions share one failure. Permission granted with location services switched off
      // still fails with the same message.
      if (!DeviceChecks.hasFineLocationPermission(context) || !DeviceChecks.isLocationServiceEnabled(
          context)) {
        tripCallBack.onFailure(ErrorFactory.createTimeoutError(
            "ACCESS_FINE_LOCATION permission not granted or Location services not enabled."));
        return;
      }

      if (!SdkState.isNotBlank(userId) || !SdkState.isNotBlank(deviceToken)) {
        tripCallBack.onFailure(ErrorFactory.createClientError("UserId not initialized."));
        return;
      }

      // The flag is set by startTracking and cleared by stopTracking. After stopTracking, every
      // trip call fails here even when all device checks pass.
      if (!StorageHolder.getStorage().isSdkTracking(context)) {
        tripCallBack.onFailure(ErrorFactory.createTimeoutError("Location tracking not started."));
        return;
      }

      UserRequest userRequest = new UserRequest();
      // This action string tells TripLoader.sendTripRequest what to do. The four trip methods differ
      // mainly in this string.
      userRequest.setAction("intent.action.start.trip");
      userRequest.setUserId(userId);
      userRequest.setDeviceToken(deviceToken);
      userRequest.setTripId(tripId);
      // Only startTrip sends a description; resume, pause and end send just the action, ids and
      // trip id.
      userRequest.setDescription(desc);

      TripUpdateRequest.getTripLoader().sendTripRequest(context, userRequest, tripCallBack);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Runs the same checks in the same order as startTrip, then sends the resume action without a
   * description.
   */
  @Override
  public void resumeTrip(Context context, String tripId, DorriBexTripCallBack tripCallBack)
      throws WrappedException {
    try {
      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);
      String userId = StorageHolder.getStorage().getUserId(context);

      if (!SdkState.isNotBlank(tripId)) {
        tripCallBack.onFailure(ErrorFactory.createClientError("Trip id not found."));
        return;
      }

      if (!NetworkUtils.isNetworkConnected(context)) {
        tripCallBack.onFailure(ErrorFactory.createNetworkError());
        return;
      }

      if (!DeviceChecks.isPlayServicesAvailable(context)) {
        tripCallBack.onFailure(
            ErrorFactory.createTimeoutError("Install or Update Google play service."));
        return;
      }

      if (!DeviceChecks.hasFineLocationPermission(context) || !DeviceChecks.isLocationServiceEnabled(
          context)) {
        tripCallBack.onFailure(ErrorFactory.createTimeoutError(
            "ACCESS_FINE_LOCATION permission not granted or Location services not enabled."));
        return;
      }

      if (!SdkState.isNotBlank(userId) || !SdkState.isNotBlank(deviceToken)) {
        tripCallBack.onFailure(ErrorFactory.createClientError("UserId not initialized."));
        return;
      }

      if (!StorageHolder.getStorage().isSdkTracking(context)) {
        tripCallBack.onFailure(ErrorFactory.createTimeoutError("Location tracking not started."));
        return;
      }

      UserRequest userRequest = new UserRequest();
      userRequest.setAction("intent.action.resume.trip");
      userRequest.setUserId(userId);
      userRequest.setDeviceToken(deviceToken);
      userRequest.setTripId(tripId);

      TripUpdateRequest.getTripLoader().sendTripRequest(context, userRequest, tripCallBack);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Runs the same checks as resumeTrip and differs only in the pause action string.
   */
  @Override
  public void pauseTrip(Context context, String tripId, DorriBexTripCallBack tripCallBack)
      throws WrappedException {
    try {
      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);
      String userId = StorageHolder.getStorage().getUserId(context);

      if (!SdkState.isNotBlank(tripId)) {
        tripCallBack.onFailure(ErrorFactory.createClientError("Trip id not found."));
        return;
      }

      if (!NetworkUtils.isNetworkConnected(context)) {
        tripCallBack.onFailure(ErrorFactory.createNetworkError());
        return;
      }

      if (!DeviceChecks.isPlayServicesAvailable(context)) {
        tripCallBack.onFailure(
            ErrorFactory.createTimeoutError("Install or Update Google play service."));
        return;
      }

      if (!DeviceChecks.hasFineLocationPermission(context) || !DeviceChecks.isLocationServiceEnabled(
          context)) {
        tripCallBack.onFailure(ErrorFactory.createTimeoutError(
            "ACCESS_FINE_LOCATION permission not granted or Location services not enabled."));
        return;
      }

      if (!SdkState.isNotBlank(userId) || !SdkState.isNotBlank(deviceToken)) {
        tripCallBack.onFailure(ErrorFactory.createClientError("UserId not initialized."));
        return;
      }

      if (!StorageHolder.getStorage().isSdkTracking(context)) {
        tripCallBack.onFailure(ErrorFactory.createTimeoutError("Location tracking not started."));
        return;
      }

      UserRequest userRequest = new UserRequest();
      userRequest.setAction("intent.action.pause.trip");
      userRequest.setUserId(userId);
      userRequest.setDeviceToken(deviceToken);
      userRequest.setTripId(tripId);

      TripUpdateRequest.getTripLoader().sendTripRequest(context, userRequest, tripCallBack);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Runs the same checks as resumeTrip and differs only in the end action string.
   */
  @Override
  public void endTrip(Context context, String tripId, DorriBexTripCallBack tripCallBack)
      throws WrappedException {
    try {
      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);
      String userId = StorageHolder.getStorage().getUserId(context);

      if (!SdkState.isNotBlank(tripId)) {
        tripCallBack.onFailure(ErrorFactory.createClientError("Trip id not found."));
        return;
      }

      if (!NetworkUtils.isNetworkConnected(context)) {
        tripCallBack.onFailure(ErrorFactory.createNetworkError());
        return;
      }

      if (!DeviceChecks.isPlayServicesAvailable(context)) {
        tripCallBack.onFailure(
            ErrorFactory.createTimeoutError("Install or Update Google play service."));
        return;
      }

      if (!DeviceChecks.hasFineLocationPermission(context) || !DeviceChecks.isLocationServiceEnabled(
          context)) {
        tripCallBack.onFailure(ErrorFactory.createTimeoutError(
            "ACCESS_FINE_LOCATION permission not granted or Location services not enabled."));
        return;
      }

      if (!SdkState.isNotBlank(userId) || !SdkState.isNotBlank(deviceToken)) {
        tripCallBack.onFailure(ErrorFactory.createClientError("UserId not initialized."));
        return;
      }

      if (!StorageHolder.getStorage().isSdkTracking(context)) {
        tripCallBack.onFailure(ErrorFactory.createTimeoutError("Location tracking not started."));
        return;
      }

      UserRequest userRequest = new UserRequest();
      userRequest.setAction("intent.action.end.trip");
      userRequest.setUserId(userId);
      userRequest.setDeviceToken(deviceToken);
      userRequest.setTripId(tripId);

      TripUpdateRequest.getTripLoader().sendTripRequest(context, userRequest, tripCallBack);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Lists trips through fetchTrips instead of sendTripRequest. It skips the Play-services and
   * location checks that the other trip calls make.
   */
  @Override
  public void activeTrips(Context context, final DorriBexTripsCallBack tripsCallBack)
      throws WrappedException {
    try {
      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);
      String userId = StorageHolder.getStorage().getUserId(context);

      // The tracking flag is checked first. When tracking is off, the failure is the tracking
      // error even if the device is also offline.
      if (!StorageHolder.getStorage().isSdkTracking(context)) {
        tripsCallBack.onFailure(ErrorFactory.createTimeoutError("Location tracking not started."));
        return;
      }

      if (!NetworkUtils.isNetworkConnected(context)) {
        tripsCallBack.onFailure(ErrorFactory.createNetworkError());
        return;
      }

      if (!SdkState.isNotBlank(userId) || !SdkState.isNotBlank(deviceToken)) {
        tripsCallBack.onFailure(ErrorFactory.createClientError("UserId not initialized."));
        return;
      }

      UserRequest userRequest = new UserRequest();
      userRequest.setUserId(userId);
      userRequest.setDeviceToken(deviceToken);

      TripUpdateRequest.getTripLoader().fetchTrips(context, userRequest, tripsCallBack);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Delegates to the campaign handler and returns its Bundle unchanged. There are no checks on map
   * here.
   */
  @Override
  public Bundle notificationReceiveHandler(Map<String, String> map) throws WrappedException {
    try {
      return CampaignHandlerProvider.getCampaignHandler().buildCampaignBundle(map);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * The campaign id is read from the intent before the stored ids are checked. A failure inside
   * getCampaignId is therefore wrapped even when the user is not initialized.
   */
  @Override
  public void notificationOpenedHandler(Context context, Intent intent) throws WrappedException {
    try {
      String userId = StorageHolder.getStorage().getUserId(context);
      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);
      String id = CampaignHandlerProvider.getCampaignId(intent);
      // Missing stored ids are logged as GS402, while a blank campaign id below returns without a
      // log entry.
      if (!SdkState.isNotBlank(userId) || !SdkState.isNotBlank(deviceToken)) {
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS402.toString(),
                "UserId not initialized.");
        return;
      }
      if (!SdkState.isNotBlank(id)) {
        return;
      }
      // The update is sent with the stored user id only; the device token is checked above but not
      // passed on.
      CampaignHandlerProvider.getCampaignHandler().updateCampaignId(context, userId, id);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Only the device token is checked, not the user id. The tracking flag is set only when every
   * check passes, and each failure logs GS402 or GS408 and leaves the flag unchanged.
   */
  @Override
  public void startTracking(Context context) throws WrappedException {
    try {

      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);

      if (!SdkState.isNotBlank(deviceToken)) {
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS402.toString(), "User id not found.");
        return;
      }

      if (!DeviceChecks.isPlayServicesAvailable(context)) {
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS408.toString(), "Install or Update Google play service.");
        return;
      }

      // The activity-recognition and background-location checks apply only when
      // DeviceChecks.isQOrLater() is true. On earlier versions only Play services and fine
      // location are checked.
      if(DeviceChecks.isQOrLater() && !DeviceChecks.hasActivityRecognitionPermission(context)){
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS408.toString(), "ACTIVITY_RECOGNITION permission not granted.");
        return;
      }

      if (!DeviceChecks.hasFineLocationPermission(context) || !DeviceChecks.isLocationServiceEnabled(
              context)) {
          DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS408.toString(), "ACCESS_FINE_LOCATION permission not granted or Location services not enabled.");
        return;
      }

      if(DeviceChecks.isQOrLater() && !DeviceChecks.hasBackgroundLocationPermission(context)){
          DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS408.toString(), "ACCESS_BACKGROUND_LOCATION permission not granted.");
        return;
      }

      LogDbHelper.getInstance(context).writeLog("Started tracking");
      // The flag is stored before MotionController.start. If start throws, the flag stays set and
      // the exception is wrapped.
      StorageHolder.getStorage().setSdkTracking(context);
      DorriBexLog.info("Location tracking started.");
      MotionController.getInstance().start(context);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * No checks are made, so every step runs even if tracking was never started. A log entry is
   * written, the flag is cleared and MotionController is stopped, in that order.
   */
  @Override
  public void stopTracking(Context context) throws WrappedException {
    try {
      LogDbHelper.getInstance(context).writeLog("Stopped tracking");
      StorageHolder.getStorage().clearSdkTracking(context);
      DorriBexLog.info("Location tracking stopped.");
      MotionController.getInstance().stop(context);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Returns the same stored flag that gates the trip calls and activeTrips.
   */
  @Override
  public boolean isLocationTracking(Context context) throws WrappedException {
    try {
      return StorageHolder.getStorage().isSdkTracking(context);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Network is checked before the stored ids, and both ids are handed to the logout manager
   * together with the callback.
   */
  @Override
  public void logout(final Context context, final DorriBexLogoutCallBack logoutCallBack)
      throws WrappedException {
    try {
      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);
      String userId = StorageHolder.getStorage().getUserId(context);

      if (!NetworkUtils.isNetworkConnected(context)) {
        logoutCallBack.onFailure(ErrorFactory.createNetworkError());
        return;
      }

      // Fails only when both values are blank. If either one is present, the call goes on and
      // passes both, including the blank one.
      if (!SdkState.isNotBlank(userId) && !SdkState.isNotBlank(deviceToken)) {
        logoutCallBack.onFailure(ErrorFactory.createClientError("UserId not initialized."));
        return;
      }
      LogoutResponse.getLogoutManager().logout(context, userId, deviceToken,logoutCallBack);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Needs no stored user or network. Only Play services and fine location with enabled location
   * services are checked, and accuracy is passed through without a range check.
   */
  @Override
  public void getCurrentLocation(Context context, int accuracy, DorriBexLocationCallback locationCallback) throws WrappedException {
    try {

      if (!DeviceChecks.isPlayServicesAvailable(context)) {
        locationCallback.onFailure(
                ErrorFactory.createTimeoutError("Install or Update Google play service."));
        return;
      }

      if(!DeviceChecks.hasFineLocationPermission(context) || !DeviceChecks.isLocationServiceEnabled(context)){
        locationCallback.onFailure(ErrorFactory.createTimeoutError(
                "ACCESS_FINE_LOCATION permission not granted or Location services not enabled."));
        return;
      }

      LocationUtils.getLocationProvider().startLocationService(context, accuracy, locationCallback);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Sends a location update through the motion activity provider. Its checks match startTracking,
   * plus a minimum accuracy and a network check, and each failure is only logged.
   */
  @Override
  public void updateCurrentLocation(Context context, int accuracy) throws WrappedException {
    try {

      // Accuracy must be at least 15. For example, 14 is logged as GS402 and returns, while 15
      // goes on to the remaining checks.
      if(accuracy < 15) {
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS402.toString(),
                "Accuracy cannot be less than 15");
        return;
      }

      String deviceToken = StorageHolder.getStorage().getDeviceToken(context);

      if (!SdkState.isNotBlank(deviceToken)) {
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS402.toString(),
                "User id not found.");
        return;
      }

      if (!DeviceChecks.isPlayServicesAvailable(context)) {
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS408.toString(),
                "Install or Update Google play service.");
        return;
      }

      if(DeviceChecks.isQOrLater() && !DeviceChecks.hasActivityRecognitionPermission(context)){
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS408.toString(), "ACTIVITY_RECOGNITION permission not granted.");
        return;
      }

      // Unlike startTracking, this also needs a network connection, checked after the activity
      // recognition permission.
      if (!NetworkUtils.isNetworkConnected(context)) {
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS500.toString(),
                "Network error, Please try again.");
        return;
      }

      if (!DeviceChecks.hasFineLocationPermission(context) || !DeviceChecks.isLocationServiceEnabled(
              context)) {
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS408.toString(),
                "ACCESS_FINE_LOCATION permission not granted or Location services not enabled.");
        return;
      }

      if(DeviceChecks.isQOrLater() && !DeviceChecks.hasBackgroundLocationPermission(context)){
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS408.toString(), "ACCESS_BACKGROUND_LOCATION permission not granted.");
        return;
      }
      // Uses the accuracy unchanged, so any value from 15 upward reaches updateLocation.
      MotionUtils.getActivityProvider().updateLocation(context, accuracy);
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  @Override
  public void setTrackingInAppState(Context context, DorriBex.Type[] type) throws WrappedException {
    try {
      // The type array is rejected when SdkState.isArray fails or when it gives no foreground type
      // names. Nothing is stored in either case.
      if (!SdkState.isArray(type) || SdkState.getAppStateTypeNames(type).size() == 0) {
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS402.toString(),
                "Invalid app state settings!");
        return;
      }

      // The name list is computed a second time from the same array, and this second result is the
      // one stored and logged.
      List<String> stringList = SdkState.getAppStateTypeNames(type);

      StorageHolder.getStorage().setAppSettings(context, stringList);
      // MotionController.start runs here even if tracking has not been enabled through
      // startTracking.
      MotionController.getInstance().start(context);
      // TextUtils.join puts ", " between names, so two names X and Y give "X, Y". The log entry
      // becomes "APP STATE" followed directly by that text.
      String commaSeparated = TextUtils.join(", ", stringList);
      if (commaSeparated != null) {
        LogDbHelper.getInstance(context)
                .writeLog("APP STATE" + commaSeparated);
      }
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  @Override
  public void setTrackingInMotion(Context context, DorriBex.Type[] type) throws WrappedException {
    try {
      // This is the same validation as setTrackingInAppState, but it uses motion type names.
      if (!SdkState.isArray(type) || SdkState.getMotionTypeNames(type).size() == 0) {
        DorriBexLog.logErrorWithDetail(ErrorFactory.ErrorCode.GS402.toString(),
                "Invalid motion settings!");
        return;
      }

      List<String> stringList = SdkState.getMotionTypeNames(type);
      // The joined string is built before storing, and the log entry is written only after the
      // settings are stored and the controller is refreshed.
      String commaSeparated = TextUtils.join(", ", stringList);
      StorageHolder.getStorage().setMotionSettings(context, stringList);
      // Calls refresh, not start, after the new motion list is stored, so the controller runs with
      // that list already in storage.
      MotionController.getInstance().refresh(context);
      if (commaSeparated != null) {
        LogDbHelper.getInstance(context)
                .writeLog("MOTION SETTINGS" + commaSeparated);
      }
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * resId is resolved to its entry name, and that name is then looked up among drawables in the
   * app's own package. An id whose name has no drawable of the same name gives 0 and is rejected.
   * An unknown resId makes getResourceEntryName throw; the exception is caught and logged with the
   * same message.
   */
  @Override
  public void setNotificationIconAndText(Context context, int resId, String title){
    try {
      if(resId == 0){
        DorriBexLog.logError("Resource ID not found");
        return;
      }
      if(!SdkState.isNotBlank(title)){
        DorriBexLog.logError("Title not found");
        return;
      }
      int drawableId = context.getResources().getIdentifier(context.getResources().getResourceEntryName(resId), "drawable", context.getPackageName());
      if(drawableId == 0){
        DorriBexLog.logError("Resource ID not found");
        return;
      }

      // The title is stored before the icon, and the icon stored is the original resId, not the
      // looked-up drawableId.
      StorageHolder.getStorage().setNotificationTitle(context, title);
      StorageHolder.getStorage().setNotificationIcon(context, resId);
    } catch (Exception e) {
      DorriBexLog.logError("Resource ID not found");
    }
  }

  /**
   * Only writes the flag to storage; nothing else in this class reads it.
   */
  @Override
  public void logger(Context context, boolean enable) throws WrappedException {
    try{
      StorageHolder.getStorage().setLogger(context, enable);
    }catch (Exception e){
      throw new WrappedException(e);
    }
  }

  /**
   * Writes the ALWAYS_ON app-state names and the ALL motion names through the same setters as
   * setTrackingInAppState and setTrackingInMotion. It does not start or refresh MotionController.
   * It is called from initialize and from the unregistered paths of createUser and getUser.
   */
  private static void applyDefaultSettings(Context application) {
    List<String> stringList = SdkState.getAppStateTypeNames(new DorriBex.Type[]{ DorriBex.Type.ALWAYS_ON });
    StorageHolder.getStorage().setAppSettings(application, stringList);
    List<String> stringListMotion = SdkState.getMotionTypeNames(new DorriBex.Type[]{ DorriBex.Type.ALL });
    StorageHolder.getStorage().setMotionSettings(application, stringListMotion);
  }
}
