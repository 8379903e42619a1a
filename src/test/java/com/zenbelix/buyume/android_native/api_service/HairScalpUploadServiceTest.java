/*
 * Runs HairScalpUploadService against a local HTTP backend. The two captures sit in
 * ScalpHairActivity's static fields, the backend URL comes from a system property, and the token
 * comes from the intent extra. upload starts the service and polls until it stops itself. A
 * successful upload clears both captures. A server that always answers 500 receives the first
 * request plus three retries, and the captures stay in place.
 */
package com.zenbelix.buyume.android_native.api_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenbelix.buyume.android_native.hair_analysis.new_hair_scalp.ScalpHairActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.diagnosis.ImageItem;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HairScalpUploadServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Empty files are enough as captures; the service reads these static fields, not the
        // intent.
        ScalpHairActivity.hairCapture = new ImageItem(folder.newFile("hair.jpg").getPath());
        ScalpHairActivity.scalpCapture = new ImageItem(folder.newFile("scalp.jpg").getPath());
    }

    private HairScalpUploadService upload(String backendUrl, String token) throws InterruptedException {
        // Set before the service is built, because the service takes its backend URL from this
        // property.
        System.setProperty("buyume.backend.url", backendUrl);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HairScalpUploadService.class)
                .putExtra("token", token);
        HairScalpUploadService service = Robolectric.buildService(HairScalpUploadService.class, intent)
                .create().startCommand(0, 1).get();
        // Waits up to 150 × 20 ms while running main-looper tasks. It returns even if the service
        // never stopped, so each test asserts isStoppedBySelf itself.
        for (int i = 0; i < 150 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    @Test
    public void uploadsBothCapturesThenClearsThem() throws Exception {
        BackendServer backend = new BackendServer(0, new File("stubs/backend/backend-data.json"), folder.newFolder("store"));
        HairScalpUploadService service = upload(backend.url(), "token-1");
        // Stopped only after the service has finished, since upload waits for that.
        backend.stop();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(ScalpHairActivity.hairCapture);
        assertNull(ScalpHairActivity.scalpCapture);
    }

    @Test
    public void triesAnUnsuccessfulUploadThreeTimesMore() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.6.1", 0), 0);
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps every byte to one char, so multipart binary content survives and
            // indexOf can find the part headers.
            requests.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // A length of -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        HairScalpUploadService service = upload("http://127.0.6.1:" + server.getAddress().getPort() + "/", "token-2");
        server.stop(0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // One attempt plus three retries, all answered with 500.
        assertEquals(4, requests.size());
        String first = requests.get(0);
        // The Authorization header carries the bare token with no prefix.
        assertTrue(first.startsWith("token-2 "));
        int hair = first.indexOf("name=\"files\"; filename=\"hair.jpg\"");
        // Both captures go in parts named files, with hair before scalp.
        assertTrue(hair > 0 && hair < first.indexOf("name=\"files\"; filename=\"scalp.jpg\""));
        // A failed upload keeps the captures.
        assertNotNull(ScalpHairActivity.scalpCapture);
    }
}
