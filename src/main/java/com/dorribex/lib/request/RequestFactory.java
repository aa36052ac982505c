/*
 * Builds the request bodies and payloads the SDK sends, all through static methods that keep no
 * state between calls. The UserResponse builders copy identifiers and tokens from a UserRequest
 * and add device brand, model, OS and SDK version from BatteryHelper. buildTripRequest also reads
 * stored battery, motion and app state through StorageHolder, plus live device checks, for the
 * given Context. convertLocations keeps at most the first two items of a list and routes each
 * through one of four private converters, chosen by gpsStat, activity code and netStat.
 * wrapLocation copies a single payload into a one-element list.
 */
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

@SuppressWarnings("ALL")
public class RequestFactory {

    /**
     * Pairs the API key and package name in an InitResponse without checking either value.
     */
    public static InitResponse newCredentials(String apiKey, String packageName) {
        return new InitResponse(apiKey, packageName);
    }

    /**
     * Push token and description are copied only when SdkState.isNotBlank accepts them; otherwise
     * those fields stay unset.
     */
    public static UserResponse buildBaseRequest(UserRequest request) {
        UserResponse response = new UserResponse();
        response.setDeviceUuid(request.getDeviceUuid());
        if (SdkState.isNotBlank(request.getDeviceToken())) {
            response.setDeviceToken(request.getDeviceToken());
        }
        if (SdkState.isNotBlank(request.getDescription())) {
            response.setDescription(request.getDescription());
        }
        // Brand and model are set only when BatteryHelper returns non-null, while the OS version is
        // always set. The same block repeats in the location and sync builders.
        if (BatteryHelper.getDeviceBrand() != null) {
            response.setBrand(BatteryHelper.getDeviceBrand());
        }
        if (BatteryHelper.getDeviceModel() != null) {
            response.setModel(BatteryHelper.getDeviceModel());
        }
        response.setOsVersion(BatteryHelper.getOsVersion());
        if (BatteryHelper.getSdkVersion() != null) {
            response.setSdkVersion(BatteryHelper.getSdkVersion());
        }
        return response;
    }

    /**
     * Copies userId and description as given, with no blank check and no device token, then adds
     * the same device metadata block as buildBaseRequest.
     */
    public static UserResponse buildDescriptionRequest(UserRequest request) {
        UserResponse response = new UserResponse();

        response.setUserId(request.getUserId());
        response.setDescription(request.getDescription());

        if (BatteryHelper.getDeviceBrand() != null) {
            response.setBrand(BatteryHelper.getDeviceBrand());
        }
        if (BatteryHelper.getDeviceModel() != null) {
            response.setModel(BatteryHelper.getDeviceModel());
        }
        response.setOsVersion(BatteryHelper.getOsVersion());
        if (BatteryHelper.getSdkVersion() != null) {
            response.setSdkVersion(BatteryHelper.getSdkVersion());
        }

        return response;
    }

    /**
     * The push token is copied without the SdkState.isNotBlank check used in buildBaseRequest.
     */
    public static UserResponse buildSyncRequest(UserRequest request) {
        UserResponse response = new UserResponse();

        // Sends userId rather than the device UUID that buildBaseRequest uses.
        response.setUserId(request.getUserId());
        response.setDeviceToken(request.getDeviceToken());

        if (BatteryHelper.getDeviceBrand() != null) {
            response.setBrand(BatteryHelper.getDeviceBrand());
        }
        if (BatteryHelper.getDeviceModel() != null) {
            response.setModel(BatteryHelper.getDeviceModel());
        }
        response.setOsVersion(BatteryHelper.getOsVersion());
        if (BatteryHelper.getSdkVersion() != null) {
            response.setSdkVersion(BatteryHelper.getSdkVersion());
        }

        return response;
    }

    /**
     * Carries only userId and the geofence, trip and motion event lists; no device metadata is
     * added.
     */
    public static UserResponse buildTripEventRequest(UserRequest request) {
        UserResponse response = new UserResponse();

        response.setUserId(request.getUserId());
        response.setGeofenceEvents(request.getGeofenceEvents());
        response.setTripsEvents(request.getTripsEvents());
        response.setMotionEvents(request.getMotionEvents());

        return response;
    }

