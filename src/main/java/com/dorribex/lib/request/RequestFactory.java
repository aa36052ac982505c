package com.dorribex.lib.request;

import android.content.Context;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.battery.BatteryHelper;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.location.payload.LocationPayload;
import com.dorribex.lib.logout.model.LogoutResponse;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.trip.response.TripUpdateRequest;
import com.dorribex.lib.user.dto.UserRequest;
import com.dorribex.lib.user.dto.UserResponse;
import com.dorribex.lib.util.DeviceChecks;
import com.dorribex.lib.util.LocationTimes;

import java.util.ArrayList;
import java.util.List;

/**
 * Static builders that turn UserRequest and LocationPayload data into request objects. Battery
 * fields are read from BatteryHelper when the request is built, not taken from the request.
 */
@SuppressWarnings("ALL")
public class RequestFactory {

    /**
     * Wraps the key and token unchanged; nothing is validated here.
     */
    public static InitResponse newCredentials(String apiKey, String appToken) {
        InitResponse response = new InitResponse(apiKey, appToken);
        return response;
    }

    /**
     * Push token and description are copied only when SdkState.isValid accepts them; otherwise
     * those fields stay unset.
     */
    public static UserResponse buildBaseRequest(UserRequest request) {
        UserResponse response = new UserResponse();
        response.setDeviceId(request.getDeviceId());
        if (SdkState.isValid(request.getPushToken())) {
            response.setPushToken(request.getPushToken());
        }
        if (SdkState.isValid(request.getDescription())) {
            response.setDescription(request.getDescription());
        }
        // Each battery field is set only when BatteryHelper returns non-null, while the level is
        // always set. The same block repeats in the location and sync builders.
        if (BatteryHelper.getBatteryStatus() != null) {
            response.setBatteryStatus(BatteryHelper.getBatteryStatus());
        }
        if (BatteryHelper.getPowerSource() != null) {
            response.setPowerSource(BatteryHelper.getPowerSource());
        }
        response.setBatteryLevel(BatteryHelper.getBatteryLevel());
        if (BatteryHelper.getBatteryHealth() != null) {
            response.setBatteryHealth(BatteryHelper.getBatteryHealth());
        }
        return response;
    }

    /**
     * Unlike buildBaseRequest, the description is copied as is, with no validity check.
     */
    public static UserResponse buildLocationRequest(UserRequest request) {
        UserResponse response = new UserResponse();

        response.setUserId(request.getUserId());
        response.setDescription(request.getDescription());

        if (BatteryHelper.getBatteryStatus() != null) {
            response.setBatteryStatus(BatteryHelper.getBatteryStatus());
        }
        if (BatteryHelper.getPowerSource() != null) {
            response.setPowerSource(BatteryHelper.getPowerSource());
        }
        response.setBatteryLevel(BatteryHelper.getBatteryLevel());
        if (BatteryHelper.getBatteryHealth() != null) {
            response.setBatteryHealth(BatteryHelper.getBatteryHealth());
        }

        return response;
    }

    /**
     * The push token is copied without the SdkState.isValid check used in buildBaseRequest.
     */
    public static UserResponse buildSyncRequest(UserRequest request) {
        UserResponse response = new UserResponse();

        response.setUserId(request.getUserId());
        response.setPushToken(request.getPushToken());

        if (BatteryHelper.getBatteryStatus() != null) {
            response.setBatteryStatus(BatteryHelper.getBatteryStatus());
        }
        if (BatteryHelper.getPowerSource() != null) {
            response.setPowerSource(BatteryHelper.getPowerSource());
        }
        response.setBatteryLevel(BatteryHelper.getBatteryLevel());
        if (BatteryHelper.getBatteryHealth() != null) {
            response.setBatteryHealth(BatteryHelper.getBatteryHealth());
        }

        return response;
    }

    /**
     * Carries only the user id and the three event lists; no battery or device state is attached.
     */
    public static UserResponse buildTripEventRequest(UserRequest request) {
        UserResponse response = new UserResponse();

        response.setUserId(request.getUserId());
        response.setGeofenceEvents(request.getGeofenceEvents());
        response.setTripEvents(request.getTripEvents());
        response.setActivityEvents(request.getActivityEvents());

        return response;
    }

