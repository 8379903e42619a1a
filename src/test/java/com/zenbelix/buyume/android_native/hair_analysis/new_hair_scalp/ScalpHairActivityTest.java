/*
 * Tests ScalpHairActivity, a stepped flow. It saves a scalp capture from the camera, asks the user
 * to pick matching scalp and hair options, submits the choices as a React event and then opens
 * RecomendationActivity. The captures sit in the static fields scalpCapture and hairCapture, which
 * outlive each activity and so are cleared in setUp. Tests jump to a step by setting step and
 * calling updateStepUi. open sets the Wi-Fi gateway, waits for the activity's signalThread to
 * reach the camera server and reports the stream page as loaded. Submitting needs the camera's
 * Wi-Fi left and the internet check to succeed, which the tests arrange with
 * ChooseAnalysisActivityTest.internetOnLoopback.
 */
package com.zenbelix.buyume.android_native.hair_analysis.new_hair_scalp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import app.diagnosis.ImageItem;
import camera.SmartCameraStandIn;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.sun.net.httpserver.HttpServer;
import com.zenbelix.buyume.R;
import com.zenbelix.buyume.android_native.hair_analysis.ChooseAnalysisActivityTest;
import com.zenbelix.buyume.android_native.hair_analysis.RecomendationActivity;
import com.zenbelix.buyume.start.ShadowSizedWebView;
import smartcamera.SmartCameraManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSizedWebView.class)
public class ScalpHairActivityTest {
    private SmartCameraStandIn camera;
    private ScalpHairActivity activity;

    @Before
    public void setUp() throws Exception {
        ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager()
                .createReactContextInBackground();
        // The camera server binds loopback, and the activity is told to use it through
        // buyume.camera.host, which is set before any screen is built.
        System.setProperty("buyume.camera.host", "127.0.6.1");
        camera = new SmartCameraStandIn("127.0.6.1");
        Application app = RuntimeEnvironment.getApplication();
        // With READ_MEDIA_IMAGES granted, the screen does not open with a permission request.
        // aDeniedImagePermissionIsNotAskedAgainAtOnce covers the other case.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Otherwise, static captures from an earlier test would carry over.
        ScalpHairActivity.scalpCapture = null;
        ScalpHairActivity.hairCapture = null;
    }

    @After
    public void tearDown() throws Exception {
        // activity stays null when a test fails before the screen is built, hence the guard.
        if (activity != null && activity.signalThread != null) activity.signalThread.stopListening();
        camera.close();
    }

    /** Starts the page with the phone's Wi-Fi gateway given (first octet in the lowest byte). */
    private void open(int gateway) throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = gateway;
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
        activity = Robolectric.buildActivity(ScalpHairActivity.class).setup().get();
        // Waits up to 100 rounds of 20 ms for the listener but, unlike waitUntil, never fails. A
        // screen that does not connect only costs the full two seconds.
        for (int i = 0; i < 100 && camera.listeners() == 0; i++) Thread.sleep(20);
        // No page really loads, so onPageFinished is called by hand. Idling one second then lets
        // the screen update its connected and disconnected views.
        shadowOf(activity.binding.webView).getWebViewClient().onPageFinished(activity.binding.webView, "about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void cameraButtonCapturesTheScalpAsJpeg() throws Exception {
        // With this gateway the screen counts as on the camera's subnet, so the connected layout
        // shows.
        open(0x01010A0A);
        assertEquals(View.VISIBLE, activity.binding.layoutConnected.getVisibility());
        camera.press();
        // Polls the static field for up to two seconds. Each round sleeps for the background save
        // and idles the main looper for the updates it posts.
        for (int i = 0; i < 100 && ScalpHairActivity.scalpCapture == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ScalpHairActivity.scalpCapture);
        File file = new File(ScalpHairActivity.scalpCapture.getPath());
        // The capture must be a non-empty file in the images folder this path check expects.
        assertTrue(file.getParent().endsWith("Pictures/Beauty/images"));
        assertTrue(file.length() > 0);
        assertEquals(View.VISIBLE, activity.binding.ivCapturedImage.getVisibility());
    }

    @Test
    public void noCaptureOffTheCameraSubnet() throws Exception {
        open(0x0101A8C0); // 192.168.1.1: a home router, not the camera
        assertEquals(View.VISIBLE, activity.binding.layoutDisconnected.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.btnRetry.getVisibility());
        activity.binding.btnCapture.performClick();
        assertEquals("No camera connected!", ShadowToast.getTextOfLatestToast());
        assertNull(ScalpHairActivity.scalpCapture);
    }

    @Test
    public void choicesGateTheComparisonsAndSubmitNeedsInternetOffTheCamera() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration SSIDs carry the double quotes, so this joins the camera network by
        // name before the screen opens.
        config.SSID = "\"Buyume Smart Camera\"";
        wifi.enableNetwork(wifi.addNetwork(config), true);
        wifi.reconnect();
        open(0x01010A0A);
        ScalpHairActivity.scalpCapture = new ImageItem("scalp.jpg");
        ScalpHairActivity.hairCapture = new ImageItem("hair.jpg");
        // Starts at step 2 with both captures already set.
        activity.step = 2;
        activity.updateStepUi();

