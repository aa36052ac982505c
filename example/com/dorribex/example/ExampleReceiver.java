package com.dorribex.example;

import android.content.Context;
import android.location.Location;

import com.dorribex.lib.location.services.DorriBexReceiver;
import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.DorriBexUser;

/**
 * Prints each location update that the SDK broadcasts to the app.
 */
public class ExampleReceiver extends DorriBexReceiver {

    static int updates;

    @Override
    public void onLocationUpdated(Context context, Location location, DorriBexUser user, String activity) {
        updates++;
        System.out.println("  location update: " + location.getLatitude() + ", " + location.getLongitude()
                + " user " + user.getUserId() + " activity " + activity);
    }

    @Override
    public void onError(Context context, DorriBexError error) {
        System.out.println("  location error: " + error.getErrorCode() + " " + error.getErrorMessage());
    }
}
