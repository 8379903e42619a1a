package com.zenbelix.buyume.android_native.whatsapp_prachar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the backend replacement on a free loopback port and points the app at it. */
class TestBackend {

    static BackendServer start(String dataFile) throws Exception {
        BackendServer backend = new BackendServer(0, new File(dataFile),
                Files.createTempDirectory("backend-store").toFile());
        System.setProperty("buyume.backend.url", backend.url());
        return backend;
    }

    /** Lets real time pass for the network and the same time on the main looper. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(condition.getAsBoolean());
    }
}