        // Next with no option chosen is refused: a toast appears, the step is unchanged and no
        // dialog is made.
        activity.binding.btnNext.performClick();
        assertEquals("Please select your matching scalp", ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.step);
        assertNull(activity.comparisonDialog);

        // Choosing the first scalp option and pressing next opens the comparison dialog with
        // "Dandruff Scalp". Confirming moves to step 4 and leaves the camera Wi-Fi.
        chooseFirst();
        activity.binding.btnNext.performClick();
        assertTrue(activity.comparisonDialog.isShowing());
        assertEquals("Dandruff Scalp", text(R.id.tv_scalp));
        activity.comparisonDialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals(4, activity.step);
        // The hair choice leaves the camera's Wi-Fi.
        assertFalse(SmartCameraManager.getInstance(activity).isConnectedTo("Buyume Smart Camera"));

        // The first hair option is "Healthy Hair". The camera network is joined again, so confirm
        // is refused with a "Please disconnect" toast at step 5.
        chooseFirst();
        activity.binding.btnNext.performClick();
        assertEquals("Healthy Hair", text(R.id.tv_scalp));
        int id = wifi.addNetwork(config);
        wifi.enableNetwork(id, true);
        wifi.reconnect();
        activity.comparisonDialog.findViewById(R.id.btnConfirm).performClick();
        assertTrue(toast().startsWith("Please disconnect"));
        assertEquals(5, activity.step);

        // Off the camera Wi-Fi but with the check URL unanswered, confirm fails with "Please
        // connect with internet." and the dialog stays open at step 5.
        wifi.removeNetwork(id);
        System.setProperty("buyume.internet.check.url", "http://127.0.6.1:9/");
        activity.comparisonDialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Please connect with internet.", toast());
        assertEquals(5, activity.step);
        assertTrue(activity.comparisonDialog.isShowing());

        // With the check answered, confirm reaches step 6 and emits an event whose text carries
        // both chosen labels, scalp=Dandruff and hair=Healthy.
        HttpServer internet = ChooseAnalysisActivityTest.internetOnLoopback();
        activity.comparisonDialog.findViewById(R.id.btnConfirm).performClick();
        internet.stop(0);
        assertEquals(6, activity.step);
        ReactContext.JSEvent submitted = ReactContext.getEmittedEvents().get(ReactContext.getEmittedEvents().size() - 1);
        assertEquals("eventName {scalp=Dandruff, hair=Healthy}", submitted.toString());
        // After five seconds of looper time, the screen starts RecomendationActivity and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(RecomendationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeniedImagePermissionIsNotAskedAgainAtOnce() {
        // With READ_MEDIA_IMAGES denied, the screen asks on start, and Robolectric records that
        // request as a started activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity = Robolectric.buildActivity(ScalpHairActivity.class).setup().get();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // Answers the request with both results -1, which is PackageManager.PERMISSION_DENIED. The
        // screen must not ask again straight away.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {"w", "r"})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {-1, -1}));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void submitGivesUpOnAStalledInternetCheck() throws Exception {
        // The handler holds each request for four seconds and then closes it without a response.
        HttpServer stalled = ChooseAnalysisActivityTest.internetOnLoopback(exchange -> {
            LockSupport.parkNanos(4_000_000_000L);
            exchange.close();
        });
        // Off the camera subnet at step 5 with a labelled hair capture, only the internet check
        // stands between confirm and submit.
        open(0x0101A8C0);
        ScalpHairActivity.hairCapture = new ImageItem("hair.jpg");
        ScalpHairActivity.hairCapture.setLabel("Healthy");
        activity.step = 5;
        activity.updateStepUi();
        long start = System.nanoTime();
        activity.comparisonDialog.findViewById(R.id.btnConfirm).performClick();
        // Confirm must return within three seconds, before the stalled server would let go, and
        // still report that there is no internet.
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
        stalled.stop(0);
        assertEquals("Please connect with internet.", toast());
    }

    @Test
    public void aDestroyOnTheResultClosesItsDialogAndOpensNothing() {
        ScalpHairActivity.scalpCapture = new ImageItem("scalp.jpg");
        ScalpHairActivity.hairCapture = new ImageItem("hair.jpg");
        ActivityController<ScalpHairActivity> screen = Robolectric.buildActivity(ScalpHairActivity.class).setup();
        activity = screen.get();
        // Step 6 shows a wait dialog. Destroying the screen first must close that dialog and start
        // nothing, even after five seconds of looper time.
        activity.step = 6;
        activity.updateStepUi();
        Dialog wait = ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();
        assertFalse(wait.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Idles so that the options list lays out before row 0 is tapped.
     */
    private void chooseFirst() {
        shadowOf(Looper.getMainLooper()).idle();
        activity.binding.rvOptions.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    private String text(int id) {
        return ((TextView) activity.comparisonDialog.findViewById(id)).getText().toString();
    }

    /**
     * Reads toasts built with a custom view, whose text sits in tvMessage.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvMessage)).getText().toString();
    }
}
