package com.dorribex.lib;

import static org.junit.Assert.assertEquals;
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
import com.dorribex.lib.network.api.RetrofitClient;

import com.dorribex.stub.BackendStub;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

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

    /**
     * A backend that answers every call 401 with an empty body, except that it issues a new token
     * on each refresh when issueTokens is set; the SDK is pointed at it until close. Counts the
     * calls by path.
     */
    static final class Refusing implements AutoCloseable {
        private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();
        private final HttpServer server;

        Refusing(boolean issueTokens) throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                calls.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                byte[] body = issueTokens && path.equals("/v1/user/token/")
                        ? ("{\"data\":{\"sdk_token\":\"" + UUID.randomUUID() + "\"}}").getBytes(StandardCharsets.UTF_8)
                        : new byte[0];
                exchange.sendResponseHeaders(body.length > 0 ? 200 : 401, body.length > 0 ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", new Retrofit.Builder()
                    .baseUrl("http://127.0.0.1:" + server.getAddress().getPort())
                    .addConverterFactory(GsonConverterFactory.create()).build());
        }

        int calls(String path) {
            return calls.getOrDefault(path, new AtomicInteger()).get();
        }

        /**
         * Waits until path got the count of calls, then a little longer, and checks that no more
         * came.
         */
        void assertCalls(String path, int count) throws InterruptedException {
            await(() -> calls(path) >= count);
            Thread.sleep(300);
            assertEquals(path, count, calls(path));
        }

        @Override
        public void close() {
            server.stop(0);
            ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
        }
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
