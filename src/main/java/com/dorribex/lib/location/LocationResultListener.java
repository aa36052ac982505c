/*
 * Receives either an accepted location or an error message, each with the context.
 */
package com.dorribex.lib.location;

import android.content.Context;
import android.location.Location;

public interface LocationResultListener {
  void onLocationResult(Context context, Location location);

  void onLocationError(Context context, String message);
}
