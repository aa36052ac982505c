package com.dorribex.lib.model;

import androidx.annotation.Keep;

/**
 * There is no constructor that sets flags, so each flag stays null until its setter is called.
 */
@Keep
public class DorriBexEvents {

    private Boolean geofenceEventsActive;
    private Boolean tripEventsActive;
    private Boolean activityEventsActive;

    /**
     * method is used for checking the geofence events active or not
     *
     * @return Boolean
     */
    public Boolean isGeofenceEventsActive() {
        // Returns null if the setter was never called, and unboxing that value throws.
        return geofenceEventsActive;
    }

    /**
     * Set geofence events active or not
     *
     * @param geofenceEventsActive
     */
    public void setGeofenceEventsActive(Boolean geofenceEventsActive) {
        this.geofenceEventsActive = geofenceEventsActive;
    }

    /**
     * method is used for checking the trip events active or not
     *
     * @return Boolean
     */
    public Boolean isTripEventsActive() {
        return tripEventsActive;
    }

    /**
     * Set trip events active or not
     *
     * @param tripEventsActive
     */
    public void setTripEventsActive(Boolean tripEventsActive) {
        this.tripEventsActive = tripEventsActive;
    }

    /**
     * method is used for checking the activity events active or not
     *
     * @return Boolean
     */
    public Boolean isActivityEventsActive() {
        return activityEventsActive;
    }

    /**
     * Set activity events active or not
     *
     * @param activityEventsActive
     */
    public void setActivityEventsActive(Boolean activityEventsActive) {
        this.activityEventsActive = activityEventsActive;
    }
}
