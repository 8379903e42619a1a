/*
 * Tests HairAnalysisActivity against a local camera server at CAMERA_HOST, which the activity is
 * pointed to through the buyume.camera.host property. open sets the Wi-Fi gateway, starts the
 * screen with a type extra, reports the stream page as loaded, and waits until the camera has one
 * listener from the activity's SignalThread. camera.press() then makes the activity save a capture
 * under imagesDir. The static helpers waitUntil, imagesDir, captures and click are also used by
 * HairCameraActivityTest. tearDown stops the screen's listener and clears the property so that the
 * next test starts without them.
 */
package com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenbelix.buyume.R;
import com.zenbelix.buyume.start.ShadowSizedWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.diagnosis.DiagnosisPrefs;
import app.diagnosis.ImageItem;
import app.diagnosis.SignalThread;
import camera.SmartCameraStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowSizedWebView.class)
public class HairAnalysisActivityTest {
    /**
     * Both the camera server and the activity use this address, and HairCameraActivityTest reuses
     * it.
     */
    static final String CAMERA_HOST = "127.0.0.7";
    private SmartCameraStandIn camera;
    private HairAnalysisActivity activity;

    @Before
    public void setUp() throws Exception {
        // This is set before any screen is built, so the activity connects to the server made on
        // the next line.
        System.setProperty("buyume.camera.host", CAMERA_HOST);
        camera = new SmartCameraStandIn(CAMERA_HOST);
        Application app = RuntimeEnvironment.getApplication();
        // Prefs are initialised before the screen is built, because the tests read stored image
        // names from them.
        DiagnosisPrefs.initPrefs(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        camera.close();
        activity.connectionManager.stopListening();
        System.clearProperty("buyume.camera.host");
    }

    /** Opens the screen on Wi-Fi with that gateway; the stream page reports it has loaded. */
    private void open(int type, String gateway) throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ByteBuffer.wrap(InetAddress.getByName(gateway).getAddress())
                .order(ByteOrder.LITTLE_ENDIAN).getInt();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        activity = Robolectric.buildActivity(HairAnalysisActivity.class,
                new Intent(app, HairAnalysisActivity.class).putExtra("type", type)).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        // No page really loads here, so onPageFinished is called by hand. The screen takes this as
        // the stream being up.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        // Waits for the activity's listener to reach the camera, then advances one second of
        // looper time for the UI updates it posts.
        waitUntil(() -> camera.listeners() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Polls for up to 250 rounds of 20 ms, about five seconds. Each round sleeps in real time for
     * background threads and advances the main looper by the same amount. The final assert fails
     * the test if the condition never held.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Captures are saved in Pictures/<app_name>/images on external storage.
     */
    static File imagesDir() {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), RuntimeEnvironment.getApplication()
                .getString(R.string.app_name) + "/images");
    }

    /**
     * Files are sorted by File order, which compares path names, so index 1 is the later name. The
     * method returns an empty array when the folder does not exist.
     */
    static File[] captures() {
        File[] files = imagesDir().listFiles();
        if (files != null) Arrays.sort(files);
        return files == null ? new File[0] : files;
    }

