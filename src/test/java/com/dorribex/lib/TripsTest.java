/*
 * Exercises the trip API against the stubbed backend: start, pause, resume and end, the list of
 * active trips, the order in which preconditions fail, and how fix and server failures reach the
 * callback. Each call goes through trip(), which plays the host's part: it runs the GSTripService
 * the call started, feeds it a location, then waits for whichever callback fires. Failures arrive
 * as a DorriBexError with a code and message; successes arrive as a DorriBexTrip.
 */
package com.dorribex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dorribex.lib.callback.DorriBexTripCallBack;
import com.dorribex.lib.callback.DorriBexTripsCallBack;
import com.dorribex.lib.model.DorriBexActiveTrips;
import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.DorriBexTrip;
import com.dorribex.lib.trip.services.GSTripService;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tripActionsReachTheBackend() throws Exception {
        String userId = trackingUser("tok-trips");
        // Each action needs its own fix, and the trip's message names the action.
        assertEquals("Trip t1 started", message(trip(cb -> DorriBex.startTrip(app, "t1", "to work", cb), Backend.fix(52.5, 13.4, 5))));
        assertEquals("Trip t1 paused", message(trip(cb -> DorriBex.pauseTrip(app, "t1", cb), Backend.fix(52.6, 13.4, 5))));
        assertEquals("Trip t1 resumed", message(trip(cb -> DorriBex.resumeTrip(app, "t1", cb), Backend.fix(52.7, 13.4, 5))));
        assertEquals("Trip t1 ended", message(trip(cb -> DorriBex.endTrip(app, "t1", cb), Backend.fix(52.8, 13.4, 5))));

        JsonObject stored = storedTrip(userId, "t1");
        assertEquals("to work", stored.get("description").getAsString());
        // The backend keeps one event per action in call order, so index 3 is the end event,
        // carrying that fix's latitude.
        assertEquals(4, stored.getAsJsonArray("events").size());
        JsonObject end = stored.getAsJsonArray("events").get(3).getAsJsonObject();
        assertEquals("end", end.get("action").getAsString());
        assertEquals(52.8, end.get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void activeTripsListsOpenTripsWithTheirFlags() throws Exception {
        trackingUser("tok-active");
        // After start and pause the trip is still open, so it is listed with both its started and
        // paused flags set.
        trip(cb -> DorriBex.startTrip(app, "a", null, cb), Backend.fix(52.5, 13.4, 5));
        trip(cb -> DorriBex.pauseTrip(app, "a", cb), Backend.fix(52.5, 13.4, 5));

        AtomicReference<Object> result = new AtomicReference<>();
        DorriBex.activeTrips(app, new DorriBexTripsCallBack() {
            @Override
            public void onSuccess(List<DorriBexActiveTrips> trips) {
                result.set(trips);
            }

            @Override
            public void onFailure(DorriBexError error) {
                result.set(error);
            }
        });
        Backend.await(() -> result.get() != null);
        // Had onFailure run, this would hold a DorriBexError, and the cast would throw.
        @SuppressWarnings("unchecked")
        List<DorriBexActiveTrips> trips = (List<DorriBexActiveTrips>) result.get();
        assertEquals(1, trips.size());
        assertEquals("a", trips.get(0).getTripId());
        assertTrue(trips.get(0).isStarted());
        assertTrue(trips.get(0).isPaused());
        assertFalse(trips.get(0).isEnded());
        assertFalse(trips.get(0).isDeleted());
    }

    @Test
    public void preconditionsFailInTheirOrder() throws Exception {
        // Each step cures the previous failure, which shows the order of checks: a blank trip id,
        // then device readiness, then the fine location permission, then a registered user, then
        // started tracking.
        assertError("GS402", "Trip id not found.", trip(cb -> DorriBex.startTrip(app, " ", "m", cb), null));
        assertError("GS408", "Install or Update Google play service.",
                trip(cb -> DorriBex.resumeTrip(app, "t", cb), null));
        Backend.deviceReady(app);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertError("GS408", "ACCESS_FINE_LOCATION permission not granted or Location services not enabled.",
                trip(cb -> DorriBex.pauseTrip(app, "t", cb), null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertError("GS402", "UserId not initialized.", trip(cb -> DorriBex.endTrip(app, "t", cb), null));
        Backend.registerUser(app, "tok-pre");
        assertError("GS408", "Location tracking not started.", trip(cb -> DorriBex.startTrip(app, "t", "m", cb), null));
    }

    @Test
    public void fixAndBackendFailuresReachOnFailure() throws Exception {
        trackingUser("tok-fail");
        // A fix at latitude 0 yields GS500. A server refusal with its own message, such as ending
        // a trip never started, passes that message through as GS400.
        assertError("GS500", "Network error. Please try again.",
                trip(cb -> DorriBex.startTrip(app, "t", "m", cb), Backend.fix(0, 13.4, 5)));
        assertError("GS400", "Trip x was never started",
                trip(cb -> DorriBex.endTrip(app, "x", cb), Backend.fix(52.5, 13.4, 5)));
        Location mock = Backend.fix(52.5, 13.4, 5);
        // A fix flagged as mock is refused with GS408, even when every other precondition is met.
        mock.setMock(true);
        assertError("GS408", "Mock application is in use.", trip(cb -> DorriBex.startTrip(app, "t", "m", cb), mock));
    }

    @Test
    public void refusalThatARefreshDoesNotCureIsReportedOnce() throws Exception {
        trackingUser("tok-refused");
        // Refusing(true) makes the stub refuse even after a token refresh; the trip call then
        // tries the endpoint twice and reports a single failure.
        try (Backend.Refusing backend = new Backend.Refusing(true)) {
            assertError("GS500", "Network error. Please try again.",
                    trip(cb -> DorriBex.startTrip(app, "r", "m", cb), Backend.fix(52.5, 13.4, 5)));
            backend.assertCalls("/v1/trips/", 2);
            AtomicReference<DorriBexError> result = new AtomicReference<>();
            DorriBex.activeTrips(app, new DorriBexTripsCallBack() {
                @Override
                public void onSuccess(List<DorriBexActiveTrips> trips) {
                }

                @Override
                public void onFailure(DorriBexError error) {
                    result.set(error);
                }
            });
            Backend.await(() -> result.get() != null);
            assertEquals("GS500", result.get().getErrorCode());
            // Two token refreshes in total, one for the trip call and one for activeTrips.
            assertEquals(2, backend.calls("/v1/user/token/"));
        }
    }

    private interface TripCall {
        void run(DorriBexTripCallBack callBack) throws Exception;
    }

    /** A registered user on a ready device with tracking started; returns the user id. */
    private String trackingUser(String deviceToken) throws Exception {
        String userId = Backend.registerUser(app, deviceToken);
        Backend.deviceReady(app);
        DorriBex.startTracking(app);
        return userId;
    }

    /**
     * Makes a trip call, then does the host's part: runs the GSTripService it started (if any) and
     * delivers the fix; returns what the callback got.
     */
    private Object trip(TripCall call, Location fix) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        call.run(new DorriBexTripCallBack() {
            @Override
            public void onSuccess(DorriBexTrip trip) {
                result.set(trip);
            }

            @Override
            public void onFailure(DorriBexError error) {
                result.set(error);
            }
        });
        // A call that fails a precondition starts no service, so nothing is run and the callback
        // is awaited without a fix.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            GSTripService service = Robolectric.buildService(GSTripService.class, intent).create().get();
            // create() does not handle the intent, so onHandleIntent is called through reflection;
            // the fix is simulated afterwards, once onHandleIntent has run.
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        // The callback may fire on another thread; the AtomicReference carries the result across.
        Backend.await(() -> result.get() != null);
        return result.get();
    }

    private static String message(Object result) {
        // Any other result type makes the cast throw and fails the test.
        return result instanceof DorriBexTrip ? ((DorriBexTrip) result).getMsg() : ((DorriBexError) result).getErrorMessage();
    }

    private static void assertError(String code, String message, Object result) {
        DorriBexError error = (DorriBexError) result;
        assertEquals(code, error.getErrorCode());
        assertEquals(message, error.getErrorMessage());
    }

    private static JsonObject storedTrip(String userId, String tripId) {
        // Matches on both the user id and the trip id, since the stub keeps trips from every test;
        // orElseThrow fails the test when none matches.
        return Backend.STUB.trips().stream().filter(trip -> trip.get("user_id").getAsString().equals(userId)
                && trip.get("id").getAsString().equals(tripId)).findFirst().orElseThrow();
    }
}
