/*
 * Exercises campaign notifications and logout under Robolectric against Backend, whose STUB
 * records campaign ids, tokens and logged-out users. notificationReceiveHandler turns a push
 * payload into a Bundle, and notificationOpenedHandler reads that Bundle from an intent and
 * reports its cid for the registered user. Other types, intents without the extra, and calls made
 * before a user exists must send nothing. logout is driven through its callback and checked both
 * for what it clears on the device and for each error code it reports. The tests share
 * process-wide storage and SdkState statics, so each one registers its own device token to keep
 * its records apart from other tests'.
 */
package com.dorribex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dorribex.lib.appstate.NetworkStateReceiver;
import com.dorribex.lib.callback.DorriBexLogoutCallBack;
import com.dorribex.lib.db.LocationDbHelper;
import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.location.payload.LocationPayload;
import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;
import com.dorribex.lib.trip.services.GSTripService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CampaignsLogoutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openedCampaignIsReportedToTheBackend() throws Exception {
        // registerUser returns the user id that the later Backend.STUB lookups key on.
        String userId = Backend.registerUser(app, "tok-push");
        // Map.of gives an immutable three-entry payload; the Bundle that comes back keeps type and
        // cid but drops title.
        Bundle bundle = DorriBex.notificationReceiveHandler(Map.of("type", "dorribex", "cid", "c1", "title", "Hi"));
        assertEquals("dorribex", bundle.getString("type"));
        assertEquals("c1", bundle.getString("cid"));
        assertFalse(bundle.containsKey("title"));

        // The Bundle from the receive handler is passed back as it is under DorriBex.EXTRA, the
        // same shape that campaign() builds.
        DorriBex.notificationOpenedHandler(app, new Intent().putExtra(DorriBex.EXTRA, bundle));
        // The report is sent asynchronously, so the test waits on the recorded ids instead of
        // asserting at once.
        Backend.await(() -> Backend.STUB.campaignIds(userId).contains("c1"));
    }

    @Test
    public void otherIntentsAndMissingUserSendNothing() throws Exception {
        // An empty payload gives an empty Bundle rather than null.
        assertTrue(DorriBex.notificationReceiveHandler(Collections.emptyMap()).isEmpty());
        // initialize obtains a token but registers no user, which is the state in which an opened
        // campaign must be dropped.
        DorriBex.initialize(app, "a-key");
        Backend.await(() -> InitResponse.isRegistered(app));
        // no user yet: nothing is sent (a request would be retried under a fresh token after its 401)
        DorriBex.notificationOpenedHandler(app, campaign("dorribex", "early"));

        String userId = Backend.registerUser(app, "tok-other");
        // A foreign type, an intent with no extra, and a dorribex-typed c3 are handled in that
        // order, and only c3 may be recorded.
        DorriBex.notificationOpenedHandler(app, campaign("other", "c2"));
        DorriBex.notificationOpenedHandler(app, new Intent());
        DorriBex.notificationOpenedHandler(app, campaign("dorribex", "c3"));
        Backend.await(() -> !Backend.STUB.campaignIds(userId).isEmpty());
        assertEquals(List.of("c3"), Backend.STUB.campaignIds(userId));
        // Every key that Backend.STUB.tokens() lists is checked, so the early cid appears under
        // none of them.
        for (String token : Backend.STUB.tokens()) {
            assertFalse(Backend.STUB.campaignIds(token).contains("early"));
        }
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheDevice() throws Exception {
        String userId = Backend.registerUser(app, "tok-logout");
        // A stored location row gives logout something to clear, and the count of 1 is checked
        // first so that the later empty result means something.
        LocationDbHelper locations = new LocationDbHelper(app);
        locations.insertLocation(LocationPayload.fromLocation(app, new Location("gps")));
        assertEquals(1, locations.getLocations().size());
        // the receiver MotionService registers; the static survives earlier tests
        ReflectionHelpers.setStaticField(SdkState.class, "connectivityReceiver", null);
        // With the field cleared, registerConnectivityReceiver registers a NetworkStateReceiver on
        // this test's application, which the last assertion requires logout to remove.
        SdkState.registerConnectivityReceiver(app);

        assertEquals("Successfully Logout", logout());
        assertTrue(Backend.STUB.loggedOutUsers().contains(userId));
        assertNull(StorageHolder.getStorage().getUserId(app));
        assertNull(StorageHolder.getStorage().getOauth(app));
        assertTrue(locations.getLocations().isEmpty());
        // Robolectric records stopped services in order, so the next one must be GSTripService.
        assertEquals(GSTripService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof NetworkStateReceiver));
    }

    @Test
    public void logoutFailures() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, logout fails with GS500 before any request; the saved info is
        // put back afterwards for the next case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertError("GS500", "Network error. Please try again.", logout());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network back but no user id stored, logout stops locally with GS402.
        assertError("GS402", "UserId not initialized.", logout());

        // only a device token the stand-in does not know: after the 401 and a token refresh, the
        // stand-in's error body reaches onFailure
        DorriBex.initialize(app, "a-key");
        // Registration must finish first so the logout request has a token to send.
        Backend.await(() -> InitResponse.isRegistered(app));
        DorriBex.setDeviceToken(app, "tok-unknown");
        assertError("GS400", "No user to log out", logout());
    }

    @Test
    public void refusalThatARefreshDoesNotCureIsReportedOnce() throws Exception {
        Backend.registerUser(app, "tok-refused");
        // Refusing is closed by try-with-resources, so later requests in this test and in later
        // tests meet a backend that answers normally again.
        try (Backend.Refusing backend = new Backend.Refusing(true)) {
            DorriBex.notificationOpenedHandler(app, campaign("dorribex", "c4"));
            // Two calls: the first one is refused, the token is refreshed, and one retry is
            // refused too, with no third attempt.
            backend.assertCalls("/v1/user/ctr/", 2);
            assertError("GS500", "Network error. Please try again.", logout());
            // Logout follows the same single-retry rule and reports the final refusal once, as
            // GS500.
            backend.assertCalls("/v1/user/logout/", 2);
        }
        // the refresh itself is refused
        try (Backend.Refusing backend = new Backend.Refusing(false)) {
            assertError("GS500", "Network error. Please try again.", logout());
        }
    }

    /**
     * Builds the intent that notificationOpenedHandler reads, a Bundle of type and cid under
     * DorriBex.EXTRA, without going through the receive handler.
     */
    private static Intent campaign(String type, String cid) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("cid", cid);
        return new Intent().putExtra(DorriBex.EXTRA, bundle);
    }

    /** Logs out and returns the success message or the error the callback got. */
    private Object logout() throws Exception {
        // An AtomicReference holds whichever callback fires, because it may run on another thread;
        // the caller tells the outcomes apart by type.
        AtomicReference<Object> result = new AtomicReference<>();
        DorriBex.logout(app, new DorriBexLogoutCallBack() {
            @Override
            public void onSuccess(String message) {
                result.set(message);
            }

            @Override
            public void onFailure(DorriBexError error) {
                result.set(error);
            }
        });
        // The result is read only after one of the two callbacks has stored a non-null value.
        Backend.await(() -> result.get() != null);
        return result.get();
    }

    private static void assertError(String code, String message, Object result) {
        // The cast throws ClassCastException when logout succeeded, and that fails the test.
        DorriBexError error = (DorriBexError) result;
        assertEquals(code, error.getErrorCode());
        assertEquals(message, error.getErrorMessage());
    }
}
