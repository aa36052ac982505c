/*
 * Holds one location or status report and is turned into JSON through Gson, using the
 * @SerializedName keys as field names. Three static factories fill it from an Android Location,
 * from device checks in DeviceChecks, and from values read through StorageHolder.getStorage().
 * fromLocation stamps a single recorded_at time. fromLocationWithType and fromStatus instead fill
 * started_at and ended_at, and each of those two also writes one entry through LogDbHelper. Blank
 * strings are sent as null by nullIfBlank, except the timezone, which orDefaultTimezone replaces
 * with "+0000".
 */
package com.dorribex.lib.location.payload;

import android.content.Context;
import android.location.Location;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.model.ErrorResponse;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.util.DeviceChecks;
import com.dorribex.lib.util.LocationTimes;
import com.google.gson.annotations.SerializedName;

public class LocationPayload {

    private String deviceId;
    /**
     * Only a setter exists, and no factory calls it, so user_id stays null until a caller sets it.
     */
    @SerializedName("user_id")
    private String userId;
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
    @SerializedName("activity")
    private String activity;
    @SerializedName("recorded_at")
    private String recordedAt;
    @SerializedName("started_at")
    private String startedAt;
    @SerializedName("ended_at")
    private String endedAt;
    @SerializedName("timezone_offset")
    private String timezoneOffset;
    @SerializedName("battery_remaining")
    private long batteryRemaining;
    @SerializedName("net_stat")
    private boolean netStat;
    @SerializedName("gps_stat")
    private boolean gpsStat;
    /**
     * Only setMotionStat writes this and no factory calls it, so motion_stat stays false by
     * default.
     */
    @SerializedName("motion_stat")
    private boolean motionStat;
    @SerializedName("app_stat")
    private String appStat;
    @SerializedName("geo_encoded_polyline")
    private String geoEncodedPolyline;
    @SerializedName("bat_stat")
    private String batStat;
    @SerializedName("bat_saver_mode")
    private boolean batSaverMode;
    @SerializedName("location_permission")
    private boolean locationPermission;
    @SerializedName("airplane_mode")
    private boolean airplaneMode;
    /**
     * There is no setter, so the factories leave error null; only reflective filling such as Gson
     * deserialization can set it.
     */
    @SerializedName("error")
    private ErrorResponse error;

    /**
     * Stamps the fix with recorded_at and leaves started_at and ended_at null. The activity comes
     * from the stored motion type, not from a parameter. Unlike the other factories, it writes no
     * log entry.
     */
    public static LocationPayload fromLocation(Context context, Location location) {
        LocationPayload payload = new LocationPayload();
        payload.setLatitude(location.getLatitude());
        payload.setLongitude(location.getLongitude());
        payload.setSpeed(location.getSpeed());
        payload.setAccuracy(location.getAccuracy());
        payload.setAltitude(location.getAltitude());
        // A null or whitespace-only offset becomes "+0000"; for example, "  " gives "+0000" and
        // "+0530" stays as it is.
        payload.setTimezoneOffset(orDefaultTimezone(LocationTimes.getTimezoneOffset()));
        payload.setRecordedAt(LocationTimes.getCurrentTime());
        payload.setActivity(MotionUtils.motionTypeToCode(StorageHolder.getStorage().getMotionType(context)));
        payload.setBatteryRemaining(StorageHolder.getStorage().getBatteryPercentage(context));
        payload.setBatStat(nullIfBlank(StorageHolder.getStorage().getBatteryState(context)));
        // Both flags are fixed at true and app_stat at "M", whereas fromLocationWithType takes
        // net_stat from isOnline and app_stat from storage.
        payload.setNetStat(true);
        payload.setGpsStat(true);
        payload.setAppStat("M");
        payload.setBatSaverMode(DeviceChecks.isPowerSaveMode(context));
        payload.setAirplaneMode(DeviceChecks.isAirplaneModeOn(context));
        payload.setLocationPermission(DeviceChecks.hasLocationPermission(context));
        return payload;
    }

