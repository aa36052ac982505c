/*
 * Persists SDK state in one private SharedPreferences file. It holds tracking flags, current and
 * last motion type, app state, battery readings, the last location, session credentials,
 * semicolon-joined settings lists and notification options. Each public method builds its key from
 * the string form of a constant and goes through the private typed put/get helpers, or through
 * another public method. Those helpers swallow exceptions, so a failed read falls back to 0, null
 * or false. Enum values are stored as strings and parsed back with valueOf. clearSession and
 * clearAll reset different subsets of keys and leave the rest untouched.
 */
package com.dorribex.lib.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.model.BatteryEvents;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.user.dto.UserResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPrefsStore implements StateStore {

    /**
     * Each call opens the same file by name in private mode, so keys from all the key types share
     * one namespace. Two constants with the same string form would overwrite each other.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("DORRIBEX_SHAREDPREF_DB", Context.MODE_PRIVATE);
    }

    /**
     * Each write opens its own editor. Any exception, such as the NullPointerException from a null
     * context, is swallowed, so a failed write leaves the previous value in place and the caller
     * gets no signal.
     */
    private static void putLong(Context context, String key, long value) {
        try {
            SharedPreferences.Editor editor = prefs(context).edit();
            editor.putLong(key, value);
            editor.apply();
            editor.commit();
        } catch (Exception ignored) { }
    }

    /**
     * Returns 0 both when the key is absent and when the read fails, so callers cannot tell an
     * unset value from a stored 0.
     */
    private static long getLong(Context context, String key) {
        try {
            return prefs(context).getLong(key, 0L);
        } catch (Exception ignored){ }
        return 0L;
    }

    /**
     * A null value is accepted, and SharedPreferences treats putString with null like remove. The
     * clear methods below rely on this to erase string keys.
     */
    private static void putString(Context context, String key, String value) {
        try {
            SharedPreferences.Editor editor = prefs(context).edit();
            editor.putString(key, value);
            editor.apply();
            editor.commit();
        } catch (Exception ignored) {  }
    }

    /**
     * Returns null for an absent key or a failed read. Callers below treat null as "never set".
     */
    private static String getString(Context context, String key) {
        try {
            return prefs(context).getString(key, null);
        } catch (Exception ignored){ }
        return null;
    }

    private static void putBoolean(Context context, String key, boolean value) {
        try {
            SharedPreferences.Editor editor = prefs(context).edit();
            editor.putBoolean(key, value);
            editor.apply();
            editor.commit();
        } catch (Exception ignored){  }
    }

    /**
     * Returns false when unset, so every flag in this store defaults to off.
     */
    private static boolean getBoolean(Context context, String key) {
        try {
            return prefs(context).getBoolean(key, false);
        } catch (Exception ignored){ }
        return false;
    }

    private static void remove(Context context, String key) {
        try {
            SharedPreferences.Editor editor = prefs(context).edit();
            editor.remove(key);
            editor.apply();
            editor.commit();
        } catch (Exception ignored) { }
    }
    @Override
    public void setSdkTracking(Context context) {
        putBoolean(context, String.valueOf(SdkState.StateKey.SDK_TRACKING), true);
    }

    @Override
    public void clearSdkTracking(Context context) {
        putBoolean(context, String.valueOf(SdkState.StateKey.SDK_TRACKING), false);
    }

    @Override
    public boolean isSdkTracking(Context context) {
        return getBoolean(context, String.valueOf(SdkState.StateKey.SDK_TRACKING));
    }

    @Override
    public void setImmSdkTracking(Context context) {
        // String.valueOf on a constant gives the same string as its toString, so this key matches
        // the one clearAll writes with toString.
        putBoolean(context, String.valueOf(SdkState.StateKey.IMM_SDK_TRACKING), true);
    }

    @Override
    public boolean isImmSdkTracking(Context context) {
        return getBoolean(context, String.valueOf(SdkState.StateKey.IMM_SDK_TRACKING));
    }

    @Override
    public void setNetworkCheck(Context context, boolean value) {
        putBoolean(context, String.valueOf(SdkState.StateKey.NETWORK_CHECK), value);
    }

    @Override
    public boolean isNetworkCheck(Context context) {
        return getBoolean(context, String.valueOf(SdkState.StateKey.NETWORK_CHECK));
    }

    @Override
    public void setGpsCheck(Context context, boolean value) {
        putBoolean(context, String.valueOf(SdkState.StateKey.GPS_CHECK), value);
    }

    @Override
    public boolean isGpsCheck(Context context) {
        return getBoolean(context, String.valueOf(SdkState.StateKey.GPS_CHECK));
    }

    @Override
    public void setLastMotionType(Context context, DorriBex.Type type) {
        // type must be non-null, because toString runs here, outside the helper's try block, and a
        // null type throws to the caller.
        putString(context, MotionUtils.MotionParam.LAST_MOTION_TYPE.toString(), type.toString());
    }

    @Override
    public DorriBex.Type getLastMotionType(Context context) {
        String motionType = getString(context, MotionUtils.MotionParam.LAST_MOTION_TYPE.toString());
        if (motionType != null) {
            // valueOf is not guarded. A stored string that is not the exact name of a Type
            // constant throws IllegalArgumentException, so the stored toString form must equal the
            // constant name.
            return DorriBex.Type.valueOf(motionType);
        }
        return null;
    }

    @Override
    public void setMotionType(Context context, DorriBex.Type type) {
        putString(context, MotionUtils.MotionParam.MOTION_TYPE.toString(), type.toString());
    }

    @Override
    public DorriBex.Type getMotionType(Context context) {
        String motionType = getString(context, MotionUtils.MotionParam.MOTION_TYPE.toString());
        if (motionType != null) return DorriBex.Type.valueOf(motionType);
        return null;
    }

    @Override
    public boolean isMotionType(Context context, DorriBex.Type type) {
        String storedMotionType = getString(context, MotionUtils.MotionParam.MOTION_TYPE.toString());
        // An unset motion type yields false without parsing. type itself must be non-null or
        // equals throws.
        return storedMotionType != null && type.equals(DorriBex.Type.valueOf(storedMotionType));
    }

    @Override
    public void setAppState(Context context, SdkState.StateKey state) {
        putString(context, SdkState.StateKey.APP_STATE.toString(), state.toString());
    }

    @Override
    public SdkState.StateKey getAppState(Context context) {
        String appState = getString(context, SdkState.StateKey.APP_STATE.toString());
        // Same unguarded parse as the motion getters: an unknown stored string throws instead of
        // returning null.
        if (appState != null) return SdkState.StateKey.valueOf(appState);
        return null;
    }

    @Override
    public boolean isAppState(Context context, String value) {
        String storedAppState = getString(context, SdkState.StateKey.APP_STATE.toString());
        // Compares the raw stored string, not a parsed StateKey. value must therefore be exactly
        // what setAppState wrote, the constant's toString.
        return storedAppState != null && value.equals(getString(context, SdkState.StateKey.APP_STATE.toString()));
    }

    @Override
    public void setBatteryPercentage(Context context, long value) {
        putLong(context, BatteryEvents.BatteryEvent.BATTERY_PERCENTAGE.toString(), value);
    }

    @Override
    public long getBatteryPercentage(Context context) {
        return getLong(context, BatteryEvents.BatteryEvent.BATTERY_PERCENTAGE.toString());
    }

    @Override
    public void setBatteryState(Context context, String value) {
        putString(context, BatteryEvents.BatteryEvent.BATTERY_STATE.toString(), value);
    }

    @Override
    public String getBatteryState(Context context) {
        return getString(context, BatteryEvents.BatteryEvent.BATTERY_STATE.toString());
    }

    @Override
    public void setLocation(Context context, Location location) {
        // Each field is written as a decimal string through its own edit. getLocation rebuilds a
        // Location only once all four keys are present.
        putString(context, LocationUtils.LocationKey.LATITUDE.toString(), String.valueOf(location.getLatitude()));
        putString(context, LocationUtils.LocationKey.LONGITUDE.toString(), String.valueOf(location.getLongitude()));
        putString(context, LocationUtils.LocationKey.TIME.toString(), String.valueOf(location.getTime()));
        putString(context, LocationUtils.LocationKey.SPEED.toString(), String.valueOf(location.getSpeed()));
    }

    @Override
    public Location getLocation(Context context) {
        String lastLat = getString(context, LocationUtils.LocationKey.LATITUDE.toString());
        String lastLng = getString(context, LocationUtils.LocationKey.LONGITUDE.toString());
        String lastTime = getString(context, LocationUtils.LocationKey.TIME.toString());
        String lastSpeed = getString(context, LocationUtils.LocationKey.SPEED.toString());

        if (lastLat != null && lastLng != null && lastTime != null && lastSpeed != null) {
            // Only latitude, longitude, time and speed are restored under a fixed provider name.
            // Other Location fields keep their defaults.
            Location location = new Location("center");
            location.setLatitude(Double.valueOf(lastLat));
            location.setLongitude(Double.valueOf(lastLng));
            location.setTime(Long.valueOf(lastTime));
            // Speed is rounded to a whole number on the way back. A stored "3.7" becomes 4 and
            // "2.5" becomes 3, so fractional speeds are not restored exactly.
            location.setSpeed(Math.round(Double.valueOf(lastSpeed)));
            return location;
        }
        return null;
    }

    @Override
    public long getSpeed(Context context) {
        String lastSpeed = getString(context, String.valueOf(LocationUtils.LocationKey.SPEED));
        if (lastSpeed != null) {
            // Same rounding as getLocation, and 0 when no speed is stored. This method has no try
            // block, so a non-numeric stored string makes Double.valueOf throw to the caller.
            return Math.round(Double.valueOf(lastSpeed));
        }
        return 0;
    }

    @Override
    public void setMotionSettings(Context context, List<String> motionSettings) {
        try {
            remove(context, SdkState.StateKey.MOTION_SETTINGS.toString());
            // A list of "A" and "B" is stored as "A;B", and an entry containing ';' would read
            // back as two names. A null list makes join throw. That exception is swallowed after
            // the remove, so the key ends up absent.
            String motionSettingsStr = TextUtils.join(";", motionSettings);
            putString(context, SdkState.StateKey.MOTION_SETTINGS.toString(), motionSettingsStr);
        } catch (Exception ignored) { }
    }

    @Override
    public boolean hasMotionSetting(Context context, DorriBex.Type type) {
        try {
            String motionSettings = getString(context, SdkState.StateKey.MOTION_SETTINGS.toString());
            if (SdkState.isNotBlank(motionSettings)) {
                List<String> motionSettingsList = new ArrayList<>(Arrays.asList(motionSettings.split(";")));
                // Membership is an exact, case-sensitive match against the constant's name(). With
                // no stored settings, a blank value or a read failure the answer is false, the
                // opposite of hasAppSetting.
                return motionSettingsList.contains(type.name());
            }
        } catch (Exception ignored) { }
        return false;
    }

    @Override
    public void setAppSettings(Context context, List<String> appSettings) {
        try {
            remove(context, SdkState.StateKey.APP_SETTINGS.toString());
            String appSettingsStr = TextUtils.join(";", appSettings);
            putString(context, SdkState.StateKey.APP_SETTINGS.toString(), appSettingsStr);
        } catch (Exception ignored) { }

    }

    // Without stored app settings every type counts as enabled.
    @Override
    public boolean hasAppSetting(Context context, DorriBex.Type type) {
        try {
            String appSettings = getString(context, SdkState.StateKey.APP_SETTINGS.toString());
            if (SdkState.isNotBlank(appSettings)) {
                List<String> appSettingsList = new ArrayList<>(Arrays.asList(appSettings.split(";")));
                for (String eventType : appSettingsList) {
                    // Matches on name(), while the entries are whatever strings were passed to
                    // setAppSettings. Entries must use constant names to ever match.
                    if (eventType.equals(type.name())) return true;
                }
                return false;
            } else {
               return true;
            }
        } catch (Exception ignored) {

        }
        // A failure while reading or splitting also answers true, like the unset case.
        return true;
    }

    @Override
    public boolean isServerUpdating(Context context) {
        return getBoolean(context, SdkState.StateKey.SERVER_UPDATING.toString());
    }

    @Override
    public void setOauth(Context context, String value) {
        // The OAuth value shares the store with the user keys. clearSession erases it but leaves
        // the publish key.
        putString(context, InitResponse.AuthMode.OAUTH.toString(), value);
    }

    @Override
    public String getOauth(Context context) {
        return getString(context, InitResponse.AuthMode.OAUTH.toString());
    }

    @Override
    public void setUserId(Context context, String value) {
        // clearSession erases the user id, while the device token and UUID written below survive
        // it.
        putString(context, UserResponse.StoredKey.USER_ID.toString(), value);
    }

    @Override
    public String getUserId(Context context) {
        return getString(context, UserResponse.StoredKey.USER_ID.toString());
    }

    @Override
    public void setDeviceToken(Context context, String value) {
        putString(context, UserResponse.StoredKey.DEVICE_TOKEN.toString(), value);
    }

    @Override
    public String getDeviceToken(Context context) {
        return getString(context, UserResponse.StoredKey.DEVICE_TOKEN.toString());
    }

    @Override
    public void setUuid(Context context, String value) {
        putString(context, UserResponse.StoredKey.UUID.toString(), value);
    }

    @Override
    public String getUuid(Context context) {
        return getString(context, UserResponse.StoredKey.UUID.toString());

    }

    @Override
    public void setPublishKey(Context context, String value) {
        putString(context, InitResponse.AuthMode.PUBLISHKEY.toString(), value);
    }

    @Override
    public String getPublishKey(Context context) {
        return getString(context, InitResponse.AuthMode.PUBLISHKEY.toString());
    }

    @Override
    public void setStopStartedAt(Context context, String value) {
        putString(context, MotionUtils.MotionParam.STOP_STARTED_AT_TIME.toString(), value);
    }

    @Override
    public String getStopStartedAt(Context context) {
        return getString(context, MotionUtils.MotionParam.STOP_STARTED_AT_TIME.toString());
    }

    @Override
    public void setServerUpdating(Context context, boolean value) {
        putBoolean(context, SdkState.StateKey.SERVER_UPDATING.toString(), value);
    }

    @Override
    public void setLogger(Context context, boolean value) {
        putBoolean(context, SdkState.StateKey.LOGGER.toString(), value);
    }

    @Override
    public boolean isLogger(Context context) {
        return getBoolean(context, SdkState.StateKey.LOGGER.toString());
    }

    @Override
    public void setNotificationTitle(Context context, String notificationTitle) {
        putString(context, SdkState.StateKey.NOTIFICATION_TITLE.toString(), notificationTitle);
    }

    @Override
    public void setNotificationIcon(Context context, long icon) {
        putLong(context, SdkState.StateKey.NOTIFICATION_ICON.toString(), icon);
    }

    @Override
    public String getNotificationTitle(Context context) {
        return getString(context, SdkState.StateKey.NOTIFICATION_TITLE.toString());
    }

    @Override
    public long getNotificationIcon(Context context) {
        return getLong(context, SdkState.StateKey.NOTIFICATION_ICON.toString());
    }

    @Override
    public void setDeviceManufacture(Context context, String deviceManufacture) {
        putString(context, SdkState.StateKey.DEVICE_MANUFACTURE.toString(), deviceManufacture);
    }

    @Override
    public String getDeviceManufacture(Context context) {
        return getString(context, SdkState.StateKey.DEVICE_MANUFACTURE.toString());
    }

    @Override
    public void clearSession(Context context) {
        // Erases the user id, the OAuth value and both settings lists, leaving the device token,
        // UUID, publish key and all tracking, motion and location keys in place. Afterwards
        // hasAppSetting answers true for every type and hasMotionSetting answers false.
        putString(context, UserResponse.StoredKey.USER_ID.toString(), null);
        putString(context, InitResponse.AuthMode.OAUTH.toString(), null);
        remove(context, SdkState.StateKey.MOTION_SETTINGS.toString());
        remove(context, SdkState.StateKey.APP_SETTINGS.toString());
    }

    @Override
    public void clearMotionType(Context context) {
        putString(context, MotionUtils.MotionParam.MOTION_TYPE.toString(), null);
    }

    @Override
    public void clearAll(Context context) {
        // Resets motion, location, battery and server-updating state. It leaves SDK_TRACKING, the
        // network and GPS checks, app state, credentials, settings lists, stop start time, logger
        // and notification options as they were.
        clearMotionType(context);
        // toString here yields the same key as String.valueOf in setImmSdkTracking.
        putBoolean(context, SdkState.StateKey.IMM_SDK_TRACKING.toString(), false);
        putString(context, LocationUtils.LocationKey.LATITUDE.toString(), null);
        putString(context, LocationUtils.LocationKey.LONGITUDE.toString(), null);
        putString(context, LocationUtils.LocationKey.TIME.toString(), null);
        putString(context, LocationUtils.LocationKey.SPEED.toString(), null);
        // Battery percentage is written as 0 rather than removed, which getBatteryPercentage reads
        // the same as unset.
        putLong(context, BatteryEvents.BatteryEvent.BATTERY_PERCENTAGE.toString(), 0L);
        putString(context, BatteryEvents.BatteryEvent.BATTERY_STATE.toString(), null);
        // After these null writes getLocation returns null and getSpeed returns 0 until
        // setLocation runs again.
        putString(context, MotionUtils.MotionParam.LAST_MOTION_TYPE.toString(), null);
        putBoolean(context, SdkState.StateKey.SERVER_UPDATING.toString(), false);
    }
}
