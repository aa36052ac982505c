/*
 * Carries the inputs of a UserService call: ids, device details, description, event flags, trip
 * data and a location. UserServiceImpl reads it and sends it again on every retry. On each
 * initialize or token refresh it overwrites userId with the new token, so the caller's own
 * instance changes during a call.
 */
package com.dorribex.lib.user.dto;

import android.location.Location;

import java.io.Serializable;

public class UserRequest implements Serializable{

    /**
     * Read only by createUserWithAppKey and updateUserWithAppKey. Retries after an unauthorized
     * answer take the app key from storage instead.
     */
    private String appKey;

    /**
     * In the getUserWithDevice calls this value is sent next to BatteryHelper's own device model,
     * so both reach the server.
     */
    private String deviceModel;
    /**
     * In updateUser a non-empty value switches to the API call that also sends the description.
     */
    private String description;
    private String deviceUuid;

    /**
     * Sent as the first argument of every API call in UserServiceImpl. After an initialize or
     * refresh it holds the token, not the value the caller set.
     */
    private String userId;
    /**
     * Passed directly in the getUserWithDevice calls; the other operations hand the whole request
     * to a RequestFactory builder.
     */
    private String deviceToken;
    private Boolean geofenceEvents;
    private Boolean tripsEvents;
    private Boolean motionEvents;
    private String tripId;
    private String action;
    private Location location;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public Boolean getGeofenceEvents() {
        return geofenceEvents;
    }

    public void setGeofenceEvents(Boolean geofenceEvents) {
        this.geofenceEvents = geofenceEvents;
    }

    public Boolean getTripsEvents() {
        return tripsEvents;
    }

    public void setTripsEvents(Boolean tripsEvents) {
        this.tripsEvents = tripsEvents;
    }

    public Boolean getMotionEvents() {
        return motionEvents;
    }

    public void setMotionEvents(Boolean motionEvents) {
        this.motionEvents = motionEvents;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
