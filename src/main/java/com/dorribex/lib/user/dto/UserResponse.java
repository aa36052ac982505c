/*
 * Gson target for user API answers. Only the "data" and "error" objects have getters; the
 * top-level user and device fields can only be set. The class also hosts the shared UserService,
 * created lazily by getService as a UserServiceImpl, and a StoredKey enum naming user id, UUID and
 * device token.
 */
package com.dorribex.lib.user.dto;

import com.dorribex.lib.model.ErrorResponse;
import com.dorribex.lib.user.UserService;
import com.dorribex.lib.user.UserServiceImpl;
import com.google.gson.annotations.SerializedName;

public class UserResponse {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("description")
    private String description;
    @SerializedName("device_token")
    private String deviceToken;
    @SerializedName("device_uuid")
    private String deviceUuid;
    @SerializedName("brand")
    private String brand;
    @SerializedName("model")
    private String model;
    @SerializedName("os_version")
    private String osVersion;
    @SerializedName("sdk_version")
    private String sdkVersion;
    @SerializedName("geofence_events")
    private Boolean geofenceEvents;
    @SerializedName("trips_events")
    private Boolean tripsEvents;
    @SerializedName("motion_events")
    private Boolean motionEvents;
    /**
     * Read by UserServiceImpl through getData; toUser and toEvents both dereference it, so a
     * success answer must include it.
     */
    @SerializedName("data")
    private UserData data;
    /**
     * The parsed error object of the answer, exposed through getError.
     */
    @SerializedName("error")
    private ErrorResponse error;
    /**
     * Holds the instance getService hands out; it stays null until the first call.
     */
    private static UserService service;

    public enum StoredKey {
        USER_ID, UUID, DEVICE_TOKEN
    }

    public static UserService getService(){
        // The instance is built on first use and reused after that. UserServiceImpl has no fields,
        // so any instance behaves the same.
        if(service == null){
            service = new UserServiceImpl();
        }
        return service;
    }

    public UserData getData() {
        return data;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setGeofenceEvents(Boolean geofenceEvents) {
        this.geofenceEvents = geofenceEvents;
    }

    public void setTripsEvents(Boolean tripsEvents) {
        this.tripsEvents = tripsEvents;
    }

    public void setMotionEvents(Boolean motionEvents) {
        this.motionEvents = motionEvents;
    }

    public ErrorResponse getError() {
        return error;
    }

}
