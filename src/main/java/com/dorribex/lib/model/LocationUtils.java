package com.dorribex.lib.model;

import android.location.Location;

import com.dorribex.lib.DorriBex.Type;
import com.dorribex.lib.location.DefaultLocationHandler;
import com.dorribex.lib.location.LocationHandler;
import com.dorribex.lib.util.LocationTimes;

public class LocationUtils {

    private static LocationHandler locationProvider;

    public static LocationHandler getLocationProvider() {
        if (locationProvider == null) locationProvider = new DefaultLocationHandler();
        return locationProvider;
    }

    public static long computeSpeed(Location newLocation, Location oldLocation) {
        if (newLocation != null && oldLocation != null) {
            try {
                double distance = newLocation.distanceTo(oldLocation); // in meters
                // whole seconds of the time difference, converted to hours
                double time = (LocationTimes.getDate(newLocation).getTime() - LocationTimes.getDate(oldLocation).getTime()) / 1000L / 3600.0F;
                double speed = distance / 1000.0 / time; //km/h
                // fixes less than a whole second apart give no time, so no speed
                return Double.isNaN(speed) || Double.isInfinite(speed) ? 0 : (speed <= 0 ? 0 : Math.round(speed)); // return in km/h
            } catch (Exception ignored) { }
        }
        return 0;
    }

    public static boolean isDistanceSignificant(Location oldLocation, Location newLocation, Type type, long speed) {
        if (oldLocation == null || newLocation == null) return true;
        boolean isSignificant = true;

        // distance between two locations in meters
        double distance = newLocation.distanceTo(oldLocation);

        // for walk, bicycle and running the distance must exceed 30 meters
        if (type.equals(Type.WALK) || type.equals(Type.BICYCLE) || type.equals(Type.RUNNING)) {
            isSignificant = distance > 30;
        } else if (type.equals(Type.DRIVE)) {
            // for drive with speed between 0 and 20 Km/h the distance must exceed 100 meters
            if (speed >= 0 && speed <= 20) {
                isSignificant = distance > 100;
            } else if (speed >= 21 && speed <= 40) {
                // for drive with speed between 21 and 40 Km/h the distance must exceed 150 meters
                isSignificant = distance > 150;
            } else if (speed >= 41) {
                // for drive with speed of 41 Km/h or more the distance must exceed 200 meters
                isSignificant = distance > 200;
            } else {
                // for drive with negative speed the distance must exceed 100 meters
                isSignificant = distance > 100;
            }
        }
        return isSignificant;
    }

    public enum LocationKey {
        LOCATION,
        LATITUDE,
        LONGITUDE,
        TIME,
        SPEED,
        ACCURACY,
        RECEIVER
    }
}
