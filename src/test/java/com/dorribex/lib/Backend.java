package com.dorribex.lib;

import static org.junit.Assert.assertTrue;

import com.dorribex.stub.BackendStub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * The backend stand-in, started once for the test JVM; the SDK's base URL points at it.
 */
final class Backend {

    static final BackendStub STUB = BackendStub.start(0);

    static {
        System.setProperty("dorribex.baseUrl", STUB.baseUrl());
    }

    private Backend() {
    }

    /**
     * Waits for a condition that a network callback makes true, letting the main looper run.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    static void await(CountDownLatch latch) {
        await(() -> latch.getCount() == 0);
    }
}
