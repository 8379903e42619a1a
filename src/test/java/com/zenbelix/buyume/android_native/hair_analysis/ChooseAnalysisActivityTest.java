/*
 * Robolectric tests for ChooseAnalysisActivity. On a tile tap, the screen scans Wi-Fi for the
 * network named by CAMERA, joins it, and runs an internet check against the URL in the
 * buyume.internet.check.url system property before it starts ScalpHairActivity. setUp points that
 * check at a loopback URL that no server answers, so by default the check gets no reply.
 * internetOnLoopback repoints the check at a live server so it succeeds. inRange sets the scan
 * results, and settle drives the background work by alternating real sleeps with main-looper
 * idles, then reads the next started intent.
 */
package com.zenbelix.buyume.android_native.hair_analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenbelix.buyume.R;
import com.zenbelix.buyume.android_native.hair_analysis.new_hair_scalp.ScalpHairActivity;
import com.zenbelix.buyume.android_native.native_bridge.MyBasicModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.List;

import smartcamera.SmartCameraManager;

@RunWith(RobolectricTestRunner.class)
public class ChooseAnalysisActivityTest {
    private static final String CAMERA = "Buyume Smart Camera";
    private ChooseAnalysisActivity activity;

    @Before
    public void setUp() {
        // Android requires fine location for Wi-Fi scan results, so it is granted before the
        // screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No server in these tests is started on this port, so the check fails unless a test calls
        // internetOnLoopback.
        System.setProperty("buyume.internet.check.url", "http://127.0.6.1:9/");
        ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager()
                .createReactContextInBackground();
        // setupActivity runs create, start and resume, so the click handlers are wired when each
        // test begins.
        activity = Robolectric.setupActivity(ChooseAnalysisActivity.class);
    }

    /**
     * Replaces the scan results with a single access point of that SSID, so the screen sees only
     * that network in range.
     */
    private void inRange(String ssid) {
        ScanResult accessPoint = new ScanResult();
        accessPoint.SSID = ssid;
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(accessPoint));
    }

    /** A loopback server that answers the internet check, which is pointed at it. */
    public static HttpServer internetOnLoopback() throws java.io.IOException {
        return internetOnLoopback(exchange -> {
            // A length of -1 means no response body, so the check gets a bare 200 and the exchange
            // closes at once.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
    }

    /** The same, with the server answering as the handler does. */
    public static HttpServer internetOnLoopback(HttpHandler answer) throws java.io.IOException {
        // Port 0 lets the system choose a free port. The property is then rewritten with the real
        // port so that the activity's next check reaches this server. Callers must stop the
        // server.
        HttpServer internet = HttpServer.create(new InetSocketAddress("127.0.6.1", 0), 0);
        internet.createContext("/", answer);
        internet.start();
        System.setProperty("buyume.internet.check.url", "http://127.0.6.1:" + internet.getAddress().getPort() + "/");
        return internet;
    }

    /** Lets the scan, the connection and the internet check answer. */
    private Intent settle(int ms) throws InterruptedException {
        // Each pass sleeps 20 ms of real time so background threads can run, then idles the main
        // looper to run what they posted. For example, settle(1500) makes 75 passes. The method
        // returns null when nothing was started.
        for (int waited = 0; waited < ms; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void joinsTheCameraThenOpensTheAnalysis() throws Exception {
        inRange(CAMERA);
        activity.findViewById(R.id.ll_hair).performClick();
        // No internet server is running here, so the check gets no answer. Starting
        // ScalpHairActivity is the outcome expected from that.
        Intent next = settle(1500);
        assertEquals(ScalpHairActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("type", -1));
        assertTrue(SmartCameraManager.getInstance(activity).isConnectedTo(CAMERA));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staysWhenTheCameraIsMissingOrMobileDataIsOn() throws Exception {
        // The flag is set while the screen is open and is cleared by leaving with back, as the
        // last assertion checks.
        assertTrue(MyBasicModule.isAlreadyOpen);
        inRange("Home");
        activity.findViewById(R.id.ll_scalp).performClick();
        // With only "Home" in range, the camera cannot be joined, so nothing starts. The screen
        // reports the failure both by toast and by a HairEvent with eventName=unableToConnect sent
        // to React.
        assertNull(settle(300));
        assertEquals("Unable to find " + CAMERA, ShadowToast.getTextOfLatestToast());
        assertTrue(ReactContext.getEmittedEvents().stream().anyMatch(event -> event.name.equals("HairEvent")
                && event.params.toString().contains("eventName=unableToConnect")));

        // A live server makes the internet check succeed while the camera network is joined. The
        // screen then refuses to go on and asks for mobile data to be disabled.
        HttpServer internet = internetOnLoopback();
        inRange(CAMERA);
        activity.findViewById(R.id.tvTakeScalp).performClick();
        assertNull(settle(1500));
        internet.stop(0);
        assertEquals("Please disable your mobile data", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertFalse(MyBasicModule.isAlreadyOpen);
    }

    @Test
    public void aGrantWhileJoinedClosesTheProgressDialog() {
        // Joins the camera network directly through WifiManager, with the SSID wrapped in double
        // quotes as WifiConfiguration expects. A grant then arrives under request code 200, and
        // the progress dialog must be closed.
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + CAMERA + "\"";
        wifi.enableNetwork(wifi.addNetwork(config), true);
        wifi.reconnect();
        activity.onRequestPermissionsResult(200, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
