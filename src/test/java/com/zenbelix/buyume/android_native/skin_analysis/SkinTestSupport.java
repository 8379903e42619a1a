/*
 * Shared helpers for the skin screen tests. scene recolours the face picture's background one
 * pixel at a time. startBackend points uploads at a local server. nextStartedActivity polls in
 * real time, because the upload completes on app threads that virtual looper time alone does not
 * finish.
 */
package com.zenbelix.buyume.android_native.skin_analysis;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;

/** The camera scene, the backend replacement and waiting on the app's threads, for the skin screens' tests. */
final class SkinTestSupport {
    static final int GREY = Color.rgb(205, 205, 205);

    /** The face picture (src/test/resources/skin/face.png) with its grey background in that colour. */
    static Bitmap scene(int background) {
        // Decoded bitmaps are immutable by default, so the face is copied as a mutable ARGB_8888
        // bitmap before setPixel. Only pixels exactly equal to GREY are replaced.
        Bitmap face = BitmapFactory.decodeStream(SkinTestSupport.class.getResourceAsStream("/skin/face.png"))
                .copy(Bitmap.Config.ARGB_8888, true);
        for (int y = 0; y < face.getHeight(); y++) {
            for (int x = 0; x < face.getWidth(); x++) {
                if (face.getPixel(x, y) == GREY) {
                    face.setPixel(x, y, background);
                }
            }
        }
        return face;
    }

    static BackendServer startBackend() throws Exception {
        // Uploads land in a fresh temp folder. The tests expect result URLs to start with the url
        // published here.
        BackendServer backend = new BackendServer(0, new File("stubs/backend/backend-data.json"),
                Files.createTempDirectory("uploads").toFile());
        System.setProperty("buyume.backend.url", backend.url());
        return backend;
    }

    /** Lets the app's threads and main looper run until it starts an activity (or ten seconds pass). */
    static Intent nextStartedActivity() throws InterruptedException {
        Intent started = null;
        // 200 rounds of 50 ms give the ten seconds. On timeout it returns null, and a caller that
        // reads the component then fails with a NullPointerException.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started;
    }
}