    public static TripUpdateRequest buildTripRequest(Context context, UserRequest request) {
        // Read once, so tripStartedAt, tripEndedAt and recordedAt in one request all hold the same
        // timestamp.
        String time = LocationTimes.getCurrentTime();
        TripUpdateRequest tripUpdateRequest = new TripUpdateRequest();
        tripUpdateRequest.setUserId(request.getUserId());
        tripUpdateRequest.setTripId(request.getTripId());
        tripUpdateRequest.setVersion("v2");
        // Switching on a null action throws NullPointerException. An unknown action sets none of
        // the start, resume, pause or end flags, but the rest of the request is still filled.
        switch (request.getAction()) {
            case "intent.action.start.trip":
                tripUpdateRequest.setStart(true);
                tripUpdateRequest.setTripStartedAt(time);
                // A description is sent only with a start action, and only when it is not blank.
                if (SdkState.isNotBlank(request.getDescription())) {
                    tripUpdateRequest.setDescription(request.getDescription());
                }
                break;
            case "intent.action.resume.trip":
                tripUpdateRequest.setTripResume(true);
                break;
            case "intent.action.pause.trip":
                tripUpdateRequest.setTripPause(true);
                break;
            case "intent.action.end.trip":
                tripUpdateRequest.setEnd(true);
                tripUpdateRequest.setTripEndedAt(time);
                break;
            default:
                break;
        }
        // Coordinates come from request.getLocation(), which must be non-null whatever the action.
        tripUpdateRequest.setLatitude(request.getLocation().getLatitude());
        tripUpdateRequest.setLongitude(request.getLocation().getLongitude());
        tripUpdateRequest.setSpeed(request.getLocation().getSpeed());
        tripUpdateRequest.setAccuracy(request.getLocation().getAccuracy());
        tripUpdateRequest.setAltitude(request.getLocation().getAltitude());

        // Tracking mode, battery state and metadata come from stored state, not from the
        // request.
        tripUpdateRequest.setBatteryRemaining(StorageHolder.getStorage().getBatteryPercentage(context));
        if (StorageHolder.getStorage().getBatteryState(context) != null){
            tripUpdateRequest.setBatStat(StorageHolder.getStorage().getBatteryState(context));
        }
        // The stored motion type is sent as its code, the same code form wrapLocation uses for
        // STOP.
        tripUpdateRequest.setActivity(MotionUtils.motionTypeToCode(MotionUtils.getStoredMotionType(context)));
        if (StorageHolder.getStorage().getAppState(context) != null) {
            tripUpdateRequest.setAppStat(StorageHolder.getStorage().getAppState(context).toString());
        }
        // GPS, network and motion flags are sent as true whatever the device state, while the
        // permission, battery saver and airplane flags below are read live.
        tripUpdateRequest.setGpsStat(true);
        tripUpdateRequest.setNetStat(true);
        tripUpdateRequest.setMotionStat(true);
        tripUpdateRequest.setTimezoneOffset(LocationTimes.getTimezoneOffset());
        // getCurrentTime is called again only for this null test; recordedAt still receives the
        // value read at the top.
        if (LocationTimes.getCurrentTime() != null) {
            tripUpdateRequest.setRecordedAt(time);
        }
        tripUpdateRequest.setLocationPermission(DeviceChecks.hasLocationPermission(context));
        tripUpdateRequest.setBatSaverMode(DeviceChecks.isPowerSaveMode(context));
        tripUpdateRequest.setAirplaneMode(DeviceChecks.isAirplaneModeOn(context));

        return tripUpdateRequest;
    }

    public static String buildActiveTripsPath(UserRequest request) {
        // For userId "u1" this yields "/v1/trips/active/v2/u1/"; a null id is concatenated as the
        // text null.
        return "/v1/trips/active/v2/" + request.getUserId() + "/";
    }

    public static LogoutResponse buildLogoutRequest(String userId) {
        LogoutResponse response = new LogoutResponse();
        response.setUserId(userId);
        return response;
    }