    /**
     * Throws NullPointerException when the request has no action (a switch on a null String) or no
     * location.
     */
    public static TripUpdateRequest buildTripRequest(Context context, UserRequest request) {
        // Read once, so startedAt, endedAt and recordedAt in one request all carry the same value.
        String time = LocationTimes.getCurrentTime();
        TripUpdateRequest tripUpdateRequest = new TripUpdateRequest();
        tripUpdateRequest.setUserId(request.getUserId());
        tripUpdateRequest.setTripId(request.getTripId());
        tripUpdateRequest.setVersion("v2");
        // At most one of started, resumed, paused or ended is set. An unrecognised action leaves
        // all four unset but still yields a request with location and device state.
        switch (request.getAction()) {
            case "intent.action.start.trip":
                tripUpdateRequest.setStarted(Boolean.valueOf(true));
                tripUpdateRequest.setStartedAt(time);
                if (SdkState.isValid(request.getDescription())) {
                    tripUpdateRequest.setDescription(request.getDescription());
                }
                break;
            case "intent.action.resume.trip":
                tripUpdateRequest.setResumed(Boolean.valueOf(true));
                break;
            case "intent.action.pause.trip":
                tripUpdateRequest.setPaused(Boolean.valueOf(true));
                break;
            case "intent.action.end.trip":
                tripUpdateRequest.setEnded(Boolean.valueOf(true));
                tripUpdateRequest.setEndedAt(time);
                break;
            default:
                break;
        }
        tripUpdateRequest.setLatitude(request.getLocation().getLatitude());
        tripUpdateRequest.setLongitude(request.getLocation().getLongitude());
        tripUpdateRequest.setSpeed(request.getLocation().getSpeed());
        tripUpdateRequest.setAccuracy(request.getLocation().getAccuracy());
        tripUpdateRequest.setAltitude(request.getLocation().getAltitude());

        // Tracking mode, user description and metadata come from stored state, not from the
        // request.
        tripUpdateRequest.setTrackingMode(StorageHolder.getInstance().getTrackingMode(context));
        if (StorageHolder.getInstance().getUserDescription(context) != null){
            tripUpdateRequest.setUserDescription(StorageHolder.getInstance().getUserDescription(context));
        }
        tripUpdateRequest.setActivity(MotionUtils.getTypeName(MotionUtils.getMotionType(context)));
        if (StorageHolder.getInstance().getMetadata(context) != null) {
            tripUpdateRequest.setMetadata(StorageHolder.getInstance().getMetadata(context).toString());
        }
        // These three flags are always sent as true.
        tripUpdateRequest.setLocationTracking(true);
        tripUpdateRequest.setTripTracking(true);
        tripUpdateRequest.setSdkActive(true);
        tripUpdateRequest.setTimezone(LocationTimes.getTimezone());
        if (LocationTimes.getCurrentTime() != null) {
            tripUpdateRequest.setRecordedAt(time);
        }
        tripUpdateRequest.setLocationEnabled(DeviceChecks.isLocationEnabled(context));
        tripUpdateRequest.setGpsEnabled(DeviceChecks.isGpsEnabled(context));
        tripUpdateRequest.setNetworkAvailable(DeviceChecks.isNetworkAvailable(context));

        return tripUpdateRequest;
    }

    /**
     * Example: user id "u1" gives "/v1/trips/active/v2/u1/"; a null id is concatenated as the text
     * "null".
     */
    public static String buildActiveTripsPath(UserRequest request) {
        String end = "/v1/trips/active/v2/" + request.getUserId() + "/";
        return end;
    }

    public static LogoutResponse buildPayload(String userId) {
        LogoutResponse response = new LogoutResponse();
        response.setUserId(userId);
        return response;
    }

