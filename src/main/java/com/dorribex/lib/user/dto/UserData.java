/*
 * Holds the "data" object of a user API answer, filled by Gson through the SerializedName keys and
 * read by UserServiceImpl's toUser and toEvents. The event flags are Boolean, so a key missing
 * from the JSON leaves null.
 */
package com.dorribex.lib.user.dto;

import com.google.gson.annotations.SerializedName;

public class UserData {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("description")
    private String description;
    @SerializedName("geofence_events")
    private Boolean geofenceEvents;
    @SerializedName("trips_events")
    private Boolean tripsEvents;
    @SerializedName("motion_events")
    private Boolean motionEvents;

    public String getUserId() {
        return userId;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getGeofenceEvents() {
        return geofenceEvents;
    }

    public Boolean getTripsEvents() {
        return tripsEvents;
    }

    public Boolean getMotionEvents() {
        return motionEvents;
    }
}
