/*
 * Robolectric tests that drive the static DorriBex SDK calls and check both the callback outcome
 * and what the backend recorded. Every asynchronous call reports through one of two callbacks that
 * write into the shared result reference. awaitResult blocks until a value arrives and then clears
 * it, so each test must issue one call and consume its outcome before the next. Setup comes either
 * from initialize, which only registers the SDK, or from Backend.registerUser, which also leaves a
 * user and a device token in place. The cases cover device tokens, user creation and updates,
 * event flags, argument checks, offline failures, backend error bodies and credential refresh
 * after a 401.
 */
package com.dorribex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.dorribex.lib.callback.DorriBexCallBack;
import com.dorribex.lib.callback.DorriBexEventsCallback;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.DorriBexEvents;
import com.dorribex.lib.model.DorriBexUser;
import com.dorribex.lib.model.StorageHolder;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device token, user and events against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserEventsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the last callback outcome, either a model or a DorriBexError. Both callbacks share it,
     * so two overlapping calls would overwrite each other's result.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    private final DorriBexCallBack userCallback = new DorriBexCallBack() {
        @Override
        public void onSuccess(DorriBexUser user) {
            result.set(user);
        }

        @Override
        public void onFailure(DorriBexError error) {
            result.set(error);
        }
    };

    private final DorriBexEventsCallback eventsCallback = new DorriBexEventsCallback() {
        @Override
        public void onSuccess(DorriBexEvents events) {
            result.set(events);
        }

        @Override
        public void onFailure(DorriBexError error) {
            result.set(error);
        }
    };

    /** Waits for the callback and returns its value, clearing it for the next call. */
    @SuppressWarnings("unchecked")
    private <T> T awaitResult() {
        Backend.await(() -> result.get() != null);
        // Clearing here makes the next awaitResult wait for a new callback instead of returning
        // this one again. The cast is unchecked, so a DorriBexError arriving where a DorriBexUser
        // is expected fails at the caller's assignment with a ClassCastException rather than with
        // an assertion.
        return (T) result.getAndSet(null);
    }

    private void assertError(String code, String message) {
        // A success here also ends in a ClassCastException, because only a DorriBexError fits this
        // assignment.
        DorriBexError error = awaitResult();
        assertEquals(code, error.getErrorCode());
        assertEquals(message, error.getErrorMessage());
    }

    private void initialize() throws Exception {
        DorriBex.initialize(app, "a-key");
        // Blocks until InitResponse.isRegistered reports true, so later calls never overlap
        // initialization. No user id is stored by this step.
        Backend.await(() -> InitResponse.isRegistered(app));
    }

    @Test
    public void deviceTokenIsStoredAndSentAndBlankOneIgnored() throws Exception {
        String userId = Backend.registerUser(app, "push-1");
        // The token given to Backend.registerUser is read back twice: once from local storage and
        // once from the user record the backend holds.
        assertEquals("push-1", DorriBex.getDeviceToken(app));
        assertEquals("push-1", Backend.STUB.users().get(userId).get("device_token").getAsString());

        // A whitespace-only token counts as blank, so storage still holds push-1.
        DorriBex.setDeviceToken(app, " ");
        assertEquals("push-1", DorriBex.getDeviceToken(app));
    }

    @Test
    public void createUserSetDescriptionAndGetUser() throws Exception {
        initialize();
        // no user id is stored yet, so the stand-in refuses the first call (401): the SDK gets a
        // new token with the stored publish key and repeats it
        DorriBex.createUser(app, "unique-1", userCallback);
        DorriBexUser created = awaitResult();
        String userId = created.getUserId();
        // The new user id is persisted here; the GS402 "UserId not initialized." case below shows
        // that calls fail when no id is stored.
        assertEquals(userId, StorageHolder.getStorage().getUserId(app));
        // The createUser argument lands in the device_uuid field of the backend record.
        assertEquals("unique-1", Backend.STUB.users().get(userId).get("device_uuid").getAsString());

        DorriBex.setDeviceToken(app, "push-2");
        // setDeviceToken takes no callback, so this waits for its update to reach the record
        // before the next call, which keeps the two requests from overlapping.
        Backend.await(() -> Backend.STUB.users().get(userId).has("device_token"));
        DorriBex.setDescription(app, "night driver", userCallback);
        // The explicit type argument is needed because a chained getDescription call gives
        // awaitResult no target type from which to infer T.
        assertEquals("night driver", this.<DorriBexUser>awaitResult().getDescription());
        assertEquals("night driver", Backend.STUB.users().get(userId).get("description").getAsString());

        DorriBex.getUser(app, userId, userCallback);
        DorriBexUser fetched = awaitResult();
        assertEquals(userId, fetched.getUserId());
        assertEquals("night driver", fetched.getDescription());
    }

    @Test
    public void toggleEventsAndReadThemBack() throws Exception {
        String userId = Backend.registerUser(app, "push-3");
        // The three flags map, in order, to trip, geofence and activity events. The record stores
        // the first two as trips_events and geofence_events.
        DorriBex.toggleEvents(app, true, false, false, eventsCallback);
        DorriBexEvents events = awaitResult();
        assertTrue(events.isTripEventsActive());
        assertFalse(events.isGeofenceEventsActive());
        assertFalse(events.isActivityEventsActive());
        JsonObject stored = Backend.STUB.users().get(userId);
        assertTrue(stored.get("trips_events").getAsBoolean());
        assertFalse(stored.get("geofence_events").getAsBoolean());

        // the status query sends the stored device token as its user_id
        DorriBex.getEventsStatus(app, eventsCallback);
        events = awaitResult();
        assertTrue(events.isTripEventsActive());
        assertFalse(events.isGeofenceEventsActive());
    }

    @Test
    public void blankArgumentsAndMissingUserFail() throws Exception {
        initialize();
        // A whitespace-only id counts as blank, like the empty description below; both fail with
        // GS402.
        DorriBex.getUser(app, " ", userCallback);
        assertError("GS402", "User id not found.");
        DorriBex.setDescription(app, "", userCallback);
        assertError("GS402", "Description not found.");

        // initialize registers the SDK but stores no user id, so calls that need one fail with
        // GS402 even when their arguments are valid.
        DorriBex.setDescription(app, "no user yet", userCallback);
        assertError("GS402", "UserId not initialized.");
        DorriBex.toggleEvents(app, true, true, true, eventsCallback);
        assertError("GS402", "UserId not initialized.");
    }

    @Test
    public void noNetworkFailsWithGS500() throws Exception {
        initialize();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Once the Robolectric shadow reports no active network, every call fails with GS500 and
        // the same message, whatever its arguments.
        shadowOf(manager).setActiveNetworkInfo(null);
        String network = "Network error. Please try again.";
        DorriBex.createUser(app, "unique-2", userCallback);
        assertError("GS500", network);
        DorriBex.setDescription(app, "offline", userCallback);
        assertError("GS500", network);
        DorriBex.getUser(app, "user-1", userCallback);
        assertError("GS500", network);
        DorriBex.toggleEvents(app, true, false, false, eventsCallback);
        assertError("GS500", network);
        DorriBex.getEventsStatus(app, eventsCallback);
        assertError("GS500", network);
    }

    @Test
    public void errorBodyOfTheBackendReachesOnFailure() throws Exception {
        Backend.registerUser(app, "push-4");
        DorriBex.getUser(app, "nobody", userCallback);
        // The backend answers with status 400 and puts code GS400 and this message in its error
        // body. Both reach onFailure unchanged.
        assertError("GS400", "No user with id or device token nobody");
    }

    @Test
    public void refusedCredentialIsRefreshedWithThePublishKeyAndCallRepeated() throws Exception {
        String userId = Backend.registerUser(app, "push-5");
        // The token is captured before the 401 so the test can show that the refresh replaces it.
        String oldToken = StorageHolder.getStorage().getOauth(app);
        // a user id the stand-in does not know is the stored credential: it answers 401
        StorageHolder.getStorage().setUserId(app, "user-unknown");
        DorriBex.getUser(app, userId, userCallback);
        assertEquals(userId, this.<DorriBexUser>awaitResult().getUserId());
        String newToken = StorageHolder.getStorage().getOauth(app);
        assertNotEquals(oldToken, newToken);
        // The new credential must be one that the backend itself issued.
        assertTrue(Backend.STUB.tokens().contains(newToken));
    }

    @Test
    public void refusalThatARefreshDoesNotCureIsReportedOnce() throws Exception {
        String userId = Backend.registerUser(app, "push-6");
        String network = "Network error. Please try again.";
        // each call is refused, refreshed, repeated under the new token, refused again and reported;
        // the empty error bodies give a network error
        try (Backend.Refusing backend = new Backend.Refusing(true)) {
            DorriBex.getUser(app, userId, userCallback);
            assertError("GS500", network);
            // Each refused call is sent twice, once before the refresh and once after it.
            backend.assertCalls("/v1/user/", 2);
            DorriBex.setDescription(app, "refused", userCallback);
            assertError("GS500", network);
            DorriBex.createUser(app, "unique-3", userCallback);
            assertError("GS500", network);
            DorriBex.toggleEvents(app, true, false, false, eventsCallback);
            assertError("GS500", network);
            DorriBex.getEventsStatus(app, eventsCallback);
            assertError("GS500", network);
            DorriBex.setDeviceToken(app, "push-7");
            // Six calls sent twice each give 12 user requests. Each call also makes one refresh,
            // which gives six token requests. setDeviceToken is refused too, though it has no
            // callback to report through.
            backend.assertCalls("/v1/user/", 12);
            assertEquals(6, backend.calls("/v1/user/token/"));
        }
        // the refresh itself is refused
        try (Backend.Refusing backend = new Backend.Refusing(false)) {
            DorriBex.getUser(app, userId, userCallback);
            assertError("GS500", network);
            // When the token request itself is refused, only one refresh is attempted and a single
            // GS500 reaches the callback.
            assertEquals(1, backend.calls("/v1/user/token/"));
        }
    }
}