    /**
     * Builds a record for a given motion type, which must be non-null because resolveSource calls
     * type.equals. ended_at is the current time and net_stat follows isOnline. As a side effect, it
     * also writes a location entry to the log database.
     */
    public static LocationPayload fromLocationWithType(Context context, Location location, DorriBex.Type type, boolean isOnline) {
        LocationPayload payload = new LocationPayload();
        payload.setLatitude(location.getLatitude());
        payload.setLongitude(location.getLongitude());
        payload.setSpeed(location.getSpeed());
        payload.setAccuracy(location.getAccuracy());
        payload.setAltitude(location.getAltitude());
        payload.setTimezoneOffset(orDefaultTimezone(LocationTimes.getTimezoneOffset()));
        // For example, with type STOP this is the stored stop start time; when online it is now,
        // and when offline it is LocationTimes.getStartTime(). A blank result is sent as null.
        payload.setStartedAt(nullIfBlank(resolveSource(context, type, isOnline)));
        payload.setEndedAt(nullIfBlank(LocationTimes.getCurrentTime()));
        payload.setActivity(MotionUtils.motionTypeToCode(type));
        payload.setBatteryRemaining(StorageHolder.getStorage().getBatteryPercentage(context));
        payload.setBatStat(nullIfBlank(StorageHolder.getStorage().getBatteryState(context)));
        payload.setNetStat(isOnline);
        payload.setGpsStat(true);
        // toString is called on the stored app state before nullIfBlank, so getAppState must
        // return a non-null value; only a blank string result becomes null.
        payload.setAppStat(nullIfBlank(StorageHolder.getStorage().getAppState(context).toString()));
        payload.setGeoEncodedPolyline(null);
        payload.setBatSaverMode(DeviceChecks.isPowerSaveMode(context));
        payload.setAirplaneMode(DeviceChecks.isAirplaneModeOn(context));
        payload.setLocationPermission(DeviceChecks.hasLocationPermission(context));
        // The log entry calls resolveSource, getCurrentTime and the timezone lookup again rather
        // than reusing the payload's fields. Its values match the payload only if those calls
        // return the same strings, and they are not passed through nullIfBlank.
        LogDbHelper.getInstance(context).writeLog(
                LogDbHelper.buildLocationLog(context, location, resolveSource(context, type, isOnline), LocationTimes.getCurrentTime(), orDefaultTimezone(LocationTimes.getTimezoneOffset()), isOnline, type)
        );
        return payload;
    }

    // Start time: the stored stop time for STOP, otherwise the current or the start time depending on the flag.
    private static String resolveSource(Context context, DorriBex.Type type, boolean isOnline) {
        if (type.equals(DorriBex.Type.STOP)) return StorageHolder.getStorage().getStopStartedAt(context);
        if (isOnline) return LocationTimes.getCurrentTime();
        return LocationTimes.getStartTime();
    }