    /**
     * Converts at most the first two locations of the list into upload payloads for the given user.
     */
    public static List<LocationPayload> convertLocations(String userId, List<LocationPayload> list) {
        List<LocationPayload> locations = new ArrayList<>();
        try {
            int size = list.size();
            if (size > 0) {
                // Each item read adds at most one entry, so the result never has more than two
                // elements.
                for (int i = 0; i < size; i++) {
                    if (i > 1) {
                        break;
                    }
                    LocationPayload locationPayload = list.get(i);
                    // Items without a location always become plain entries. Items with one are
                    // routed by type, and a type other than S, W, B, R or D adds nothing, so the
                    // output can be shorter than the input.
                    if (locationPayload.hasLocation()) {
                        // A null type throws NullPointerException here, and the catch below
                        // returns the entries built so far.
                        switch (locationPayload.getType()) {
                            case "S":
                                locations.add(convertStartLocation(userId, locationPayload));
                                break;
                            // W, B, R and D are handled alike: tracked items keep their
                            // coordinates, untracked ones send only the polyline.
                            case "W":
                                if (locationPayload.isTracked()) {
                                    locations.add(convertTrackedLocation(userId, locationPayload));
                                } else {
                                    locations.add(convertDefaultLocation(userId, locationPayload));
                                }
                                break;
                            case "B":
                                if (locationPayload.isTracked()) {
                                    locations.add(convertTrackedLocation(userId, locationPayload));
                                } else {
                                    locations.add(convertDefaultLocation(userId, locationPayload));
                                }
                                break;
                            case "R":
                                if (locationPayload.isTracked()) {
                                    locations.add(convertTrackedLocation(userId, locationPayload));
                                } else {
                                    locations.add(convertDefaultLocation(userId, locationPayload));
                                }
                                break;
                            case "D":
                                if (locationPayload.isTracked()) {
                                    locations.add(convertTrackedLocation(userId, locationPayload));
                                } else {
                                    locations.add(convertDefaultLocation(userId, locationPayload));
                                }
                                break;
                        }
                    } else {
                        locations.add(convertPlainLocation(userId, locationPayload));
                    }
                }
            }
        } catch (Exception e) {
            // return whatever was converted so far
        }
        return locations;
    }

    /**
     * Entry for an item without a fix: no coordinates or polyline are copied and hasLocation is
     * forced to false, while the tracked flag follows the source.
     */
    private static LocationPayload convertPlainLocation(String userId, LocationPayload locationPayload) {
        LocationPayload loc = new LocationPayload();
        loc.setId(locationPayload.getId());
        loc.setUserId(userId);
        loc.setProvider(locationPayload.getProvider());
        if (locationPayload.getMetadata() != null) {
            loc.setMetadata(locationPayload.getMetadata());
        }
        loc.setHasLocation(false);
        loc.setRecorded(true);
        if (locationPayload.isTracked()) {
            loc.setTracked(true);
        } else {
            loc.setTracked(false);
        }

        if (locationPayload.getActivity() != null) {
            loc.setActivity(locationPayload.getActivity());
        }
        if (locationPayload.getType() != null) {
            String type = locationPayload.getType();
            loc.setType(type);
        }
        if (locationPayload.getTimestamp() != null) {
            loc.setTimestamp(locationPayload.getTimestamp());
        }
        if (locationPayload.getDescription() != null) {
            loc.setDescription(locationPayload.getDescription());
        }

        loc.setLocationEnabled(locationPayload.isLocationEnabled());
        loc.setGpsEnabled(locationPayload.isGpsEnabled());
        loc.setNetworkAvailable(locationPayload.isNetworkAvailable());

        return loc;
    }

    /**
     * Keeps individual coordinates and forces tracked to true; the source timestamp stays in
     * timestamp.
     */
    private static LocationPayload convertTrackedLocation(String userId, LocationPayload locationPayload) {
        LocationPayload loc = new LocationPayload();

        loc.setId(locationPayload.getId());
        loc.setUserId(userId);
        loc.setLatitude(locationPayload.getLatitude());
        loc.setLongitude(locationPayload.getLongitude());
        loc.setSpeed(locationPayload.getSpeed());
        loc.setAccuracy(locationPayload.getAccuracy());
        loc.setAltitude(locationPayload.getAltitude());
        loc.setTracked(true);
        loc.setRecorded(true);
        loc.setHasLocation(true);

        if (locationPayload.getActivity() != null) {
            loc.setActivity(locationPayload.getActivity());
        }
        if (locationPayload.getType() != null) {
            String type = locationPayload.getType();
            loc.setType(type);
        }
        if (locationPayload.getTimestamp() != null) {
            loc.setTimestamp(locationPayload.getTimestamp());
        }
        if (locationPayload.getDescription() != null) {
            loc.setDescription(locationPayload.getDescription());
        }

        loc.setProvider(locationPayload.getProvider());
        if (locationPayload.getMetadata() != null) {
            loc.setMetadata(locationPayload.getMetadata());
        }

        loc.setLocationEnabled(locationPayload.isLocationEnabled());
        loc.setGpsEnabled(locationPayload.isGpsEnabled());
        loc.setNetworkAvailable(locationPayload.isNetworkAvailable());

        return loc;
    }

