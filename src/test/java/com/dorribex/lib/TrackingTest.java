/*
 * Drives tracking end to end under Robolectric: a recognition result reaches MotionService, which
 * schedules a location job under id 10102 or, on some brands, work tagged 10102. Running it
 * records a fix as a database row, broadcasts it and reschedules, and upload work tagged 10105
 * sends the rows to the stubbed backend. Tests share process-wide storage, lifecycle and
 * WorkManager singletons, so resetSingletons must run before each test. Helpers deliver results,
 * run jobs and work by hand, and wait for the background location thread. The last tests check the
 * plain rules: speed, distance and interval tables, and how rows are merged and converted for
 * upload.
 */
package com.dorribex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dorribex.lib.DorriBex.Type;
import com.dorribex.lib.activity.motion.MotionService;
import com.dorribex.lib.activity.scheduler.SchedulerApi;
import com.dorribex.lib.db.LocationDbHelper;
import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.location.payload.LocationPayload;
import com.dorribex.lib.location.services.DorriBexReceiver;
import com.dorribex.lib.location.services.GSLocationService;
import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.DorriBexUser;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.request.RequestFactory;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tracking and the rules it rests on. The test does the platform's part: recognition results to
 * MotionService, scheduled jobs and work run by hand, fixes from the location manager, broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    /**
     * The receiver callback writes to this list and the test thread reads it, so the list is
     * synchronized.
     */
    private final List<String> updates = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void resetSingletons() {
        // Otherwise these static singletons would carry one test's receiver, log database and
        // WorkManager into the next; clearing them lets each be created anew for this test's
        // application.
        ReflectionHelpers.setStaticField(SdkState.class, "connectivityReceiver", null);
        ReflectionHelpers.setStaticField(LogDbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // The synchronous executor starts enqueued work on the calling thread rather than on a
        // pool, so work run through the test driver has started when the driver call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        // A fresh registry starts in the INITIALIZED state, so the process lifecycle reaches
        // foreground or background only through the events each test sends via lifecycle().
        ReflectionHelpers.setField(owner, "registry", new LifecycleRegistry(owner));
    }

    @Test
    public void driveResultIsRecordedBroadcastRescheduledAndUploaded() throws Exception {
        String userId = startTracked();
        assertTrue(DorriBex.isLocationTracking(app));

        // A vehicle result at confidence 80 schedules the location job under id 10102, with its
        // motion type in the extras.
        deliver(DetectedActivity.IN_VEHICLE, 80);
        JobInfo job = jobs.getPendingJob(10102);
        assertEquals("DRIVE", job.getExtras().getString("MOTION_TYPE"));
        GSLocationService service = Robolectric.buildService(GSLocationService.class).create().get();
        // Calling onStartJob directly stands in for the scheduler; the JobParameters are built
        // from the pending job so that the service sees its id and extras.
        handleFix(() -> service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                null, null, 0, false, false, false, null, null, null)));

        // One fix gives one broadcast, one stored row with activity code D, a follow-up job due
        // after 25 seconds, and a finished job.
        assertEquals(List.of(userId + " DRIVE"), updates);
        assertEquals("D", rows().get(0).getActivity());
        assertEquals(25000, jobs.getPendingJob(10102).getMinLatencyMillis());
        assertTrue(shadowOf(service).getIsJobFinished());

        // Upload runs in the background; the wait ends once the stub holds the row and the
        // server-updating flag is cleared, and by then the local rows are gone.
        runUpload();
        Backend.await(() -> Backend.STUB.locations(userId).size() == 1
                && !StorageHolder.getStorage().isServerUpdating(app));
        assertEquals("D", Backend.STUB.locations(userId).get(0).get("activity").getAsString());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void recognitionThresholdsChooseTheMotionTypeAndSettingsAreObeyed() throws Exception {
        startTracked();
        // Thresholds as the test expects them: a vehicle result needs at least 70, and one at 99
        // right after a vehicle result schedules nothing; still needs 95, walking needs 96.
        assertNull(scheduledAfter(DetectedActivity.IN_VEHICLE, 69));
        assertEquals("DRIVE", scheduledAfter(DetectedActivity.IN_VEHICLE, 70));
        assertNull(scheduledAfter(DetectedActivity.IN_VEHICLE, 99));
        assertNull(scheduledAfter(DetectedActivity.STILL, 94));
        assertEquals("STOP", scheduledAfter(DetectedActivity.STILL, 95));
        assertNull(scheduledAfter(DetectedActivity.WALKING, 95));
        assertEquals("WALK", scheduledAfter(DetectedActivity.WALKING, 96));
        // An ON_FOOT result with running ranked above walking among its activities becomes
        // RUNNING.
        assertEquals("RUNNING", scheduledAfter(DetectedActivity.ON_FOOT, 96,
                DetectedActivity.RUNNING, 50, DetectedActivity.WALKING, 40));
        assertEquals("BICYCLE", scheduledAfter(DetectedActivity.ON_BICYCLE, 96));

        // The second call passes FOREGROUND, which is no motion type, so the WALK setting remains:
        // afterwards vehicle results schedule nothing while walking still does.
        DorriBex.setTrackingInMotion(app, new Type[]{Type.WALK});
        DorriBex.setTrackingInMotion(app, new Type[]{Type.FOREGROUND});
        assertNull(scheduledAfter(DetectedActivity.IN_VEHICLE, 90));
        assertEquals("WALK", scheduledAfter(DetectedActivity.WALKING, 99));
    }

    @Test
    public void stopOnListedDeviceRunsAsWorkRecordsOneFixAndEnds() throws Exception {
        // On this brand a STOP result is enqueued as work tagged 10102 rather than as a job. The
        // driver must first meet its constraints and then its initial delay; meeting the delay
        // starts the location thread, so that call goes inside handleFix.
        ShadowBuild.setBrand("HUAWEI");
        String userId = startTracked();
        deliver(DetectedActivity.STILL, 99);
        WorkInfo work = works("10102").get(0);
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
        handleFix(() -> WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.getId()));

        assertEquals(List.of(userId + " STOP"), updates);
        assertEquals("S", rows().get(0).getActivity());
        // The stored STOP row takes its start time from the stop start kept in storage.
        assertEquals(StorageHolder.getStorage().getStopStartedAt(app), rows().get(0).getStartedAt());
        // Unlike the job path, this leaves no follow-up: every work under the tag has finished.
        assertTrue(works("10102").stream()
                .allMatch(info -> info.getState().isFinished()));
    }

    @Test
    public void appStateSettingStopTrackingAndRefusedStart() throws Exception {
        startTracked();
        // With only FOREGROUND allowed, moving the app to the background cancels the pending
        // location job.
        DorriBex.setTrackingInAppState(app, new Type[]{Type.FOREGROUND});
        deliver(DetectedActivity.IN_VEHICLE, 80);
        lifecycle(Lifecycle.Event.ON_PAUSE);
        assertNull(jobs.getPendingJob(10102));

        lifecycle(Lifecycle.Event.ON_RESUME);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        // startJobs enqueues the upload work tagged 10105, which stopTracking then ends; cancelled
        // work counts as finished.
        MotionUtils.getActivityProvider().startJobs(app);
        DorriBex.stopTracking(app);
        assertFalse(DorriBex.isLocationTracking(app));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertTrue(works("10105").get(0).getState().isFinished());

        // Without the activity recognition permission, startTracking leaves tracking off.
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        DorriBex.startTracking(app);
        assertFalse(DorriBex.isLocationTracking(app));
    }

    @Test
    public void bootRestartsTrackingAndConnectivityReceiverHandlesNetworkAndGps() throws Exception {
        startTracked();
        deliver(DetectedActivity.IN_VEHICLE, 80);
        // Boot keeps tracking on but drops the pending location job; the next recognition result
        // schedules it again.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(DorriBex.isLocationTracking(app));
        assertNull(jobs.getPendingJob(10102));
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertNotNull(jobs.getPendingJob(10102));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the connectivity broadcast enqueues no upload; once the network
        // is back, the same broadcast enqueues one.
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(works("10105").isEmpty());
        shadowOf(cm).setActiveNetworkInfo(online);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(WorkInfo.State.ENQUEUED,
                works("10105").get(0).getState());

        // the location manager itself broadcasts the provider change
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Idling the main looper delivers the provider-change broadcast. The receiver then stores
        // a row with gpsStat false, cancels the location job and clears the stored motion type.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertFalse(rows().get(0).isGpsStat());
        assertNull(jobs.getPendingJob(10102));
        assertNull(StorageHolder.getStorage().getMotionType(app));
    }

    @Test
    public void speedDistanceAndJobIntervalRules() {
        Location start = north(0, 0);
        // Speed is in km/h: 1000 m in 60 s is about 16.7 m/s, and times 3.6 gives 60. With no
        // earlier fix the speed is 0.
        assertEquals(60, LocationUtils.computeSpeed(north(1000, 60), start));
        assertEquals(0, LocationUtils.computeSpeed(north(1000, 60), null));
        Location sameSecond = north(1000, 0);
        // Times of 0 and 500 ms fall within the same second, and the test expects a speed of 0 for
        // them.
        sameSecond.setTime(500);
        assertEquals(0, LocationUtils.computeSpeed(sameSecond, start));
        // A missing earlier fix always counts as significant. Walking 25 m does not count; running
        // 35 m does. For driving, the threshold grows with the speed passed: 110 m counts at 20,
        // 140 m does not at 21, and at 41 it takes more than 190 m.
        assertTrue(LocationUtils.isDistanceSignificant(null, start, Type.WALK, 0));
        assertFalse(LocationUtils.isDistanceSignificant(start, north(25, 0), Type.WALK, 0));
        assertTrue(LocationUtils.isDistanceSignificant(start, north(35, 0), Type.RUNNING, 0));
        assertTrue(LocationUtils.isDistanceSignificant(start, north(110, 0), Type.DRIVE, 20));
        assertFalse(LocationUtils.isDistanceSignificant(start, north(140, 0), Type.DRIVE, 21));
        assertFalse(LocationUtils.isDistanceSignificant(start, north(190, 0), Type.DRIVE, 41));
        assertTrue(LocationUtils.isDistanceSignificant(start, north(210, 0), Type.DRIVE, 41));

        SchedulerApi scheduler = MotionUtils.getActivityProvider();
        // Each row holds a speed, then the expected interval in seconds after restarting with
        // BICYCLE, then after restarting with DRIVE; a speed of -1 gives 15 for both.
        long[][] walkDrive = {{5, 45, 25}, {6, 27, 25}, {11, 15, 25}, {16, 15, 25}, {21, 15, 27},
                {31, 15, 20}, {51, 15, 25}, {61, 15, 30}, {71, 15, 51}, {-1, 15, 15}};
        for (long[] row : walkDrive) {
            scheduler.restartWithSpeed(app, Type.BICYCLE, row[0]);
            assertEquals("walk " + row[0], row[1], interval());
            scheduler.restartWithSpeed(app, Type.DRIVE, row[0]);
            assertEquals("drive " + row[0], row[2], interval());
        }
        // resetWithType with WALK sets a 10-second interval.
        scheduler.resetWithType(app, Type.WALK);
        assertEquals(10, interval());
        // With ALL allowed, the first STOP job is due after 1 second and a repeated STOP after 30.
        DorriBex.setTrackingInMotion(app, new Type[]{Type.ALL});
        scheduler.schedule(app, Type.STOP);
        assertEquals(1, interval());
        scheduler.schedule(app, Type.STOP);
        assertEquals(30, interval());
    }

    @Test
    public void storedRowsAreMergedIntoPolylinesConvertedAndUploadedUntilNoneRemain() throws Exception {
        String userId = Backend.registerUser(app, "upload-token");
        LocationDbHelper db = new LocationDbHelper(app);
        // The two W points go in through storeLocation and end up merged into one row; the D point
        // forms a row of its own, and the stop is added through insertLocation.
        LocationPayload first = point("W", 38.5, -120.2, false);
        first.setEndedAt("1");
        db.storeLocation(first);
        LocationPayload last = point("W", 40.7, -120.95, false);
        last.setEndedAt("3");
        db.storeLocation(last);
        db.storeLocation(point("D", 43.252, -126.453, false));
        LocationPayload stop = point("S", 52.52, 13.4, true);
        stop.setEndedAt("9");
        db.insertLocation(stop);

        List<LocationPayload> rows = db.getLocations();
        assertEquals(List.of("W", "D", "S"), rows.stream().map(LocationPayload::getActivity).toList());
        // per point: lat, lng, time, speed, accuracy, altitude, each the change from the point before
        assertEquals("_p~iF~ps|U????_ulLnnqC????", rows.get(0).getGeoEncodedPolyline());
        // the merged row spans from the first point's start to the last point's end
        assertEquals("0", rows.get(0).getStartedAt());
        assertEquals("3", rows.get(0).getEndedAt());
        // Three rows give two payloads here; the first keeps the merged polyline and the offline
        // flag of its points.
        List<LocationPayload> sent = RequestFactory.convertLocations(userId, rows);
        assertEquals(2, sent.size());
        assertEquals(rows.get(0).getGeoEncodedPolyline(), sent.get(0).getGeoEncodedPolyline());
        assertFalse(sent.get(0).isNetStat());
        // Converting the stop row alone keeps its start and end times and its latitude.
        sent = RequestFactory.convertLocations(userId, rows.subList(2, 3));
        assertEquals("0", sent.get(0).getStartedAt());
        assertEquals("9", sent.get(0).getEndedAt());
        assertEquals(52.52, sent.get(0).getLatitude(), 0);
        // A row without an activity carries only status, and its gpsStat false survives
        // conversion.
        LocationPayload status = point(null, 0, 0, true);
        status.setGpsStat(false);
        assertFalse(RequestFactory.convertLocations(userId, List.of(status)).get(0).isGpsStat());

        // an upload in progress keeps a second run from sending
        StorageHolder.getStorage().setServerUpdating(app, true);
        MotionUtils.getActivityProvider().startJobs(app);
        runUpload();
        // No completion signal exists to wait on here, so the sleep gives any upload that did
        // start time to reach the stub before the empty check.
        Thread.sleep(300);
        assertTrue(Backend.STUB.locations(userId).isEmpty());
        StorageHolder.getStorage().setServerUpdating(app, false);
        MotionUtils.getActivityProvider().startJobs(app);
        runUpload();
        // Once the flag is cleared, the next run leaves three locations in the stub and an empty
        // local table.
        Backend.await(() -> Backend.STUB.locations(userId).size() == 3
                && !StorageHolder.getStorage().isServerUpdating(app));
        assertTrue(db.getLocations().isEmpty());

        // refused even under a refreshed token: the rows stay and the upload ends
        db.insertLocation(stop);
        // The upload makes two calls to the location endpoint, a first try and one more after the
        // token refresh. It then clears the updating flag, and the row remains.
        try (Backend.Refusing backend = new Backend.Refusing(true)) {
            MotionUtils.getActivityProvider().startJobs(app);
            runUpload();
            backend.assertCalls("/v1/location/", 2);
            Backend.await(() -> !StorageHolder.getStorage().isServerUpdating(app));
        }
        assertEquals(1, db.getLocations().size());
    }

    /** The app's start: device ready, user registered, app in the foreground, receiver, tracking. */
    private String startTracked() throws Exception {
        Backend.deviceReady(app);
        String userId = Backend.registerUser(app, "track-token");
        lifecycle(Lifecycle.Event.ON_RESUME);
        // The receiver records each location broadcast as "userId activity" and each error as its
        // message, so tests can compare the whole list exactly.
        app.registerReceiver(new DorriBexReceiver() {
            @Override
            public void onLocationUpdated(Context context, Location location, DorriBexUser user, String activity) {
                updates.add(user.getUserId() + " " + activity);
            }

            @Override
            public void onError(Context context, DorriBexError error) {
                updates.add(error.getErrorMessage());
            }
        }, new IntentFilter("com.dorribex.android.RECEIVED"), Context.RECEIVER_NOT_EXPORTED);
        DorriBex.startTracking(app);
        return userId;
    }

    /**
     * Events go to the registry installed in resetSingletons, which is the lifecycle the library
     * observes through ProcessLifecycleOwner.
     */
    private void lifecycle(Lifecycle.Event event) {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Broadcasts are queued on the main looper; idling it delivers them before the caller's
        // asserts run.
        ShadowLooper.idleMainLooper();
    }

    /** A recognition result as Play services delivers it: (type, confidence) pairs. */
    private void deliver(int... activities) {
        List<DetectedActivity> detected = new ArrayList<>();
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last type.
        for (int i = 0; i < activities.length; i += 2) {
            detected.add(new DetectedActivity(activities[i], activities[i + 1]));
        }
        Intent intent = new Intent(app, MotionService.class);
        // The result is serialized under the extra key that ActivityRecognitionResult reads, so
        // the service parses it as a real recognition result; startCommand hands the intent to
        // onStartCommand.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(detected,
                System.currentTimeMillis(), 1000L), intent, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        Robolectric.buildService(MotionService.class, intent).create().startCommand(0, 1);
    }

    /** The motion type of the location job that the result schedules, or null. */
    private String scheduledAfter(int... activities) {
        // Cancelling all jobs first means any job found afterwards came from this result alone.
        jobs.cancelAll();
        deliver(activities);
        JobInfo job = jobs.getPendingJob(10102);
        return job == null ? null : job.getExtras().getString("MOTION_TYPE");
    }

    /** Starts a job or work, delivers a fix and waits until its location thread has handled it. */
    private void handleFix(Runnable start) {
        // The thread set is taken before start, so the LocationThread found afterwards is the one
        // this job or work created; findFirst().get() throws if none started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start.run();
        Thread thread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("LocationThread") && !before.contains(t)).findFirst().get();
        // 5,800,000 m north is about 52.45 degrees latitude, and the fix is dated at the current
        // time.
        Location fix = north(5_800_000, System.currentTimeMillis() / 1000);
        fix.setAccuracy(10);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // When the thread has ended, the fix has been processed; idling afterwards delivers the
        // resulting broadcast to the receiver.
        Backend.await(() -> !thread.isAlive());
        ShadowLooper.idleMainLooper();
    }

    private void runUpload() throws Exception {
        for (WorkInfo work : works("10105")) {
            // Only unfinished upload works are driven, and with the synchronous executor each one
            // starts as soon as its constraints are met.
            if (!work.getState().isFinished()) {
                WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
            }
        }
    }

    private List<WorkInfo> works(String tag) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
    }

    private long interval() {
        // Gives the minimum latency in whole seconds, read from the pending location job; it
        // throws if no job is pending.
        return jobs.getPendingJob(10102).getMinLatencyMillis() / 1000;
    }

    private List<LocationPayload> rows() {
        return new LocationDbHelper(app).getLocations();
    }

    /** A GPS fix the given metres north of 0,0, taken the given seconds after the epoch. */
    private static Location north(double metres, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // About 110574 metres per degree of latitude near the equator turns the distance into
        // degrees; the longitude stays 0.
        location.setLatitude(metres / 110574.0);
        location.setTime(seconds * 1000);
        return location;
    }

    private static LocationPayload point(String activity, double lat, double lng, boolean online) {
        LocationPayload payload = new LocationPayload();
        payload.setActivity(activity);
        payload.setLatitude(lat);
        payload.setLongitude(lng);
        // Every point starts at "0" with gpsStat true; tests set end times and flags afterwards as
        // they need.
        payload.setStartedAt("0");
        payload.setNetStat(online);
        payload.setGpsStat(true);
        return payload;
    }
}