    /** Whether this process still holds the file open. */
    static boolean isOpen(File file) throws Exception {
        // Each entry under /proc/self/fd links to an open file, so a matching canonical path means
        // a descriptor on that file is still open. This needs a Linux-style /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) return true;
        }
        return false;
    }

    static void click(RecyclerView list, int position) {
        // Idles 100 ms first so the RecyclerView lays out its rows, because
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void capturesFromCameraButtonAndComparesNewestFirst() throws Exception {
        open(0, "10.10.1.1");
        View live = activity.findViewById(R.id.tv_live);
        assertEquals(View.VISIBLE, live.getVisibility());

        // The camera's button press reaches the activity through its listener and must end in
        // exactly one saved file.
        camera.press();
        waitUntil(() -> captures().length == 1);
        byte[] jpeg = Files.readAllBytes(captures()[0].toPath());
        // A JPEG begins with the bytes 0xFF 0xD8. The file must also be closed once it is written.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertFalse(isOpen(captures()[0]));
        assertEquals("Image Captured!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rv_images).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_add_image).getVisibility());
        // Spaces out the two captures. The check after compare needs the first comparison image's
        // path to sort after the second's.
        Thread.sleep(5);
        // The on-screen capture button saves the file before the click returns, since the count is
        // checked with no wait.
        activity.findViewById(R.id.ib_capture).performClick();
        assertEquals(2, captures().length);
        // The later-sorting capture's file name must be stored in DiagnosisPrefs.
        assertTrue(DiagnosisPrefs.getDiagnosisImages().contains(captures()[1].getName()));

        activity.findViewById(R.id.btn_compare).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_analysis).getVisibility());
        assertEquals("Hair Diagnosis Compare",
                ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // comparisonImages is private, so it is read by reflection. Index 0 must have the greater
        // path.
        Field shown = HairAnalysisActivity.class.getDeclaredField("comparisonImages");
        shown.setAccessible(true);
        List<ImageItem> images = (List<ImageItem>) shown.get(activity);
        assertTrue(images.get(0).getPath().compareTo(images.get(1).getPath()) > 0);

        // Picking the reference at position 1 of the second comparison list sets the dry-hair text
        // and icon.
        click(activity.findViewById(R.id.rv_comparison2), 1);
        assertEquals("Dry", ((TextView) activity.findViewById(R.id.tv_scalp_content)).getText());
        assertTrue(((TextView) activity.findViewById(R.id.tv_scalp)).getText().toString()
                .startsWith("Dry hair"));
        ImageView icon = activity.findViewById(R.id.iv_compare2);
        assertEquals(R.drawable.ic_hair_dry, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The first back leaves compare mode and shows ll_analysis again. Only the second back
        // finishes the screen.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_analysis).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offTheCameraSubnetTheStreamIsOfflineAndNothingIsCaptured() throws Exception {
        // This gateway is off the camera's subnet, so the screen shows the offline view with retry
        // and refuses to capture.
        open(0, "192.168.1.1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_connection).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_retry).getVisibility());
        activity.findViewById(R.id.ll_add_image).performClick();
        assertEquals("No camera connected!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, captures().length);
    }

    @Test
    public void failedPageLoadShowsRetryAndRetryReconnects() throws Exception {
        // Type 1 opens the scalp variant, which is titled "Scalp Diagnosis".
        open(1, "10.10.1.1");
        assertEquals("Scalp Diagnosis", ((TextView) activity.findViewById(R.id.tv_title)).getText());
        SignalThread listening = activity.connectionManager;
        // With the listener stopped, a capture click is refused with a toast and writes nothing.
        listening.stopListening();
        activity.findViewById(R.id.ll_capture).performClick();
        assertEquals("No camera connected!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, captures().length);

        WebView web = activity.findViewById(R.id.webView);
        // An HTTP error on the stream page hides the live marker and shows retry.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, null,
                new WebResourceResponse("text/html", "UTF-8", null));
        View retry = activity.findViewById(R.id.btn_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_live).getVisibility());
        // Retry must replace the stopped SignalThread with a running one, reload the page once,
        // and show a progress dialog. The camera then sees a second listener.
        retry.performClick();
        assertNotSame(listening, activity.connectionManager);
        assertTrue(activity.connectionManager.isRunning());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitUntil(() -> camera.listeners() == 2);
    }

    @Test
    public void aCaptureThatCannotBeWrittenIsNeitherListedNorReported() throws Exception {
        open(0, "10.10.1.1");
        // delete succeeds only on an empty folder, which also shows that no capture exists yet.
        // With the folder gone, the save fails, so no name is stored and no toast appears.
        assertTrue(imagesDir().delete());
        activity.findViewById(R.id.ll_add_image).performClick();
        assertNull(DiagnosisPrefs.getDiagnosisImages());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retryStopsTheListenerItReplaces() throws Exception {
        open(0, "10.10.1.1");
        SignalThread replaced = activity.connectionManager;
        activity.findViewById(R.id.btn_retry).performClick();
        // join waits up to two seconds for the replaced thread to end.
        replaced.join(2000);
        assertFalse(replaced.isAlive());
    }
}
