/*
 * Drives the face-detection screen under Robolectric with the camera, YUV image and face detector
 * shadowed. Each test feeds whole bitmaps as camera frames, waits for the activity's analysis
 * thread and the main looper, and then reads the rating labels, the static capture lock and the
 * next screen started. The lock is static on the activity, so every test clears it first.
 * Countdowns move on virtual main-looper time, but the upload that follows is polled for in real
 * time.
 */
package com.zenbelix.buyume.android_native.skin_analysis;

import static com.zenbelix.buyume.android_native.skin_analysis.SkinTestSupport.GREY;
import static com.zenbelix.buyume.android_native.skin_analysis.SkinTestSupport.scene;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zenbelix.buyume.R;
import com.zenbelix.buyume.start.ShadowFaceDetector;
import com.zenbelix.buyume.start.ShadowPhoneCamera;
import com.zenbelix.buyume.start.ShadowYuvImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import backend.BackendServer;

/**
 * Native graphics mode really draws and reads back pixels, which the lighting and dark-pixel
 * checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The face must sit in a window measured in screen pixels: a phone-sized screen.
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowPhoneCamera.class, ShadowYuvImage.class, ShadowFaceDetector.class})
public class FaceDetectActivityTest {
    private FaceDetectActivity activity;

    @Before
    public void showCamera() {
        // The lock is static and outlives a test, so a lock left by an earlier test would make
        // this screen ignore every frame.
        FaceDetectActivity.setCaptureLocked(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.setupActivity(FaceDetectActivity.class);
        ShadowPhoneCamera.showSurfaces(activity);
    }

    /**
     * Feeds a frame and waits for its analysis thread and what it posts. The face sits in a wider
     * scene, high enough for the screen's window, and covers under a third of it.
     */
    private void frame(int background) throws InterruptedException {
        // The scene is drawn 20 pixels in and 50 pixels up on a 320 by 400 canvas filled with the
        // same background, so its top 50 rows are cut off and the margins match its background.
        Bitmap wide = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
        wide.eraseColor(background);
        new Canvas(wide).drawBitmap(scene(background), 20, -50, null);
        ShadowPhoneCamera.feedFrame(wide);
        // The field is read after the frame is fed. Joining that thread and then draining the main
        // looper makes the ratings from this frame visible before the caller asserts.
        Thread analysis = ReflectionHelpers.getField(activity, "analysisThread");
        analysis.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void locksACountdownOnceAllAreGoodThenUploadsTheFrame() throws Exception {
        BackendServer backend = SkinTestSupport.startBackend();
        try {
            // The first frame is rated Not Good for position and only the second Good, so two
            // frames are needed before a countdown can start.
            frame(GREY);
            assertEquals("Not Good", text(R.id.tv_face_position));
            frame(GREY);
            assertEquals("Good", text(R.id.tv_face_position));
            assertEquals("Good", text(R.id.tv_lighting));
            // One second of virtual time with every rating Good sets the lock and shows the
            // countdown. The bitmap shown then is kept, to check it is the one handed on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(FaceDetectActivity.isCaptureLocked());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_count_down).getVisibility());
            Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_image)).getDrawable()).getBitmap();

            // Locked, the screen takes no further frame.
            frame(Color.WHITE);
            assertEquals("Good", text(R.id.tv_lighting));

            // Five more seconds finish the countdown. The result then comes back through the test
            // backend, whose url must prefix the acne image.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertFalse(FaceDetectActivity.isCaptureLocked());
            Intent started = SkinTestSupport.nextStartedActivity();
            assertEquals(PerformanceActivity.class.getName(), started.getComponent().getClassName());
            assertSame(shown, PerformanceActivity.bitmap);
            assertTrue(PerformanceActivity.analysisResult.getAcne().startsWith(backend.url() + "uploads/"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void ratesLightingInBandsAndCountsDownOnlyWhenGood() throws Exception {
        // Backgrounds of 255, 70 and 180 are pinned as Not Good, Okay and Good lighting. The GREY
        // frame before the loop is the one whose position is still rated Not Good.
        int[] grey = {255, 70, 180};
        String[] lighting = {"Not Good", "Okay", "Good"};
        frame(GREY);
        for (int i = 0; i < grey.length; i++) {
            frame(Color.rgb(grey[i], grey[i], grey[i]));
            assertEquals(lighting[i], text(R.id.tv_lighting));
            assertEquals("Good", text(R.id.tv_face_position));
            // Not good lighting starts no countdown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 1000 : 10));
            assertFalse(FaceDetectActivity.isCaptureLocked());
        }
        // So far the final Good frame has had only 10 ms, and one more second locks the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(FaceDetectActivity.isCaptureLocked());

        activity.findViewById(R.id.btnRetake).performClick();
        assertFalse(FaceDetectActivity.isCaptureLocked());
        assertEquals("Not Good", text(R.id.tv_lighting));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_count_down).getVisibility());
    }

    @Test
    public void switchingCameraDuringTheCountdownCancelsIt() throws Exception {
        frame(GREY);
        frame(GREY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(FaceDetectActivity.isCaptureLocked());
        // Switching camera mid-countdown must release the lock. Five seconds later no processing
        // dialog exists, so the timed upload never started.
        shadowOf(activity).clickMenuItem(R.id.switchCam);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FaceDetectActivity.isCaptureLocked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(activity.processingDialog);
    }

    @Test
    public void countsDarkPixelsAgainstNineTwentiethsOfTheFrame() {
        // A 10 by 10 bitmap has 100 pixels. The first 45 in row order (rows 0 to 3 and half of row
        // 4) are one step darker than the rest, and 45 of 100 is exactly nine twentieths.
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(150, 150, 150));
        for (int i = 0; i < 45; i++) {
            bitmap.setPixel(i % 10, i / 10, Color.rgb(149, 149, 149));
        }
        assertTrue(FaceDetectActivity.isMostlyDark(bitmap));
        // (4, 4) is index 44, the last of the darker pixels, so turning it white leaves 44 of them
        // and the check must fail.
        bitmap.setPixel(4, 4, Color.WHITE);
        assertFalse(FaceDetectActivity.isMostlyDark(bitmap));
    }

    @Test
    public void showsItsBarAndSwitchesCamera() {
        ActionBar bar = activity.getSupportActionBar();
        // The title keeps its trailing space. Choosing switch camera leaves this activity
        // destroyed once the looper drains.
        assertEquals("Skin Analysis ", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.switchCam));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isDestroyed());
    }
}
