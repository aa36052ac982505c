package com.dorribex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.dorribex.lib.activity.motion.MotionService;
import com.dorribex.lib.db.LocationDbHelper;
import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.location.payload.LocationPayload;
import com.dorribex.lib.location.services.DorriBexReceiver;
import com.dorribex.lib.location.services.GSLocationService;
import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.DorriBexUser;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 10 through the facade, with the test doing the platform's part: recognition results to
 * MotionService, scheduled jobs and work run by hand, fixes from the location provider, broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private final List<String> updates = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void resetSingletons() {
        ReflectionHelpers.setStaticField(SdkState.class, "connectivityReceiver", null);
        ReflectionHelpers.setStaticField(LogDbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "registry", new LifecycleRegistry(owner));
    }

    @Test
    public void driveResultIsRecordedBroadcastRescheduledAndUploaded() throws Exception {
        String userId = startTracked();
        assertTrue(DorriBex.isLocationTracking(app));

        deliver(DetectedActivity.IN_VEHICLE, 80);
        JobInfo job = jobs.getPendingJob(10102);
        assertEquals("DRIVE", job.getExtras().getString("MOTION_TYPE"));
        GSLocationService service = Robolectric.buildService(GSLocationService.class).create().get();
        handleFix(() -> service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                null, null, 0, false, false, false, null, null, null)), fix(52.52, 13.4));

        assertEquals(List.of(userId + " DRIVE"), updates);
        assertEquals("D", rows().get(0).getActivity());
        assertEquals(25000, jobs.getPendingJob(10102).getMinLatencyMillis());

        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work("10105").getId());
        Backend.await(() -> Backend.STUB.locations(userId).size() == 1
                && !StorageHolder.getStorage().isServerUpdating(app));
        JsonObject sent = Backend.STUB.locations(userId).get(0);
        assertEquals("D", sent.get("activity").getAsString());
        assertEquals(52.52, sent.get("latitude").getAsDouble(), 1e-9);
        assertTrue(rows().isEmpty());
    }

    @Test
    public void recognitionThresholdsChooseTheMotionTypeAndSettingsAreObeyed() throws Exception {
        startTracked();
        deliver(DetectedActivity.IN_VEHICLE, 69);
        assertNull(scheduled());
        deliver(DetectedActivity.IN_VEHICLE, 70);
        assertEquals("DRIVE", scheduled());
        deliver(DetectedActivity.IN_VEHICLE, 99);
        assertNull(scheduled());
        deliver(DetectedActivity.STILL, 94);
        assertNull(scheduled());
        deliver(DetectedActivity.STILL, 95);
        assertEquals("STOP", scheduled());
        deliver(DetectedActivity.WALKING, 95);
        assertNull(scheduled());
        deliver(DetectedActivity.WALKING, 96);
        assertEquals("WALK", scheduled());
        deliver(DetectedActivity.ON_FOOT, 96, DetectedActivity.RUNNING, 50, DetectedActivity.WALKING, 40);
        assertEquals("RUNNING", scheduled());
        deliver(DetectedActivity.ON_BICYCLE, 96);
        assertEquals("BICYCLE", scheduled());

        DorriBex.setTrackingInMotion(app, new DorriBex.Type[]{DorriBex.Type.WALK});
        DorriBex.setTrackingInMotion(app, new DorriBex.Type[]{DorriBex.Type.FOREGROUND});
        deliver(DetectedActivity.IN_VEHICLE, 90);
        assertNull(scheduled());
        deliver(DetectedActivity.WALKING, 99);
        assertEquals("WALK", scheduled());
    }

    @Test
    public void stopOnListedDeviceRunsAsWorkRecordsOneFixAndEnds() throws Exception {
        ShadowBuild.setBrand("HUAWEI");
        String userId = startTracked();
        deliver(DetectedActivity.STILL, 99);
        assertNull(jobs.getPendingJob(10102));
        UUID id = work("10102").getId();
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(id);
        handleFix(() -> WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(id), fix(52.52, 13.4));

        assertEquals(List.of(userId + " STOP"), updates);
        LocationPayload row = rows().get(0);
        assertEquals("S", row.getActivity());
        assertEquals(StorageHolder.getStorage().getStopStartedAt(app), row.getStartedAt());
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("10102").get().stream()
                .allMatch(info -> info.getState().isFinished()));
    }

    @Test
    public void appStateSettingStopTrackingAndRefusedStart() throws Exception {
        startTracked();
        DorriBex.setTrackingInAppState(app, new DorriBex.Type[]{DorriBex.Type.FOREGROUND});
        deliver(DetectedActivity.IN_VEHICLE, 80);
        lifecycle(Lifecycle.Event.ON_PAUSE);
        assertNull(jobs.getPendingJob(10102));
        assertNull(StorageHolder.getStorage().getMotionType(app));

        lifecycle(Lifecycle.Event.ON_RESUME);
        deliver(DetectedActivity.IN_VEHICLE, 80);
        MotionUtils.getActivityProvider().startJobs(app);
        DorriBex.stopTracking(app);
        assertFalse(DorriBex.isLocationTracking(app));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertTrue(work("10105").getState().isFinished());

        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        DorriBex.startTracking(app);
        assertFalse(DorriBex.isLocationTracking(app));
    }

    @Test
    public void bootRestartsTrackingAndConnectivityReceiverHandlesNetworkAndGps() throws Exception {
        startTracked();
        deliver(DetectedActivity.IN_VEHICLE, 80);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(DorriBex.isLocationTracking(app));
        assertNull(jobs.getPendingJob(10102));
        deliver(DetectedActivity.IN_VEHICLE, 80);
        assertEquals("DRIVE", jobs.getPendingJob(10102).getExtras().getString("MOTION_TYPE"));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("10105").get().isEmpty());
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(WorkInfo.State.ENQUEUED, work("10105").getState());

        // the provider change broadcast comes from the location manager
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertFalse(rows().get(0).isGpsStat());
        assertNull(jobs.getPendingJob(10102));
        assertNull(StorageHolder.getStorage().getMotionType(app));
    }

    /** The app's start: device ready, user registered, app in the foreground, receiver, tracking. */
    private String startTracked() throws Exception {
        Backend.deviceReady(app);
        String userId = Backend.registerUser(app, "track-token");
        lifecycle(Lifecycle.Event.ON_RESUME);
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

    private void lifecycle(Lifecycle.Event event) {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
    }

    /** A recognition result as Play services delivers it: type, confidence pairs, most probable first. */
    private void deliver(int... activities) {
        List<DetectedActivity> detected = new ArrayList<>();
        for (int i = 0; i < activities.length; i += 2) {
            detected.add(new DetectedActivity(activities[i], activities[i + 1]));
        }
        Intent intent = new Intent(app, MotionService.class);
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(detected,
                System.currentTimeMillis(), 1000L), intent, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        Robolectric.buildService(MotionService.class, intent).create().startCommand(0, 1);
    }

    /** The motion type of the pending location job, which is then dropped; null when none. */
    private String scheduled() {
        JobInfo job = jobs.getPendingJob(10102);
        jobs.cancelAll();
        return job == null ? null : job.getExtras().getString("MOTION_TYPE");
    }

    /** Starts a job or work, delivers the fix and waits until its location thread has handled it. */
    private void handleFix(Runnable start, Location fix) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start.run();
        Thread thread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("LocationThread") && !before.contains(t)).findFirst().get();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        Backend.await(() -> !thread.isAlive());
        ShadowLooper.idleMainLooper();
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private WorkInfo work(String tag) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(tag).get().get(0);
    }

    private List<LocationPayload> rows() {
        return new LocationDbHelper(app).getLocations();
    }
}
