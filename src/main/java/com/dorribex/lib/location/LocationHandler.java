/*
 * Declares the location operations that DefaultLocationHandler implements: starting the location
 * service, recording fixes and online status, uploading one fix or all stored fixes with an access
 * token and account id, and broadcasting a fix or error message.
 */
package com.dorribex.lib.location;

import android.content.Context;
import android.location.Location;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.callback.DorriBexLocationCallback;
import com.dorribex.lib.exception.WrappedException;

public interface LocationHandler {
  void startLocationService(Context context, int accuracy, DorriBexLocationCallback callback);

  void recordLocation(Context context, Location location, boolean isOnline, DorriBex.Type motionType)
      throws WrappedException;

  void recordLocationStatus(Context context, boolean isOnline);

  void sendStoredLocations(Context context, String accessToken, String accountId);

  void uploadLocation(Context context, Location location);

  void broadcastLocation(Context context, Location location, DorriBex.Type type, String errorMessage);
}
