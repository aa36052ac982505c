/*
 * Tests one-shot location in two forms. getCurrentLocation goes through GSCLocationService to a
 * callback, and updateCurrentLocation goes through either the GSUCLocationService job or the
 * GSUCLocationWorker work request, which broadcast one fix to an app DorriBexReceiver and upload
 * it. The test plays the host: it starts the recorded service or job itself and feeds fixes into
 * Robolectric's ShadowLocationManager once the SDK has registered a listener. Callbacks and the
 * receiver all write into the shared result field, which each test waits on, and Backend.STUB's
 * recorded uploads show what reached the server. The WorkManager singleton is cleared after each
 * test so it does not outlive that test's application.
 */
package com.dorribex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dorribex.lib.callback.DorriBexLocationCallback;
import com.dorribex.lib.location.services.DorriBexReceiver;
import com.dorribex.lib.location.services.GSCLocationService;
import com.dorribex.lib.location.services.GSUCLocationService;
import com.dorribex.lib.location.worker.GSUCLocationWorker;
import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.DorriBexUser;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.StorageHolder;
import com.google.gson.JsonObject;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the platform LocationManager is used both to see when the SDK listens on a
     * provider and to inject fixes.
     */
    private final ShadowLocationManager locations =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Holds the last string written by a callback or by AppReceiver; null means nothing has
     * arrived yet.
     */
    private final AtomicReference<String> result = new AtomicReference<>();

    @After
    public void forgetTestWorkManager() {
        // initializeTestWorkManager keeps its instance in this static, and clearing it stops the
        // next test from reusing a WorkManager bound to this test's application.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    }

    @Test
    public void getCurrentLocationReturnsFirstAccurateFix() throws Exception {
        Backend.deviceReady(app);
        DorriBex.getCurrentLocation(app, 20, callback());
        // getCurrentLocation only starts the service, and nothing listens for fixes until the test
        // runs it.
        runCurrentLocationService();
        // An accuracy of 25 exceeds the requested 20 and is skipped, while the next fix's 20 meets
        // it, so that fix is reported as 52.5,4.9,20.0.
        deliver(Backend.fix(52.1, 4.3, 25));
        deliver(Backend.fix(52.5, 4.9, 20));
        Backend.await(() -> result.get() != null);
        assertEquals("52.5,4.9,20.0", result.get());
    }

    @Test
    public void mockFixIsReported() throws Exception {
        Backend.deviceReady(app);
        DorriBex.getCurrentLocation(app, 20, callback());
        runCurrentLocationService();
        // An accuracy of 5 is well within 20, so only the mock flag makes this fix an error.
        Location mock = Backend.fix(52.5, 4.9, 5);
        mock.setMock(true);
        deliver(mock);
        Backend.await(() -> result.get() != null);
        assertEquals("Mock application is in use.", result.get());
        // the mock fix ends the request
        Backend.await(() -> locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void missingPermissionFailsBeforeAnythingStarts() throws Exception {
        Backend.deviceReady(app);
        // With fine location denied, the check fails synchronously: the message is set before any
        // wait, and no service is started.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        DorriBex.getCurrentLocation(app, 20, callback());
        assertEquals("ACCESS_FINE_LOCATION permission not granted or Location services not enabled.",
                result.get());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updateCurrentLocationBroadcastsAndUploadsOneFix() throws Exception {
        String userId = appReady("uc-token");
        DorriBex.updateCurrentLocation(app, 30);
        // updateCurrentLocation only records job 10109, and its extras are handed to the service
        // unchanged below.
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(10109);
        assertEquals(GSUCLocationService.class.getName(), job.getService().getClassName());
        // create() runs onCreate; the service is built directly because JobScheduler never starts
        // it here.
        GSUCLocationService service = Robolectric.buildService(GSUCLocationService.class).create().get();
        // the host's part: JobScheduler only records the job; JobParameters' constructor is hidden (SDK 35)
        service.onStartJob(new JobParameters(null, null, 10109, job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        assertOneFixBroadcastAndUploaded(userId);
        // The service reports the job finished once its fix has been handled.
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void jobWithoutPermissionReportsTheErrorAndEndsItsThread() throws Exception {
        appReady("perm-token");
        DorriBex.updateCurrentLocation(app, 30);
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(10109);
        // Permission is denied after scheduling, so the job exists but fails when it runs.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Threads that were alive before the job are remembered, so that only a LocationThread
        // started by this job is looked for.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        GSUCLocationService service = Robolectric.buildService(GSUCLocationService.class).create().get();
        service.onStartJob(new JobParameters(null, null, 10109, job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        // The failure reaches the AppReceiver registered in appReady, which stores the error
        // message in result.
        Backend.await(() -> result.get() != null);
        assertTrue(shadowOf(service).getIsJobFinished());
        // The failing job must not leave its LocationThread running; the wait ends once no new
        // thread of that name remains.
        Backend.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("LocationThread") && !before.contains(thread)));
    }

    @Test
    public void uploadOfOneFixIsRepeatedOnlyOnceUnderANewToken() throws Exception {
        Backend.registerUser(app, "ur-token");
        Backend.deviceReady(app);
        // Token count taken before the upload, since a retry under a new token would add one.
        int tokens = Backend.STUB.tokens().size();
        // a user id the stand-in does not know: it answers 400, which a new token does not cure
        StorageHolder.getStorage().setUserId(app, "user-unknown");
        LocationUtils.getLocationProvider().uploadLocation(app, Backend.fix(48.2, 11.5, 10));
        // Nothing signals the end of this upload, so a fixed pause gives any token refresh time to
        // happen before the count is compared.
        Thread.sleep(300);
        assertEquals(tokens, Backend.STUB.tokens().size());
        // refused (401) even under the refreshed token: sent twice, then dropped
        try (Backend.Refusing backend = new Backend.Refusing(true)) {
            LocationUtils.getLocationProvider().uploadLocation(app, Backend.fix(48.2, 11.5, 10));
            // Two calls: the first one is refused, the token is refreshed, the retry is refused
            // again, and then the fix is dropped.
            backend.assertCalls("/v1/location/", 2);
        }
    }

    @Test
    public void workerBroadcastsAndUploadsOneFix() throws Exception {
        String userId = appReady("ucw-token");
        // SynchronousExecutor runs the worker on the calling thread once its start condition is
        // met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // enqueued as JobSchedulerHelper does where JobScheduler is not used
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(GSUCLocationWorker.class)
                .setInitialDelay(1, TimeUnit.SECONDS).setInputData(MotionUtils.createAccuracyData(30).build())
                .addTag("10109").build();
        WorkManager.getInstance(app).enqueue(work);
        // The test driver marks the one-second initial delay as passed, so the worker runs now
        // instead of waiting.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.getId());
        assertOneFixBroadcastAndUploaded(userId);
    }

    @Test
    public void accuracyBelow15IsRefused() throws Exception {
        Backend.registerUser(app, "acc-token");
        Backend.deviceReady(app);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // An accuracy of 14 is refused before anything is scheduled and logged as GS402 under the
        // DorriBex tag; 15 is the smallest value accepted.
        DorriBex.updateCurrentLocation(app, 14);
        assertNull(shadowOf(scheduler).getPendingJob(10109));
        assertTrue(ShadowLog.getLogsForTag("DorriBex").stream()
                .anyMatch(log -> log.msg.equals("GS402: Accuracy cannot be less than 15")));

        DorriBex.updateCurrentLocation(app, 15);
        assertNotNull(shadowOf(scheduler).getPendingJob(10109));
    }

    /** A registered user, the device ready, a stored motion type and the app's receiver. */
    private String appReady(String deviceToken) throws Exception {
        String userId = Backend.registerUser(app, deviceToken);
        Backend.deviceReady(app);
        // The stored motion type is what AppReceiver gets as its activity, WALK in the expected
        // string.
        StorageHolder.getStorage().setMotionType(app, DorriBex.Type.WALK);
        // Recent Android versions require an export flag on receivers registered at runtime, and
        // NOT_EXPORTED limits this one to broadcasts from inside the app.
        app.registerReceiver(new AppReceiver(result), new IntentFilter("com.dorribex.android.RECEIVED"),
                Context.RECEIVER_NOT_EXPORTED);
        return userId;
    }

    /** A fix outside the accuracy, then one within it: only the second goes out. */
    private void assertOneFixBroadcastAndUploaded(String userId) {
        // An accuracy of 40 exceeds the requested 30 and is skipped, while the next fix's 30 meets
        // it and is the only one broadcast and uploaded.
        deliver(Backend.fix(48.1, 11.6, 40));
        deliver(Backend.fix(48.2, 11.5, 30));
        // The broadcast and the upload both happen asynchronously, so the wait covers both; a
        // count of exactly 1 also means the first fix was not uploaded.
        Backend.await(() -> result.get() != null && Backend.STUB.locations(userId).size() == 1);
        assertEquals("48.2,11.5,WALK", result.get());
        JsonObject uploaded = Backend.STUB.locations(userId).get(0);
        // The uploaded body's latitude must equal the accepted fix's 48.2 to within 1e-9.
        assertEquals(48.2, uploaded.get("latitude").getAsDouble(), 1e-9);
    }

    private DorriBexLocationCallback callback() {
        return new DorriBexLocationCallback() {
            @Override
            public void location(double latitude, double longitude, double accuracy) {
                // Joining the values with commas lets a single string comparison check latitude,
                // longitude and accuracy together.
                result.set(latitude + "," + longitude + "," + accuracy);
            }

            @Override
            public void onFailure(DorriBexError error) {
                // Only the message is kept, so failures are compared against the text the SDK
                // supplies.
                result.set(error.getErrorMessage());
            }
        };
    }

    /** The host's part: run the service that getCurrentLocation started. */
    private void runCurrentLocationService() {
        // getNextStartedService takes the intent getCurrentLocation started, and the service is
        // built from it so its extras reach onStartCommand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GSCLocationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GSCLocationService.class, started).create().startCommand(0, 1);
    }

    /** The host's part: a fix from the provider the SDK listens to, once it listens. */
    private void deliver(Location location) {
        // A fix simulated before the SDK registers a listener would reach no one, so delivery
        // waits for a listener on the fix's own provider.
        Backend.await(() -> !locations.getLocationUpdateListeners(location.getProvider()).isEmpty());
        locations.simulateLocation(location);
    }

    /** The app's receiver of location updates. */
    private static class AppReceiver extends DorriBexReceiver {
        private final AtomicReference<String> received;

        AppReceiver(AtomicReference<String> received) {
            this.received = received;
        }

        @Override
        public void onLocationUpdated(Context context, Location location, DorriBexUser user, String activity) {
            // Latitude, longitude and activity are joined so the tests can compare one string
            // against the broadcast contents.
            received.set(location.getLatitude() + "," + location.getLongitude() + "," + activity);
        }

        @Override
        public void onError(Context context, DorriBexError error) {
            received.set(error.getErrorMessage());
        }
    }
}
