/*
 * Gson model for the trip-create exchange, and also the holder of the TripLoader that
 * GSTripService uses. The setters fill the tracking fields: trip flags, ids, location, battery,
 * network and device states. getMsg and getError read the server's answer, and updateTrip wraps
 * msg in a DorriBexTrip. getTripLoader creates one TripLoaderImpl on its first call and returns
 * that same instance afterwards.
 */
package com.dorribex.lib.trip.response;

import com.dorribex.lib.model.ErrorResponse;
import com.dorribex.lib.trip.TripLoader;
import com.dorribex.lib.trip.TripLoaderImpl;
import com.google.gson.annotations.SerializedName;

/**
 * Domain model used for operations across the trip services lifecycle.
 */
public class TripUpdateRequest {

    /**
     * Static, so every GSTripService instance shares this loader. It plays no part in the JSON,
     * since Gson skips static fields by default.
     */
    private static TripLoader tripLoader;

    public static TripLoader getTripLoader() {
        if (tripLoader == null) {
            tripLoader = new TripLoaderImpl();
        }
        return tripLoader;
    }

    /**
     * Timestamps and the timezone offset are plain strings with no format check here, so whatever
     * the setter receives is written as is.
     */
    @SerializedName("trip_started_at")
    private String tripStartedAt;

    @SerializedName("trip_ended_at")
    private String tripEndedAt;

    /**
     * Boxed Booleans stay null until set, and Gson by default leaves null fields out of the JSON
     * it writes, so an unset flag is simply absent.
     */
    @SerializedName("start")
    private Boolean start;

    @SerializedName("end")
    private Boolean end;

    @SerializedName("trip_resume")
    private Boolean tripResume;

    @SerializedName("trip_pause")
    private Boolean tripPause;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("trip_id")
    private String tripId;

    @SerializedName("version")
    private String version;

    @SerializedName("description")
    private String description;

    /**
     * Primitive fields cannot be null: when unset they default to 0 or false and are still
     * written, so an unset latitude appears as 0.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("speed")
    private double speed;

    @SerializedName("accuracy")
    private double accuracy;

    @SerializedName("altitude")
    private double altitude;

    @SerializedName("gps_stat")
    private boolean gpsStat;

    @SerializedName("bat_stat")
    private String batStat;

    @SerializedName("net_stat")
    private boolean netStat;

    @SerializedName("app_stat")
    private String appStat;

    @SerializedName("activity")
    private String activity;

    @SerializedName("timezone_offset")
    private String timezoneOffset;

    @SerializedName("recorded_at")
    private String recordedAt;

    @SerializedName("battery_remaining")
    private long batteryRemaining;

    @SerializedName("bat_saver_mode")
    private boolean batSaverMode;

    @SerializedName("location_permission")
    private boolean locationPermission;

    @SerializedName("airplane_mode")
    private boolean airplaneMode;

    @SerializedName("motion_stat")
    private boolean motionStat;

    /**
     * Read by updateTrip as the success message wrapped in DorriBexTrip.
     */
    @SerializedName("msg")
    private String msg;

    /**
     * Filled from an "error" object in the body. updateTrip itself reads only msg, and failure
     * bodies are parsed from the raw Reader by ErrorFactory instead.
     */
    @SerializedName("error")
    private ErrorResponse error;

    /**
     * Each setter stores its argument unchanged with no checks, and null is accepted for the boxed
     * and String fields.
     */
    public void setStart(Boolean start) {
        this.start = start;
    }

    public void setEnd(Boolean end) {
        this.end = end;
    }

    public void setTripResume(Boolean tripResume) {
        this.tripResume = tripResume;
    }

    public void setTripPause(Boolean tripPause) {
        this.tripPause = tripPause;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTripStartedAt(String tripStartedAt) {
        this.tripStartedAt = tripStartedAt;
    }

    public void setTripEndedAt(String tripEndedAt) {
        this.tripEndedAt = tripEndedAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setGpsStat(boolean gpsStat) {
        this.gpsStat = gpsStat;
    }

    public void setBatStat(String batStat) {
        this.batStat = batStat;
    }

    public void setNetStat(boolean netStat) {
        this.netStat = netStat;
    }

    public void setAppStat(String appStat) {
        this.appStat = appStat;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setTimezoneOffset(String timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public void setRecordedAt(String recordedAt) {
        this.recordedAt = recordedAt;
    }

    public String getMsg() {
        return msg;
    }

    public void setBatteryRemaining(long batteryRemaining) {
        this.batteryRemaining = batteryRemaining;
    }

    public void setBatSaverMode(boolean batSaverMode) {
        this.batSaverMode = batSaverMode;
    }

    public void setLocationPermission(boolean locationPermission) {
        this.locationPermission = locationPermission;
    }

    public void setAirplaneMode(boolean airplaneMode) {
        this.airplaneMode = airplaneMode;
    }

    public void setMotionStat(boolean motionStat) {
        this.motionStat = motionStat;
    }

    public ErrorResponse getError() {
        return error;
    }

}
