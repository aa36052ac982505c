package com.dorribex.lib.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.dorribex.lib.util.DeviceChecks;

/**
 * Requests locations until one is accepted, delivering the updates on its own background looper.
 */
public class LocationRequester {
  private final Context context;
  private final LocationResultListener listener;
  private LocationManager locationManager;
  private HandlerThread handlerThread;
  private Looper looper;
  private final int accuracyThreshold;
  private long startTime;

  /**
   * The {@link LocationRequester} class constructor. Here
   * we assign context and listener and start a background thread whose looper receives the updates.
   *
   * @param context           Context.
   * @param listener          Location update as callback.
   * @param accuracyThreshold Accuracy at which a location is accepted.
   */

  public LocationRequester(Context context,
                           LocationResultListener listener,
                           int accuracyThreshold) {
    this.context = context;
    this.listener = listener;
    this.accuracyThreshold = accuracyThreshold;
    // The ten-second window counts from construction, not from the request call, and is compared
    // with each fix's own time.
    this.startTime = System.currentTimeMillis();
    // Each instance starts a thread. It is quit when a location is accepted, when a request fails
    // its checks and when the updates are stopped.
    handlerThread = new HandlerThread("LocationThread");
    handlerThread.start();
    looper = handlerThread.getLooper();
  }

  /**
   * Request the fine location update.
   */

  public void requestFineLocation() {
    if (DeviceChecks.hasLocationPermission(context) && DeviceChecks.isLocationEnabled(context)) {
      Criteria criteria = new Criteria();
      criteria.setAccuracy(Criteria.ACCURACY_FINE);
      criteria.setPowerRequirement(Criteria.POWER_LOW);
      criteria.setSpeedRequired(false);
      criteria.setAltitudeRequired(true);
      criteria.setBearingRequired(false);
      criteria.setCostAllowed(false);
      locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      // Zero time and distance ask for every update. The criteria choose the provider, and
      // callbacks run on the background looper.
      locationManager.requestLocationUpdates(0L, 0.0f, criteria, locationListener, looper);
    } else {
      handlerThread.quit();
      // The same message is sent whether permission is missing or location services are off.
      listener.onLocationError(context,
          "ACCESS_FINE_LOCATION permission not granted or Location services not enabled.");
    }
  }

  /**
   * Request the GPS location.
   */

  public void requestGpsLocation() {
    if (DeviceChecks.hasLocationPermission(context) && DeviceChecks.isLocationEnabled(context)) {
      locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener, looper);
    } else {
      handlerThread.quit();
      listener.onLocationError(context,
          "ACCESS_FINE_LOCATION permission not granted or Location services not enabled.");
    }
  }

  /**
   * Stop request for location update.
   */

  public void stopLocationUpdates() {
    // locationManager stays null until a request passes its checks, so stopping before that only
    // ends the thread.
    if (locationManager != null) {
      locationManager.removeUpdates(locationListener);
    }
    handlerThread.quit();
  }

  /**
   * Delivers the first non-mock location that is accurate enough or was taken
   * more than ten seconds after the start, then stops the updates.
   */

  private LocationListener locationListener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      try {
        if (!DeviceChecks.isMockLocation(context, location)) {
          long tillNow = location.getTime();
          long locationUpdateTime = tillNow - startTime;
          // A fix is accepted if it is more than 10000 ms after start or within the threshold.
          // With threshold 50, a fix at 4 s with accuracy 80 is skipped, while a fix at 11 s with
          // accuracy 80 is accepted.
          if (locationUpdateTime > 10 * 1000 || location.getAccuracy() <= accuracyThreshold) {
            // The looper is quit before updates are removed, so fixes already queued are not
            // processed after this one.
            if (handlerThread != null) {
              handlerThread.quit();
            }
            stopLocationUpdates();
            listener.onLocationResult(context, location);
          }
        } else {
          // Mock fixes do not stop updates, so this error can be reported once per update.
          listener.onLocationError(context, "Mock application is in use.");
        }
      } catch (Exception e) {
      }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
  };
}
