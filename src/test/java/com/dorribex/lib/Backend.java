package com.dorribex.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.dorribex.lib.callback.DorriBexCallBack;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.DorriBexUser;

import com.dorribex.stub.BackendStub;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * The backend stand-in, started once for the test JVM on the port of the SDK's base URL (pom.xml).
 */
final class Backend {

    static final BackendStub STUB =
            BackendStub.start(URI.create(System.getProperty("dorribex.baseUrl")).getPort());

    private Backend() {
    }

    /**
     * Waits for a condition that a network callback makes true, letting the main looper run.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Initialises the SDK, creates a user and sets a device token, as an app does first; returns
     * the user id that the stand-in gave.
     */
    static String registerUser(Application app, String deviceToken) throws Exception {
        DorriBex.initialize(app, "a-key");
        await(() -> InitResponse.isRegistered(app));
        AtomicReference<DorriBexUser> user = new AtomicReference<>();
        DorriBex.createUser(app, "device-" + deviceToken, new DorriBexCallBack() {
            @Override
            public void onSuccess(DorriBexUser dorriBexUser) {
                user.set(dorriBexUser);
            }

            @Override
            public void onFailure(DorriBexError error) {
                throw new AssertionError(error.getErrorMessage());
            }
        });
        await(() -> user.get() != null);
        DorriBex.setDeviceToken(app, deviceToken);
        String userId = user.get().getUserId();
        await(() -> STUB.users().get(userId).has("device_token"));
        return userId;
    }

    /** A GPS fix taken now. */
    static Location fix(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * The host's part: the Play services package installed, location permissions granted and the
     * location providers on.
     */
    static void deviceReady(Application app) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }
}
