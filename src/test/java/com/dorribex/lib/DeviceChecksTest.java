/*
 * Checks DorriBex's permission, location-service and battery-optimisation helpers against
 * Robolectric's shadows of Activity, Application, LocationManager and PowerManager. Request
 * methods are checked by what the shadow activity recorded: the request code and permission for
 * each runtime request, and the settings intent started for result. Check methods are shown to be
 * false first and then true once the shadow grants or enables the matching thing, so each result
 * follows the platform's current state.
 */
package com.dorribex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void requestsAskThePlatformWithTheirRequestCodes() {
        // setup() creates, starts and resumes the activity so it can issue permission requests and
        // start activities.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        DorriBex.requestLocationPermission(activity);
        // getLastRequestedPermission holds only the latest request, so each request is asserted
        // before the next call replaces it.
        assertEquals(DorriBex.REQUEST_CODE_LOCATION_PERMISSION, shadow.getLastRequestedPermission().requestCode);
        // Only the first element is compared, so this request may also ask for further
        // permissions.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadow.getLastRequestedPermission().requestedPermissions[0]);

        DorriBex.requestBackgroundLocationPermission(activity);
        assertEquals(DorriBex.REQUEST_CODE_BACKGROUND_LOCATION, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadow.getLastRequestedPermission().requestedPermissions);

        DorriBex.requestActivityPermission(activity);
        assertEquals(DorriBex.REQUEST_CODE_ACTIVITY, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                shadow.getLastRequestedPermission().requestedPermissions);

        DorriBex.requestLocationServices(activity);
        // Location services are handled by opening the system settings screen for a result rather
        // than by a permission request.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(DorriBex.REQUEST_CODE_LOCATION_ENABLED, settings.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
    }

    @Test
    public void checksAreFalseBeforeTheirGrantAndTrueAfter() {
        ShadowApplication shadow = shadowOf(app);
        // Robolectric grants no permission until asked to, so each check starts out false.
        assertFalse(DorriBex.checkLocationPermission(app));
        shadow.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(DorriBex.checkLocationPermission(app));

        assertFalse(DorriBex.checkBackgroundLocationPermission(app));
        shadow.grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(DorriBex.checkBackgroundLocationPermission(app));

        assertFalse(DorriBex.checkActivityPermission(app));
        shadow.grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        assertTrue(DorriBex.checkActivityPermission(app));

        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With both providers off the check is false, and either provider on by itself makes it
        // true.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(DorriBex.checkLocationServices(app));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(DorriBex.checkLocationServices(app));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(DorriBex.checkLocationServices(app));
    }

    @Test
    public void batteryOptimizationIsReadFromPowerManagerAndDisabledThroughTheSystemRequest() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // An app that is not ignoring optimisations counts as having battery optimisation enabled.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        assertTrue(DorriBex.isBatteryOptimizationEnabled(app));
        DorriBex.disableBatteryOptimization(app);
        // The system request names this package through a package: URI as its data.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        // already ignored: nothing to ask
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertFalse(DorriBex.isBatteryOptimizationEnabled(app));
        DorriBex.disableBatteryOptimization(app);
        // An app that is already exempt gets no activity started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