    /**
     * A status-only record with no Location. Latitude, longitude, speed, accuracy and altitude
     * keep Java's default of 0.0, and gps_stat is false.
     */
    public static LocationPayload fromStatus(Context context, boolean isOnline) {
        LocationPayload payload = new LocationPayload();
        // The cast selects the DorriBex.Type overload for a null argument; a blank code from it is
        // sent as null.
        payload.setActivity(nullIfBlank(MotionUtils.motionTypeToCode((DorriBex.Type) null)));
        payload.setTimezoneOffset(orDefaultTimezone(LocationTimes.getTimezoneOffset()));
        // started_at and ended_at come from two separate getCurrentTime calls, so they are equal
        // only if both calls return the same string.
        payload.setStartedAt(nullIfBlank(LocationTimes.getCurrentTime()));
        payload.setEndedAt(nullIfBlank(LocationTimes.getCurrentTime()));
        payload.setNetStat(isOnline);
        payload.setGpsStat(false);
        payload.setAppStat(nullIfBlank(StorageHolder.getStorage().getAppState(context).toString()));
        payload.setBatStat(nullIfBlank(StorageHolder.getStorage().getBatteryState(context)));
        payload.setBatteryRemaining(StorageHolder.getStorage().getBatteryPercentage(context));
        payload.setBatSaverMode(DeviceChecks.isPowerSaveMode(context));
        payload.setAirplaneMode(DeviceChecks.isAirplaneModeOn(context));
        payload.setLocationPermission(DeviceChecks.hasLocationPermission(context));
        payload.setGeoEncodedPolyline(null);
        payload.setBatSaverMode(DeviceChecks.isPowerSaveMode(context));
        payload.setAirplaneMode(DeviceChecks.isAirplaneModeOn(context));
        payload.setLocationPermission(DeviceChecks.hasLocationPermission(context));
        // The GPS log records the stored motion type's code, while the payload's activity came
        // from the null type above, so the two can differ.
        LogDbHelper.getInstance(context).writeLog(
                LogDbHelper.buildGpsLog(context, LocationTimes.getCurrentTime(), LocationTimes.getCurrentTime(), orDefaultTimezone(LocationTimes.getTimezoneOffset()), isOnline, MotionUtils.motionTypeToCode(StorageHolder.getStorage().getMotionType(context)))
        );
        return payload;
    }

    /**
     * trim drops leading and trailing characters up to the space code, so " \t" gives null, while
     * " a " is returned unchanged, not trimmed.
     */
    private static String nullIfBlank(String value) {
        return (value == null || value.trim().length() == 0) ? null : value;
    }

    /**
     * Uses the same blank test as nullIfBlank, but falls back to "+0000" instead of null.
     */
    private static String orDefaultTimezone(String value) {
        return (value == null || value.trim().length() == 0) ? "+0000" : value;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    public String getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(String endedAt) {
        this.endedAt = endedAt;
    }

    public String getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(String timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public boolean isNetStat() {
        return netStat;
    }

    public void setNetStat(boolean netStat) {
        this.netStat = netStat;
    }

    public boolean isGpsStat() {
        return gpsStat;
    }

    public void setGpsStat(boolean gpsStat) {
        this.gpsStat = gpsStat;
    }

    public void setMotionStat(boolean motionStat) {
        this.motionStat = motionStat;
    }

    public String getAppStat() {
        return appStat;
    }

    public void setAppStat(String appStat) {
        this.appStat = appStat;
    }

    public long getBatteryRemaining() {
        return batteryRemaining;
    }

    public void setBatteryRemaining(long batteryRemaining) {
        this.batteryRemaining = batteryRemaining;
    }

    public String getGeoEncodedPolyline() {
        return geoEncodedPolyline;
    }

    public void setGeoEncodedPolyline(String geoEncodedPolyline) {
        this.geoEncodedPolyline = geoEncodedPolyline;
    }

    public ErrorResponse getError() {
        return error;
    }

    public String getRecordedAt() {
        return recordedAt;
    }

    public void setRecordedAt(String recordedAt) {
        this.recordedAt = recordedAt;
    }

    public String getBatStat() {
        return batStat;
    }

    public void setBatStat(String batStat) {
        this.batStat = batStat;
    }

    public boolean isBatSaverMode() {
        return batSaverMode;
    }

    public void setBatSaverMode(boolean batSaverMode) {
        this.batSaverMode = batSaverMode;
    }

    public boolean isLocationPermission() {
        return locationPermission;
    }

    public void setLocationPermission(boolean locationPermission) {
        this.locationPermission = locationPermission;
    }

    public boolean isAirplaneMode() {
        return airplaneMode;
    }

    public void setAirplaneMode(boolean airplaneMode) {
        this.airplaneMode = airplaneMode;
    }
}
