/*
 * Declares the persisted-state contract: paired setters and getters for tracking flags, motion and
 * app state, battery readings, last location, credentials, settings lists and notification
 * options, plus three reset operations. Every method takes a Context, which SharedPrefsStore uses
 * to open its preferences file on each call.
 */
package com.dorribex.lib.db;

import android.content.Context;
import android.location.Location;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.model.SdkState;

import java.util.List;

public interface StateStore {
    void setSdkTracking(Context context);
    void clearSdkTracking(Context context);
    /**
     * In SharedPrefsStore this and the other flag getters return false when nothing was ever
     * stored.
     */
    boolean isSdkTracking(Context context);

    void setImmSdkTracking(Context context);
    boolean isImmSdkTracking(Context context);

    void setNetworkCheck(Context context, boolean value);
    boolean isNetworkCheck(Context context);

    void setGpsCheck(Context context, boolean value);
    boolean isGpsCheck(Context context);

    void setLastMotionType(Context context, DorriBex.Type type);
    DorriBex.Type getLastMotionType(Context context);

    void setMotionSettings(Context context, List<String> motionSettings);
    /**
     * In SharedPrefsStore an unset or blank list means no motion type is enabled.
     */
    boolean hasMotionSetting(Context context, DorriBex.Type type);

    void setMotionType(Context context, DorriBex.Type type);
    DorriBex.Type getMotionType(Context context);

    boolean isMotionType(Context context, DorriBex.Type type);

    void setStopStartedAt(Context context, String value);
    String getStopStartedAt(Context context);

    void setAppSettings(Context context, List<String> appSettings);
    /**
     * Unlike hasMotionSetting, an unset list here means every type is enabled in SharedPrefsStore.
     */
    boolean hasAppSetting(Context context, DorriBex.Type type);

    void setAppState(Context context, SdkState.StateKey appState);
    SdkState.StateKey getAppState(Context context);

    /**
     * Takes a raw string compared with the stored value, whereas setAppState takes a StateKey.
     */
    boolean isAppState(Context context, String appState);

    void setBatteryPercentage(Context context, long value);
    long getBatteryPercentage(Context context);

    void setBatteryState(Context context, String value);
    String getBatteryState(Context context);

    void setLocation(Context context, Location location);
    Location getLocation(Context context);

    /**
     * Whole-number speed from the stored location, or 0 if none is stored.
     */
    long getSpeed(Context context);

    void setPublishKey(Context context, String publishKey);
    String getPublishKey(Context context);

    void setOauth(Context context, String oauth);
    String getOauth(Context context);

    void setUserId(Context context, String userId);
    String getUserId(Context context);

    void setDeviceToken(Context context, String deviceToken);
    String getDeviceToken(Context context);

    void setUuid(Context context, String uuid);
    String getUuid(Context context);

    boolean isServerUpdating(Context context);

    void setServerUpdating(Context context, boolean value);

    void setNotificationTitle(Context context, String notificationTitle);
    void setNotificationIcon(Context context, long icon);

    String getNotificationTitle(Context context);
    long getNotificationIcon(Context context);

    void setDeviceManufacture(Context context, String deviceManufacture);
    String getDeviceManufacture(Context context);

    /**
     * clearSession and clearAll reset disjoint key sets, and neither calls the other.
     */
    void clearSession(Context context);
    void clearMotionType(Context context);
    void clearAll(Context context);

    void setLogger(Context context, boolean value);
    boolean isLogger(Context context);
}
