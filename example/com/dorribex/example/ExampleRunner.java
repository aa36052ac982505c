package com.dorribex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dorribex.lib.DorriBex;
import com.dorribex.lib.activity.motion.MotionService;
import com.dorribex.lib.callback.DorriBexCallBack;
import com.dorribex.lib.callback.DorriBexEventsCallback;
import com.dorribex.lib.callback.DorriBexLocationCallback;
import com.dorribex.lib.callback.DorriBexLogoutCallBack;
import com.dorribex.lib.callback.DorriBexTripCallBack;
import com.dorribex.lib.callback.DorriBexTripsCallBack;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.location.services.GSCLocationService;
import com.dorribex.lib.location.services.GSLocationService;
import com.dorribex.lib.location.services.GSUCLocationService;
import com.dorribex.lib.model.DorriBexActiveTrips;
import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.DorriBexEvents;
import com.dorribex.lib.model.DorriBexTrip;
import com.dorribex.lib.model.DorriBexUser;
import com.dorribex.stub.BackendStub;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs the example app in its host (Robolectric) against the backend stand-in, uses every job of
 * the SDK once and prints what came back. The host's part (providers, permissions, Play services,
 * location fixes, recognition results, started services, scheduled jobs and work) is done here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRunner {

    private static BackendStub BACKEND;

    /** The backend runs before the host creates the app, whose onCreate asks it for a token. */
    @BeforeClass
    public static void startBackend() {
        BACKEND = BackendStub.start(URI.create(System.getProperty("dorribex.baseUrl")).getPort());
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // the host starts the manifest's startup provider; WorkManager runs work when told to
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // the user opens the app: it comes to the foreground
        Robolectric.buildActivity(Activity.class).setup();
        show("1 initialize", () -> InitResponse.isRegistered(app), () -> "registered, token issued");

        System.out.println("2 device checks before the grants: location " + DorriBex.checkLocationPermission(app)
                + ", services " + DorriBex.checkLocationServices(app));
        hostGrantsAndInstallsPlayServices();
        System.out.println("2 device checks after: location " + DorriBex.checkLocationPermission(app)
                + ", background " + DorriBex.checkBackgroundLocationPermission(app)
                + ", activity " + DorriBex.checkActivityPermission(app)
                + ", services " + DorriBex.checkLocationServices(app)
                + ", battery optimisation " + DorriBex.isBatteryOptimizationEnabled(app));

        Reply user = new Reply();
        DorriBex.createUser(app, "example-device", user);
        String userId = show("4 createUser", user);
        DorriBex.setDeviceToken(app, "example-push-token");
        show("3 setDeviceToken", () -> BACKEND.users().values().stream().anyMatch(u -> u.has("device_token")),
                () -> "getDeviceToken = " + DorriBex.getDeviceToken(app));
        Reply description = new Reply();
        DorriBex.setDescription(app, "example rider", description);
        show("4 setDescription", description);
        Reply fetched = new Reply();
        DorriBex.getUser(app, userId, fetched);
        show("4 getUser", fetched);

        Reply events = new Reply();
        DorriBex.toggleEvents(app, true, false, false, events);
        show("5 toggleEvents", events);
        Reply status = new Reply();
        DorriBex.getEventsStatus(app, status);
        show("5 getEventsStatus", status);

        DorriBex.startTracking(app);
        System.out.println("10 startTracking: isLocationTracking = " + DorriBex.isLocationTracking(app));

        Reply start = new Reply();
        DorriBex.startTrip(app, "trip-1", "to work", start);
        runTripService(fix(52.52, 13.40));
        show("6 startTrip", start);
        Reply pause = new Reply();
        DorriBex.pauseTrip(app, "trip-1", pause);
        runTripService(fix(52.53, 13.41));
        show("6 pauseTrip", pause);
        Reply active = new Reply();
        DorriBex.activeTrips(app, active);
        show("7 activeTrips", active);
        Reply resume = new Reply();
        DorriBex.resumeTrip(app, "trip-1", resume);
        runTripService(fix(52.54, 13.42));
        show("6 resumeTrip", resume);
        Reply end = new Reply();
        DorriBex.endTrip(app, "trip-1", end);
        runTripService(fix(52.55, 13.43));
        show("6 endTrip", end);

        Bundle campaign = DorriBex.notificationReceiveHandler(Map.of("type", "dorribex", "cid", "campaign-7"));
        System.out.println("8 notificationReceiveHandler: " + campaign);
        DorriBex.notificationOpenedHandler(app, new Intent().putExtra(DorriBex.EXTRA, campaign));
        show("8 notificationOpenedHandler", () -> BACKEND.campaignIds(userId).contains("campaign-7"),
                () -> "backend recorded " + BACKEND.campaignIds(userId));

        Reply current = new Reply();
        DorriBex.getCurrentLocation(app, 20, current);
        Intent started = shadowOf(app).getNextStartedService();
        List<LocationListener> listening = listeners();
        Robolectric.buildService(GSCLocationService.class, started).create().startCommand(0, 1);
        deliver(fix(52.50, 13.39), listening);
        show("9 getCurrentLocation", current);
        int updates = ExampleReceiver.updates;
        DorriBex.updateCurrentLocation(app, 30);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = shadowOf(scheduler).getPendingJob(10109);
        listening = listeners();
        Robolectric.buildService(GSUCLocationService.class).create().get().onStartJob(parameters(job));
        deliver(fix(52.51, 13.38), listening);
        show("9 updateCurrentLocation", () -> ExampleReceiver.updates > updates && !BACKEND.locations(userId).isEmpty(),
                () -> "broadcast to the app, backend holds " + BACKEND.locations(userId).size() + " location(s)");

        int before = ExampleReceiver.updates;
        Intent recognition = new Intent(app, MotionService.class);
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(
                List.of(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80)), System.currentTimeMillis(), 1000L),
                recognition, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        Robolectric.buildService(MotionService.class, recognition).create().startCommand(0, 1);
        JobInfo locationJob = shadowOf(scheduler).getPendingJob(10102);
        System.out.println("10 recognition result IN_VEHICLE 80: location job "
                + (locationJob == null ? "not scheduled" : locationJob.getExtras().getString("MOTION_TYPE")));
        listening = listeners();
        Robolectric.buildService(GSLocationService.class).create().get().onStartJob(parameters(locationJob));
        deliver(fix(52.60, 13.50), listening);
        show("10 location job", () -> ExampleReceiver.updates > before,
                () -> "broadcast to the app, next run in " + shadowOf(scheduler).getPendingJob(10102).getMinLatencyMillis() / 1000 + " s");
        int uploaded = BACKEND.locations(userId).size();
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag("10105").get()) {
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
        }
        show("10 upload", () -> BACKEND.locations(userId).size() > uploaded,
                () -> "backend holds " + BACKEND.locations(userId).size() + " location(s)");

        DorriBex.setNotificationIconAndText(app, com.dorribex.lib.R.drawable.ic_dorribex, "Example is tracking");
        System.out.println("12 setNotificationIconAndText: stored");
        DorriBex.logger(app, true);
        DorriBex.stopTracking(app);
        System.out.println("10 stopTracking: isLocationTracking = " + DorriBex.isLocationTracking(app));
        DorriBex.exportToFile(app);
        System.out.println("13 logger + exportToFile: " + java.util.Arrays.toString(
                new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DorriBex/files").list()));

        Reply logout = new Reply();
        DorriBex.logout(app, logout);
        show("11 logout", logout);
        System.out.println("done: backend holds " + BACKEND.users().size() + " user(s), "
                + BACKEND.trips().size() + " trip(s), logged out " + BACKEND.loggedOutUsers());
    }

    private void hostGrantsAndInstallsPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Runs the IntentService the SDK started and delivers the fix it waits for. */
    private void runTripService(Location fix) {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return;
        }
        Object service = Robolectric.buildService(com.dorribex.lib.trip.services.GSTripService.class, intent)
                .create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        shadowOf(locationManager()).simulateLocation(fix);
    }

    /** JobScheduler only records a job; the host runs it with these parameters. */
    private static JobParameters parameters(JobInfo job) {
        return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
    }

    private List<LocationListener> listeners() {
        return new ArrayList<>(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
    }

    /** A fix from the provider, once a listener that was not there before listens. */
    private void deliver(Location fix, List<LocationListener> before) throws InterruptedException {
        waitFor(() -> !before.containsAll(listeners()));
        shadowOf(locationManager()).simulateLocation(fix);
    }

    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private interface Text {
        String get() throws Exception;
    }

    private static void show(String job, BooleanSupplier done, Text text) throws Exception {
        System.out.println(job + ": " + (waitFor(done) ? text.get() : "no result came back"));
    }

    /** Prints what the callback got; returns the user id for a user. */
    private static String show(String job, Reply reply) throws Exception {
        boolean came = waitFor(() -> reply.text != null);
        System.out.println(job + ": " + (came ? reply.text : "no result came back"));
        return reply.userId;
    }

    /** One callback for every kind of result. */
    static class Reply implements DorriBexCallBack, DorriBexEventsCallback, DorriBexTripCallBack,
            DorriBexTripsCallBack, DorriBexLogoutCallBack, DorriBexLocationCallback {
        volatile String text;
        String userId;

        @Override
        public void onSuccess(DorriBexUser user) {
            userId = user.getUserId();
            text = "user " + user.getUserId() + ", description " + user.getDescription();
        }

        @Override
        public void onSuccess(DorriBexEvents events) {
            text = "trip events " + events.isTripEventsActive() + ", geofence events "
                    + events.isGeofenceEventsActive() + ", activity events " + events.isActivityEventsActive();
        }

        @Override
        public void onSuccess(DorriBexTrip trip) {
            text = trip.getMsg();
        }

        @Override
        public void onSuccess(List<DorriBexActiveTrips> trips) {
            StringBuilder list = new StringBuilder();
            for (DorriBexActiveTrips trip : trips) {
                list.append(trip.getTripId()).append(" (started ").append(trip.isStarted())
                        .append(", paused ").append(trip.isPaused()).append(") ");
            }
            text = trips.size() + " open: " + list;
        }

        @Override
        public void onSuccess(String message) {
            text = message;
        }

        @Override
        public void location(double latitude, double longitude, double accuracy) {
            text = latitude + ", " + longitude + " (accuracy " + accuracy + ")";
        }

        @Override
        public void onFailure(DorriBexError error) {
            text = "failed: " + error.getErrorCode() + " " + error.getErrorMessage();
        }
    }
}
