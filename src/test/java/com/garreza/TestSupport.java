package com.garreza;

import com.garreza.backend.BackendStub;
import com.squareup.picasso.PicassoProvider;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the backend stand-in, and waiting for Task results on the main looper. */
public final class TestSupport {

    private static BackendStub backend;

    private TestSupport() {
    }

    /**
     * Starts the stand-in once per test JVM on a free port and points the app at it. Also creates
     * the manifest's Picasso provider, as the platform does at start (Robolectric does it lazily).
     */
    public static synchronized BackendStub backend() {
        if (backend == null) {
            backend = BackendStub.start(0);
            System.setProperty("garreza.url", backend.getBaseUrl());
        }
        Robolectric.setupContentProvider(PicassoProvider.class, "com.garreza.com.squareup.picasso");
        return backend;
    }

    /** Idles the main looper until the condition holds: Task results are posted there. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
