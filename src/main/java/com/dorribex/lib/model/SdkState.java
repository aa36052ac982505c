/*
 * Process-wide SDK state kept in static fields. It holds one lazily created SDK instance and
 * registers the connectivity receiver at most once until it is unregistered. It decides whether
 * tracking is allowed from the stored app state and settings, and filters Type arrays into name
 * lists. The manufacturer check caches the device brand in storage; elsewhere its result picks the
 * confidence threshold and GPS versus fine location requests.
 */
package com.dorribex.lib.model;

import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.DorriBexApi;
import com.dorribex.lib.DorriBexImpl;
import com.dorribex.lib.appstate.NetworkStateReceiver;
import com.dorribex.lib.battery.BatteryHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SdkState implements Serializable {

    private static DorriBexImpl sdkInstance;
    /**
     * Non-null means registered; the register and unregister calls use it to avoid registering
     * twice.
     */
    private static NetworkStateReceiver connectivityReceiver;

    public static DorriBexApi getSdk() {
        if (sdkInstance == null) {
            sdkInstance = new DorriBexImpl();
        }
        return sdkInstance;
    }

    /**
     * Listens for both connectivity changes and location provider changes with one receiver.
     */
    public static void registerConnectivityReceiver(Context context) {
        try {
            if (connectivityReceiver == null) {
                connectivityReceiver = new NetworkStateReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                // If registering throws, the exception is swallowed and the field keeps the new
                // receiver, so a later register call does nothing.
                context.registerReceiver(connectivityReceiver, filter);
            }
        } catch (Exception ignored) { }
    }

    /**
     * The field is cleared only after a successful unregister, so a later register call can create
     * a new receiver. If unregistering throws, the field stays set.
     */
    public static void unregisterConnectivityReceiver(Context context) {
        try {
            if (connectivityReceiver != null) {
                context.unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }
        } catch (Exception ignored) { }
    }

    /**
     * ALWAYS_ON depends only on its app setting. FOREGROUND and BACKGROUND also need the stored
     * app state to be "F" or "B". Any other type, such as STOP, stays allowed (true), and a null
     * type throws at the switch.
     */
    public static boolean isTrackingAllowed(Context context, DorriBex.Type motionType) {
        boolean isAllowed = true;
        switch (motionType) {
            case ALWAYS_ON:
                isAllowed = StorageHolder.getStorage().hasAppSetting(context, motionType);
                break;
            case FOREGROUND:
                // Allowed only when app is in foreground and foreground tracking enabled
                if (StorageHolder.getStorage().isAppState(context, "F") &&
                        StorageHolder.getStorage().hasAppSetting(context, motionType)) {
                    isAllowed = true;
                } else {
                    isAllowed = false;
                }
                break;
            case BACKGROUND:
                // Allowed only when app is in background and background tracking enabled
                if (StorageHolder.getStorage().isAppState(context, "B") &&
                        StorageHolder.getStorage().hasAppSetting(context, motionType)) {
                    isAllowed = true;
                } else {
                    isAllowed = false;
                }
                break;
        }
        return isAllowed;
    }

    /**
     * Keeps only FOREGROUND, BACKGROUND and ALWAYS_ON names, in input order, with duplicates kept.
     */
    public static List<String> getAppStateTypeNames(DorriBex.Type[] types) {
        List<String> names = new ArrayList<>();
        for (DorriBex.Type type : types) {
            if (type.equals(DorriBex.Type.FOREGROUND)) {
                names.add(type.name());
            } else if ((type.equals(DorriBex.Type.BACKGROUND))) {
                names.add(type.name());
            } else if (type.equals(DorriBex.Type.ALWAYS_ON)) {
                names.add(type.name());
            }
        }
        return names;
    }

    /**
     * Keeps the five motion types plus ALL and drops app-state types, so the names can be stored
     * as motion settings.
     */
    public static List<String> getMotionTypeNames(DorriBex.Type[] types) {
        List<String> names = new ArrayList<>();
        for (DorriBex.Type type : types) {
            if (type.equals(DorriBex.Type.STOP)) {
                names.add(type.name());
            } else if ((type.equals(DorriBex.Type.WALK))) {
                names.add(type.name());
            } else if (type.equals(DorriBex.Type.DRIVE)) {
                names.add(type.name());
            } else if (type.equals(DorriBex.Type.BICYCLE)) {
                names.add(type.name());
            } else if (type.equals(DorriBex.Type.RUNNING)) {
                names.add(type.name());
            } else if (type.equals(DorriBex.Type.ALL)) {
                names.add(type.name());
            }
        }
        return names;
    }

    public static boolean isArray(final Object obj) {
        return obj != null && obj.getClass().isArray();
    }

    /**
     * Whitespace-only strings count as blank, so "  " returns false.
     */
    public static boolean isNotBlank(final String str) {
        return str != null && str.trim().length() != 0;
    }

    /**
     * A stored manufacturer is used first. Otherwise the brand is lowercased, saved so later calls
     * skip BatteryHelper, and then matched. A null brand or any exception returns false.
     */
    public static boolean isDeviceManufacturerListed(Context context) {
        try {
            String manufacture = StorageHolder.getStorage().getDeviceManufacture(context);
            if (manufacture != null) {
                return matchBrandName(manufacture);
            } else {
                String brandName = BatteryHelper.getDeviceBrand();
                if (brandName == null) return false;
                StorageHolder.getStorage().setDeviceManufacture(context, brandName.toLowerCase());
                return matchBrandName(brandName.toLowerCase());
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Compares ignoring case against the Manufacturer constant names.
     */
    private static boolean matchBrandName(String brandName) {
        for (Manufacturer manufacturer : Manufacturer.values()) {
            if (manufacturer.name().equalsIgnoreCase(brandName)) return true;
        }
        return false;
    }

    /**
     * Keys for state kept in storage; F and B are the app-state values that isTrackingAllowed
     * checks.
     */
    public enum StateKey {
        SDK_TRACKING,
        IMM_SDK_TRACKING,
        APP_SETTINGS,
        MOTION_SETTINGS,
        APP_STATE,
        F,
        B,
        SERVER_UPDATING,
        NETWORK_CHECK,
        GPS_CHECK,
        LOGGER,
        NOTIFICATION_TITLE,
        NOTIFICATION_ICON,
        DEVICE_MANUFACTURE
    }

    /**
     * Lowercase constants compared by matchBrandName. A match selects GPS requests in
     * GSLocationWorker and the 85 confidence threshold.
     */
    public enum Manufacturer {
        vivo,
        oppo,
        realme,
        lenovo,
        honor,
        huawei
    }
}
