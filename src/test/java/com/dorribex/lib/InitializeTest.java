/*
 * Verifies that initialize stores the publish key, obtains a token once, turns on ACRA with its
 * HTTP sender, applies default app and motion settings, and ties the stored app state to the
 * process lifecycle. Because these pieces live in process-wide singletons, the @Before method
 * rebuilds ACRA's reporter, ProcessLifecycleOwner, AppInitializer and WorkManager. It then creates
 * the androidx startup provider so that ProcessLifecycleOwner is initialised the way it is at app
 * start. Each test therefore sees initialize act on what looks like a fresh process.
 */
package com.dorribex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.model.SdkState;
import com.dorribex.lib.model.StorageHolder;

import org.acra.ACRA;
import org.acra.builder.ReportExecutor;
import org.acra.config.ConfigUtils;
import org.acra.config.CoreConfiguration;
import org.acra.config.HttpSenderConfiguration;
import org.acra.util.StubCreator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Initialise: the key and token, crash reporting, the lifecycle observer, the default settings, and
 * nothing requested for a blank key or once registered.
 */
@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetSingletons() {
        // Putting ACRA's stub reporter back undoes an earlier test's initialisation, so
        // isInitialised can show that this call set it up.
        ReflectionHelpers.setStaticField(ACRA.class, "errorReporterSingleton",
                StubCreator.createErrorReporterStub());
        // the process owner is a final singleton: give it back its first state
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        // A fresh registry and zero counters match a new process; pauseSent and stopSent set to
        // true mean nothing has started yet.
        ReflectionHelpers.setField(owner, "registry", new LifecycleRegistry(owner));
        ReflectionHelpers.setField(owner, "startedCounter", 0);
        ReflectionHelpers.setField(owner, "resumedCounter", 0);
        ReflectionHelpers.setField(owner, "pauseSent", true);
        ReflectionHelpers.setField(owner, "stopSent", true);
        // With sInstance null, AppInitializer runs its initializers again when the provider below
        // is created.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        // Both WorkManager statics are cleared so that an instance bound to an earlier Application
        // is not reused.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // the platform creates the manifest's startup provider before the app runs
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    @Test
    public void initializeSetsUpCrashReportingLifecycleAndDefaults() throws Exception {
        DorriBex.initialize(app, "setup-key");

        assertTrue(ACRA.isInitialised());
        // The HTTP sender configuration is reached through the private fields reportExecutor and
        // config of the reporter.
        ReportExecutor executor = ReflectionHelpers.getField(ACRA.getErrorReporter(), "reportExecutor");
        CoreConfiguration config = ReflectionHelpers.getField(executor, "config");
        HttpSenderConfiguration http = ConfigUtils.getPluginConfiguration(config, HttpSenderConfiguration.class);
        assertTrue(http.enabled());
        assertEquals("https://reports.example/PROD/webhooks", http.uri());

        assertTrue(StorageHolder.getStorage().hasAppSetting(app, DorriBex.Type.ALWAYS_ON));
        assertTrue(StorageHolder.getStorage().hasMotionSetting(app, DorriBex.Type.ALL));

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // A resumed activity moves the process lifecycle to the foreground, which is stored as
        // StateKey F.
        assertEquals(SdkState.StateKey.F, StorageHolder.getStorage().getAppState(app));
        activity.pause();
        // ProcessLifecycleOwner dispatches the stop only TIMEOUT_MS after the last pause, so the
        // main looper is advanced by that much before state B is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ProcessLifecycleOwner.TIMEOUT_MS));
        assertEquals(SdkState.StateKey.B, StorageHolder.getStorage().getAppState(app));
    }

    @Test
    public void keyIsStoredTokenObtainedAndSecondInitializeRequestsNothing() throws Exception {
        // Counting the tokens first keeps the check independent of tokens that earlier tests
        // obtained.
        int before = Backend.STUB.tokens().size();
        DorriBex.initialize(app, "twice-key");
        assertEquals("twice-key", StorageHolder.getStorage().getPublishKey(app));
        Backend.await(() -> InitResponse.isRegistered(app));
        String token = StorageHolder.getStorage().getOauth(app);
        assertTrue(Backend.STUB.tokens().contains(token));
        assertEquals(before + 1, Backend.STUB.tokens().size());
        // Changing the motion setting lets the second initialize show whether the defaults are
        // applied again.
        DorriBex.setTrackingInMotion(app, new DorriBex.Type[]{DorriBex.Type.WALK});

        DorriBex.initialize(app, "twice-key");
        // With no request expected there is nothing to wait for, so a short pause gives any stray
        // request time to show up in the count.
        Thread.sleep(300);
        assertEquals(before + 1, Backend.STUB.tokens().size());
        assertEquals(token, StorageHolder.getStorage().getOauth(app));
        // the defaults are not applied again over the app's own settings
        assertFalse(StorageHolder.getStorage().hasMotionSetting(app, DorriBex.Type.ALL));
    }

    @Test
    public void blankKeyRequestsNothing() throws Exception {
        int issued = Backend.STUB.tokens().size();
        // A key made only of whitespace counts as blank.
        DorriBex.initialize(app, " ");
        Thread.sleep(300);
        assertFalse(InitResponse.isRegistered(app));
        assertEquals(issued, Backend.STUB.tokens().size());
    }
}
