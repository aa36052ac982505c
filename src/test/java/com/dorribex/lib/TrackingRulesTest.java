package com.dorribex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.location.Location;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dorribex.lib.DorriBex.Type;
import com.dorribex.lib.activity.scheduler.SchedulerApi;
import com.dorribex.lib.db.LocationDbHelper;
import com.dorribex.lib.db.LogDbHelper;
import com.dorribex.lib.location.payload.LocationPayload;
import com.dorribex.lib.model.LocationUtils;
import com.dorribex.lib.model.MotionUtils;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.request.RequestFactory;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules job 10 rests on: speed and distance, the job intervals, buffering and polyline merge,
 * the upload payloads and the upload loop.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetSingletons() {
        ReflectionHelpers.setStaticField(LogDbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @Test
    public void speedAndDistanceRules() {
        Location start = north(0, 0);
        assertEquals(60, LocationUtils.computeSpeed(north(1000, 60), start));
        assertEquals(0, LocationUtils.computeSpeed(north(1000, 60), null));
        assertTrue(LocationUtils.isDistanceSignificant(null, start, Type.WALK, 0));
        assertFalse(LocationUtils.isDistanceSignificant(start, north(25, 0), Type.WALK, 0));
        assertTrue(LocationUtils.isDistanceSignificant(start, north(35, 0), Type.RUNNING, 0));
        assertFalse(LocationUtils.isDistanceSignificant(start, north(90, 0), Type.DRIVE, 20));
        assertTrue(LocationUtils.isDistanceSignificant(start, north(110, 0), Type.DRIVE, 20));
        assertFalse(LocationUtils.isDistanceSignificant(start, north(140, 0), Type.DRIVE, 21));
        assertTrue(LocationUtils.isDistanceSignificant(start, north(160, 0), Type.DRIVE, 40));
        assertFalse(LocationUtils.isDistanceSignificant(start, north(190, 0), Type.DRIVE, 41));
        assertTrue(LocationUtils.isDistanceSignificant(start, north(210, 0), Type.DRIVE, 41));
    }

    @Test
    public void jobIntervalsFollowSpeedBucketsStopAndReset() {
        SchedulerApi scheduler = MotionUtils.getActivityProvider();
        long[][] walk = {{0, 45}, {5, 45}, {6, 27}, {10, 27}, {11, 15}, {16, 15}, {-1, 15}};
        for (long[] row : walk) {
            scheduler.restartWithSpeed(app, Type.BICYCLE, row[0]);
            assertEquals("walk speed " + row[0], row[1], interval());
        }
        long[][] drive = {{20, 25}, {21, 27}, {31, 20}, {50, 20}, {51, 25}, {61, 30}, {70, 30}, {71, 51}, {-1, 15}};
        for (long[] row : drive) {
            scheduler.restartWithSpeed(app, Type.DRIVE, row[0]);
            assertEquals("drive speed " + row[0], row[1], interval());
        }
        scheduler.resetWithType(app, Type.WALK);
        assertEquals(10, interval());

        DorriBex.setTrackingInMotion(app, new Type[]{Type.ALL});
        scheduler.schedule(app, Type.STOP);
        assertEquals(1, interval());
        scheduler.schedule(app, Type.STOP);
        assertEquals(30, interval());
        scheduler.cancelJob(app);
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(10102));
    }

    @Test
    public void offlineFixesAreBufferedAndMergedIntoPolylineRows() {
        LocationDbHelper db = new LocationDbHelper(app);
        db.storeLocation(point("W", 38.5, -120.2, false));
        db.storeLocation(point("W", 40.7, -120.95, false));
        db.storeLocation(point("D", 43.252, -126.453, false));
        db.insertLocation(point("S", 52.52, 13.4, true));

        List<LocationPayload> rows = db.getLocations();
        assertEquals(3, rows.size());
        // lat, lng, time, speed, accuracy, altitude per point, each a delta from the one before
        assertEquals("_p~iF~ps|U????_ulLnnqC????", rows.get(0).getGeoEncodedPolyline());
        assertEquals("W", rows.get(0).getActivity());
        assertFalse(rows.get(0).isNetStat());
        assertEquals(0.0, rows.get(0).getLatitude(), 0);
        assertEquals("D", rows.get(1).getActivity());
        assertEquals("S", rows.get(2).getActivity());
        assertEquals(52.52, rows.get(2).getLatitude(), 0);
        assertNull(rows.get(2).getGeoEncodedPolyline());

        db.deleteLocations(rows.subList(0, 2));
        assertEquals(List.of("S"), db.getLocations().stream().map(LocationPayload::getActivity).toList());
    }

    @Test
    public void convertLocationsPicksThePayloadByStateAndActivity() {
        LocationPayload stop = point("S", 1, 1, true);
        stop.setEndedAt("9");
        LocationPayload status = point(null, 0, 0, true);
        status.setGpsStat(false);
        List<LocationPayload> sent = RequestFactory.convertLocations("u1", List.of(stop,
                point("W", 2, 2, true), point("D", 3, 3, false)));

        assertEquals(2, sent.size());
        assertEquals("0", sent.get(0).getStartedAt());
        assertEquals("9", sent.get(0).getEndedAt());
        assertEquals(1.0, sent.get(0).getLatitude(), 0);
        assertNull(sent.get(1).getStartedAt());
        assertEquals("0", sent.get(1).getRecordedAt());
        assertEquals(2.0, sent.get(1).getLatitude(), 0);

        LocationPayload merged = point("D", 3, 3, false);
        merged.setGeoEncodedPolyline("_p~iF");
        sent = RequestFactory.convertLocations("u1", List.of(merged, status));
        assertEquals("_p~iF", sent.get(0).getGeoEncodedPolyline());
        assertEquals(0.0, sent.get(0).getLatitude(), 0);
        assertFalse(sent.get(1).isGpsStat());
        assertEquals("0", sent.get(1).getRecordedAt());
    }

    @Test
    public void uploadSendsEveryRowInBatchesAndSkipsWhileSyncing() throws Exception {
        String userId = Backend.registerUser(app, "upload-token");
        LocationDbHelper db = new LocationDbHelper(app);
        for (int i = 0; i < 3; i++) {
            db.insertLocation(point("W", 50 + i, 8, true));
        }
        StorageHolder.getStorage().setServerUpdating(app, true);
        runUpload();
        assertTrue(Backend.STUB.locations(userId).isEmpty());
        assertEquals(3, db.getLocations().size());

        StorageHolder.getStorage().setServerUpdating(app, false);
        runUpload();
        Backend.await(() -> Backend.STUB.locations(userId).size() == 3
                && !StorageHolder.getStorage().isServerUpdating(app));
        assertTrue(db.getLocations().isEmpty());
        assertEquals(userId, Backend.STUB.locations(userId).get(2).get("user_id").getAsString());
    }

    private void runUpload() throws Exception {
        MotionUtils.getActivityProvider().startJobs(app);
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag("10105").get()) {
            if (!work.getState().isFinished()) {
                WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
            }
        }
    }

    /** Seconds until the pending location job is due. */
    private long interval() {
        return app.getSystemService(JobScheduler.class).getPendingJob(10102).getMinLatencyMillis() / 1000;
    }

    /** A fix the given metres north of 0,0 on the equator, taken the given seconds after the epoch. */
    private static Location north(double metres, long seconds) {
        Location location = new Location("gps");
        location.setLatitude(metres / 110574.0);
        location.setTime(seconds * 1000);
        return location;
    }

    private static LocationPayload point(String activity, double lat, double lng, boolean online) {
        LocationPayload payload = new LocationPayload();
        payload.setActivity(activity);
        payload.setLatitude(lat);
        payload.setLongitude(lng);
        payload.setStartedAt("0");
        payload.setNetStat(online);
        payload.setGpsStat(true);
        return payload;
    }
}