    /**
     * Start entries keep their coordinates, but the source timestamp moves to startTime and
     * timestamp stays unset; endTime is copied when present.
     */
    private static LocationPayload convertStartLocation(String userId, LocationPayload locationPayload) {
        LocationPayload loc = new LocationPayload();

        loc.setId(locationPayload.getId());
        loc.setUserId(userId);
        loc.setLatitude(locationPayload.getLatitude());
        loc.setLongitude(locationPayload.getLongitude());
        loc.setSpeed(locationPayload.getSpeed());
        loc.setAccuracy(locationPayload.getAccuracy());
        loc.setAltitude(locationPayload.getAltitude());
        if (locationPayload.isTracked()) {
            loc.setTracked(true);
        } else {
            loc.setTracked(false);
        }
        loc.setRecorded(true);
        loc.setHasLocation(true);

        if (locationPayload.getActivity() != null) {
            loc.setActivity(locationPayload.getActivity());
        }

        loc.setProvider(locationPayload.getProvider());
        if (locationPayload.getMetadata() != null) {
            loc.setMetadata(locationPayload.getMetadata());
        }

        if (locationPayload.getType() != null) {
            String type = locationPayload.getType();
            loc.setType(type);
        }
        if (locationPayload.getTimestamp() != null) {
            loc.setStartTime(locationPayload.getTimestamp());
        }
        if (locationPayload.getEndTime() != null) {
            loc.setEndTime(locationPayload.getEndTime());
        }
        if (locationPayload.getDescription() != null) {
            loc.setDescription(locationPayload.getDescription());
        }

        loc.setLocationEnabled(locationPayload.isLocationEnabled());
        loc.setGpsEnabled(locationPayload.isGpsEnabled());
        loc.setNetworkAvailable(locationPayload.isNetworkAvailable());

        return loc;
    }

    /**
     * Untracked entries send the polyline instead of coordinates, and no timestamp is copied.
     */
    private static LocationPayload convertDefaultLocation(String userId, LocationPayload locationPayload) {
        LocationPayload loc = new LocationPayload();

        loc.setId(locationPayload.getId());
        loc.setUserId(userId);
        loc.setPolyline(locationPayload.getPolyline());
        loc.setTracked(false);
        loc.setRecorded(true);
        loc.setHasLocation(true);

        if (locationPayload.getActivity() != null) {
            loc.setActivity(locationPayload.getActivity());
        }

        loc.setProvider(locationPayload.getProvider());
        if (locationPayload.getMetadata() != null) {
            loc.setMetadata(locationPayload.getMetadata());
        }

        if (locationPayload.getType() != null) {
            String type = locationPayload.getType();
            loc.setType(type);
        }
        if (locationPayload.getDescription() != null) {
            loc.setDescription(locationPayload.getDescription());
        }

        loc.setLocationEnabled(locationPayload.isLocationEnabled());
        loc.setGpsEnabled(locationPayload.isGpsEnabled());
        loc.setNetworkAvailable(locationPayload.isNetworkAvailable());

        return loc;
    }

    /**
     * Builds a one-element list from a single payload. The accessToken argument is stored as the
     * user id.
     */
    public static List<LocationPayload> wrapLocation(String accessToken, LocationPayload locationPayload) {
        List<LocationPayload> list = new ArrayList<>();

        LocationPayload loc = new LocationPayload();

        loc.setUserId(accessToken);

        loc.setLatitude(locationPayload.getLatitude());
        loc.setLongitude(locationPayload.getLongitude());
        loc.setSpeed(locationPayload.getSpeed());
        loc.setAccuracy(locationPayload.getAccuracy());
        loc.setAltitude(locationPayload.getAltitude());
        loc.setTracked(locationPayload.isTracked());
        loc.setRecorded(true);
        loc.setHasLocation(locationPayload.hasLocation());
        // Activity and description are copied even when null, unlike in the convert methods.
        loc.setActivity(locationPayload.getActivity());
        loc.setProvider(locationPayload.getProvider());
        if (locationPayload.getMetadata() != null) {
            loc.setMetadata(locationPayload.getMetadata());
        }

        // A missing type falls back to the name of DorriBex.Type.STOP.
        if (locationPayload.getType() != null) {
            String type = locationPayload.getType();
            loc.setType(type);
        } else {
            loc.setType(MotionUtils.getTypeName(DorriBex.Type.STOP));
        }
        // The timestamp comes from getLocationTime, not from getTimestamp as in the convert
        // methods.
        loc.setTimestamp(locationPayload.getLocationTime());
        loc.setDescription(locationPayload.getDescription());

        loc.setLocationEnabled(locationPayload.isLocationEnabled());
        loc.setGpsEnabled(locationPayload.isGpsEnabled());
        loc.setNetworkAvailable(locationPayload.isNetworkAvailable());

        list.add(loc);

        return list;
    }

}
