/*
 * Tests HairCameraActivity, whose SignalThread and cameraConnected flag are static members reached
 * through HairCameraActivity.Companion. It uses the same local camera server and capture folder as
 * HairAnalysisActivityTest and reuses that class's waitUntil, captures and click helpers. setUp
 * builds and resumes the screen and waits for its listener to reach the camera. The static thread
 * and flag outlive the activity, so tearDown stops the thread and clears the flag before the next
 * test. Captures from the camera button or the screen are saved only while cameraConnected is
 * true.
 */
package com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis;

import static com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis.HairAnalysisActivityTest.captures;
import static com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis.HairAnalysisActivityTest.click;
import static com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis.HairAnalysisActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import app.diagnosis.DiagnosisPrefs;
import app.diagnosis.SignalThread;
import camera.SmartCameraStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowSizedWebView.class)
public class HairCameraActivityTest {
    private SmartCameraStandIn camera;
    /**
     * Kept so that tests can drive pause and resume on the same activity.
     */
    private ActivityController<HairCameraActivity> controller;
    private HairCameraActivity activity;

    @Before
    public void setUp() throws Exception {
        System.setProperty("buyume.camera.host", HairAnalysisActivityTest.CAMERA_HOST);
        camera = new SmartCameraStandIn(HairAnalysisActivityTest.CAMERA_HOST);
        Application app = RuntimeEnvironment.getApplication();
        DiagnosisPrefs.initPrefs(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Type 0 opens the hair variant, which is titled "Hair Diagnosis".
        controller = Robolectric.buildActivity(HairCameraActivity.class,
                new Intent(app, HairCameraActivity.class).putExtra("type", 0)).setup();
        activity = controller.get();
        waitUntil(() -> camera.listeners() == 1);
    }

    @After
    public void tearDown() throws Exception {
        camera.close();
        HairCameraActivity.Companion.getSignalThread().stopListening();
        HairCameraActivity.Companion.setCameraConnected(false);
        System.clearProperty("buyume.camera.host");
    }

    @Test
    public void capturesFromCameraButtonAndCompares() throws Exception {
        // A non-null token shows that the progress dialog was given a window to attach to.
        assertNotNull(ShadowDialog.getLatestDialog().getWindow().getAttributes().token);
        // The page check passes only with the device's own address on the camera's network,
        // which this machine is not on: set what it sets.
        HairCameraActivity.Companion.setCameraConnected(true);
        camera.press();
        waitUntil(() -> captures().length == 1);
        // Spaces the two captures apart before the second press.
        Thread.sleep(5);
        camera.press();
        waitUntil(() -> captures().length == 2);
        assertEquals("Image Captured!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rv_images).getVisibility());

        activity.findViewById(R.id.btn_compare).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_analysis).getVisibility());
        assertEquals("Hair Diagnosis Compare",
                ((TextView) activity.findViewById(R.id.tv_title)).getText());
        // Both captures must appear in the first comparison list.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_comparison1))
                .getAdapter().getItemCount());
        // Position 2 in the second list is the reference whose icon is ic_hair_dull.
        click(activity.findViewById(R.id.rv_comparison2), 2);
        ImageView reference = activity.findViewById(R.id.iv_compare2);
        assertEquals(R.drawable.ic_hair_dull,
                shadowOf(reference.getDrawable()).getCreatedFromResId());

        // Back from compare restores the analysis layout and its title without finishing.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_analysis).getVisibility());
        assertEquals("Hair Diagnosis", ((TextView) activity.findViewById(R.id.tv_title)).getText());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void retryEnablesWifiScansAndConnectsToTheCamera() throws Exception {
        WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        // Wi-Fi starts off and the scan shows only another network. The first retry must turn
        // Wi-Fi on and then report that the SSID from getSsid was not found.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Other", "00:00:00:00:00:01", "", -50, 2412)));
        View retry = activity.findViewById(R.id.btn_retry);
        retry.performClick();
        assertTrue(wifi.isWifiEnabled());
        // Idling lets the work that retry posted finish before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to find " + activity.getSsid(), ShadowToast.getTextOfLatestToast());

        // With the camera SSID now in range, a second retry connects and toasts "SUCCESS!". It
        // also stops the old SignalThread, starts a new one and reloads the stream page. The
        // reload count is 1 because the failed retry did not reload.
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance(
                activity.getSsid(), "00:00:00:00:00:02", "", -50, 2412)));
        SignalThread before = HairCameraActivity.Companion.getSignalThread();
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("SUCCESS!", ShadowToast.getTextOfLatestToast());
        assertNotSame(before, HairCameraActivity.Companion.getSignalThread());
        assertFalse(before.isRunning());
        assertTrue(HairCameraActivity.Companion.getSignalThread().isRunning());
        assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.webView)).getReloadInvocations());
        waitUntil(() -> camera.listeners() == 2);
    }

    @Test
    public void capturesGoToTheImageFolderOnceStorageIsGranted() throws Exception {
        // Request code 1995 with both results 0, which is PackageManager.PERMISSION_GRANTED,
        // grants storage access.
        activity.onRequestPermissionsResult(1995, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0, 0});
        HairCameraActivity.Companion.setCameraConnected(true);
        // The click saves before it returns, so the count is checked with no wait.
        activity.findViewById(R.id.ib_capture).performClick();
        assertEquals(1, captures().length);
    }

    @Test
    public void pauseStopsListeningAndResumeListensAgain() throws Exception {
        SignalThread paused = HairCameraActivity.Companion.getSignalThread();
        // Pause must end the listener thread within the two seconds that join allows. Resume
        // starts a new one, which the camera sees as a second listener.
        controller.pause();
        paused.join(2000);
        assertFalse(paused.isAlive());
        controller.resume();
        waitUntil(() -> camera.listeners() == 2);
    }
}