    /**
     * Converts at most the first two locations of the list into upload payloads for the given user.
     */
    public static List<LocationPayload> convertLocations(String userId, List<LocationPayload> list) {
        List<LocationPayload> locations = new ArrayList<>();
        // Any exception stops the loop and returns the items converted so far. Examples are a null
        // list, which gives an empty result, or a null activity code reaching the switch.
        try {
            int size = list.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    // Stops after indices 0 and 1, so a list of five items yields at most two
                    // payloads.
                    if (i > 1) {
                        break;
                    }
                    LocationPayload locationPayload = list.get(i);
                    // Items without a GPS fix skip the activity switch and always become plain
                    // entries.
                    if (locationPayload.isGpsStat()) {
                        // S gives a start entry. W, B, R and D each give a tracked entry when
                        // netStat is true and a polyline entry otherwise. Any other code adds
                        // nothing, so the result can be shorter than the number of items read.
                        switch (locationPayload.getActivity()) {
                            case "S":
                                locations.add(convertStartLocation(userId, locationPayload));
                                break;
                            case "W":
                                if (locationPayload.isNetStat()) {
                                    locations.add(convertTrackedLocation(userId, locationPayload));
                                } else {
                                    locations.add(convertDefaultLocation(userId, locationPayload));
                                }
                                break;
                            case "B":
                                if (locationPayload.isNetStat()) {
                                    locations.add(convertTrackedLocation(userId, locationPayload));
                                } else {
                                    locations.add(convertDefaultLocation(userId, locationPayload));
                                }
                                break;
                            case "R":
                                if (locationPayload.isNetStat()) {
                                    locations.add(convertTrackedLocation(userId, locationPayload));
                                } else {
                                    locations.add(convertDefaultLocation(userId, locationPayload));
                                }
                                break;
                            case "D":
                                if (locationPayload.isNetStat()) {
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
     * Entry for an item without a fix: no coordinates or polyline are copied and gpsStat is
     * forced to false, while netStat follows the source.
     */
    private static LocationPayload convertPlainLocation(String userId, LocationPayload locationPayload) {
        LocationPayload loc = new LocationPayload();
        loc.setDeviceId(locationPayload.getDeviceId());
        loc.setUserId(userId);
        loc.setBatteryRemaining(locationPayload.getBatteryRemaining());
        if (locationPayload.getAppStat() != null) {
            loc.setAppStat(locationPayload.getAppStat());
        }
        loc.setGpsStat(false);
        // motionStat is set to true by every converter and by wrapLocation.
        loc.setMotionStat(true);
        if (locationPayload.isNetStat()) {
            loc.setNetStat(true);
        } else {
            loc.setNetStat(false);
        }

        if (locationPayload.getActivity() != null) {
            loc.setActivity(locationPayload.getActivity());
        }
        if (locationPayload.getStartedAt() != null) {
            // The source startedAt is sent as recordedAt, as in convertTrackedLocation.
            loc.setRecordedAt(locationPayload.getStartedAt());
        }
        if (locationPayload.getBatStat() != null) {
            loc.setBatStat(locationPayload.getBatStat());
        }

        // The permission, battery saver and airplane flags are copied unchanged by every
        // converter.
        loc.setLocationPermission(locationPayload.isLocationPermission());
        loc.setBatSaverMode(locationPayload.isBatSaverMode());
        loc.setAirplaneMode(locationPayload.isAirplaneMode());

        return loc;
    }

    /**
     * Keeps individual coordinates and forces netStat to true; the source startedAt goes to
     * recordedAt.
     */
    private static LocationPayload convertTrackedLocation(String userId, LocationPayload locationPayload) {
        // convertLocations calls this only for gpsStat items with a W, B, R or D code and netStat
        // true, so the forced netStat matches the source.
        LocationPayload loc = new LocationPayload();

        loc.setDeviceId(locationPayload.getDeviceId());
        loc.setUserId(userId);
        loc.setLatitude(locationPayload.getLatitude());
        loc.setLongitude(locationPayload.getLongitude());
        loc.setSpeed(locationPayload.getSpeed());
        loc.setAccuracy(locationPayload.getAccuracy());
        loc.setAltitude(locationPayload.getAltitude());
        loc.setNetStat(true);
        loc.setMotionStat(true);
        loc.setGpsStat(true);

        if (locationPayload.getActivity() != null) {
            loc.setActivity(locationPayload.getActivity());
        }
        if (locationPayload.getStartedAt() != null) {
            loc.setRecordedAt(locationPayload.getStartedAt());
        }
        if (locationPayload.getBatStat() != null) {
            loc.setBatStat(locationPayload.getBatStat());
        }

        loc.setBatteryRemaining(locationPayload.getBatteryRemaining());
        if (locationPayload.getAppStat() != null) {
            loc.setAppStat(locationPayload.getAppStat());
        }

        loc.setLocationPermission(locationPayload.isLocationPermission());
        loc.setBatSaverMode(locationPayload.isBatSaverMode());
        loc.setAirplaneMode(locationPayload.isAirplaneMode());

        return loc;
    }

    /**
     * Start entries keep their coordinates, but the source startedAt stays in startedAt and
     * recordedAt stays unset; endedAt is copied when present.
     */
    private static LocationPayload convertStartLocation(String userId, LocationPayload locationPayload) {
        // Chosen for gpsStat items with code S, whatever their netStat.
        LocationPayload loc = new LocationPayload();

        loc.setDeviceId(locationPayload.getDeviceId());
        loc.setUserId(userId);
        loc.setLatitude(locationPayload.getLatitude());
        loc.setLongitude(locationPayload.getLongitude());
        loc.setSpeed(locationPayload.getSpeed());
        loc.setAccuracy(locationPayload.getAccuracy());
        loc.setAltitude(locationPayload.getAltitude());
        // netStat follows the source here, unlike the tracked and polyline converters, which force
        // it.
        if (locationPayload.isNetStat()) {
            loc.setNetStat(true);
        } else {
            loc.setNetStat(false);
        }
        loc.setMotionStat(true);
        loc.setGpsStat(true);

        if (locationPayload.getActivity() != null) {
            loc.setActivity(locationPayload.getActivity());
        }

        loc.setBatteryRemaining(locationPayload.getBatteryRemaining());
        if (locationPayload.getAppStat() != null) {
            loc.setAppStat(locationPayload.getAppStat());
        }

        if (locationPayload.getStartedAt() != null) {
            loc.setStartedAt(locationPayload.getStartedAt());
        }
        if (locationPayload.getEndedAt() != null) {
            loc.setEndedAt(locationPayload.getEndedAt());
        }
        if (locationPayload.getBatStat() != null) {
            loc.setBatStat(locationPayload.getBatStat());
        }

        loc.setLocationPermission(locationPayload.isLocationPermission());
        loc.setBatSaverMode(locationPayload.isBatSaverMode());
        loc.setAirplaneMode(locationPayload.isAirplaneMode());

        return loc;
    }

    /**
     * Chosen for gpsStat items with a W, B, R or D code and netStat false. The source's encoded
     * polyline replaces the single coordinates, netStat is forced false, and no startedAt, endedAt
     * or recordedAt is copied.
     */
    private static LocationPayload convertDefaultLocation(String userId, LocationPayload locationPayload) {
        LocationPayload loc = new LocationPayload();

        loc.setDeviceId(locationPayload.getDeviceId());
        loc.setUserId(userId);
        loc.setGeoEncodedPolyline(locationPayload.getGeoEncodedPolyline());
        loc.setNetStat(false);
        loc.setMotionStat(true);
        loc.setGpsStat(true);

        if (locationPayload.getActivity() != null) {
            loc.setActivity(locationPayload.getActivity());
        }

        loc.setBatteryRemaining(locationPayload.getBatteryRemaining());
        if (locationPayload.getAppStat() != null) {
            loc.setAppStat(locationPayload.getAppStat());
        }

        if (locationPayload.getBatStat() != null) {
            loc.setBatStat(locationPayload.getBatStat());
        }

        loc.setLocationPermission(locationPayload.isLocationPermission());
        loc.setBatSaverMode(locationPayload.isBatSaverMode());
        loc.setAirplaneMode(locationPayload.isAirplaneMode());

        return loc;
    }

    /**
     * Builds a one-element list from a single payload for the given user.
     */
    public static List<LocationPayload> wrapLocation(String userId, LocationPayload locationPayload) {
        // Unlike the converters, deviceId is not copied, and gpsStat and netStat are taken from
        // the source rather than fixed by branch.
        List<LocationPayload> list = new ArrayList<>();

        LocationPayload loc = new LocationPayload();

        loc.setUserId(userId);

        loc.setLatitude(locationPayload.getLatitude());
        loc.setLongitude(locationPayload.getLongitude());
        loc.setSpeed(locationPayload.getSpeed());
        loc.setAccuracy(locationPayload.getAccuracy());
        loc.setAltitude(locationPayload.getAltitude());
        loc.setNetStat(locationPayload.isNetStat());
        loc.setMotionStat(true);
        loc.setGpsStat(locationPayload.isGpsStat());
        loc.setBatteryRemaining(locationPayload.getBatteryRemaining());
        if (locationPayload.getAppStat() != null) {
            loc.setAppStat(locationPayload.getAppStat());
        }

        // A missing type falls back to the name of DorriBex.Type.STOP.
        if (locationPayload.getActivity() != null) {
            loc.setActivity(locationPayload.getActivity());
        } else {
            loc.setActivity(MotionUtils.motionTypeToCode(DorriBex.Type.STOP));
        }
        // recordedAt comes from getRecordedAt, not from getStartedAt as in the convert
        // methods.
        loc.setRecordedAt(locationPayload.getRecordedAt());
        // batStat is copied even when null, unlike in the convert methods.
        loc.setBatStat(locationPayload.getBatStat());

        loc.setLocationPermission(locationPayload.isLocationPermission());
        loc.setBatSaverMode(locationPayload.isBatSaverMode());
        loc.setAirplaneMode(locationPayload.isAirplaneMode());

        list.add(loc);

        return list;
    }

}
