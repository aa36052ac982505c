package com.dorribex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorribex.lib.init.response.InitResponse;
import com.dorribex.lib.model.StorageHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initializeStoresKeyAndObtainsToken() throws Exception {
        int issued = Backend.STUB.tokens().size();
        DorriBex.initialize(app, "a-key");
        assertEquals("a-key", StorageHolder.getStorage().getPublishKey(app));
        Backend.await(() -> InitResponse.isRegistered(app));
        assertTrue(Backend.STUB.tokens().contains(StorageHolder.getStorage().getOauth(app)));
        assertEquals(issued + 1, Backend.STUB.tokens().size());
    }

    @Test
    public void blankKeyRequestsNothing() throws Exception {
        int issued = Backend.STUB.tokens().size();
        DorriBex.initialize(app, " ");
        Thread.sleep(300);
        assertFalse(InitResponse.isRegistered(app));
        assertEquals(issued, Backend.STUB.tokens().size());
    }
}
