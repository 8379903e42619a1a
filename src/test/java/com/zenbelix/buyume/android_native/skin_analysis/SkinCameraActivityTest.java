/*
 * Exercises the skin camera screen through an ActivityController, so tests drive pause, resume and
 * destroy themselves. The camera, YUV image and face detector are shadowed. Frames go in through
 * ShadowPhoneCamera and are rated on three labels. The capture button freezes the current bitmap,
 * and five seconds of looper time plus the upload lead to the results screen.
 * PerformanceActivity's static retake flag carries the request back: when it is set at create or
 * resume, this screen clears it and resets its ratings.
 */
package com.zenbelix.buyume.android_native.skin_analysis;

import static com.zenbelix.buyume.android_native.skin_analysis.SkinTestSupport.GREY;
import static com.zenbelix.buyume.android_native.skin_analysis.SkinTestSupport.scene;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenbelix.buyume.R;
import com.zenbelix.buyume.android_native.skin_analysis.face_detaction.SkinCameraActivity;
import com.zenbelix.buyume.start.ShadowFaceDetector;
import com.zenbelix.buyume.start.ShadowPhoneCamera;
import com.zenbelix.buyume.start.ShadowYuvImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import backend.BackendServer;
import camera.CameraFacingHelper;
import camera.CameraSource;
import facedetector.Face;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPhoneCamera.class, ShadowYuvImage.class, ShadowFaceDetector.class})
public class SkinCameraActivityTest {
    // JUnit creates a new instance for each test, so each test gets a fresh controller. Some tests
    // call setup only after granting the camera permission.
    private final ActivityController<SkinCameraActivity> controller = Robolectric.buildActivity(SkinCameraActivity.class);

    private SkinCameraActivity grantedAndShowing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Permission comes before setup so the camera can start. The surfaces are shown on the
        // created activity.
        ShadowPhoneCamera.showSurfaces(controller.setup().get());
        return controller.get();
    }

    private static String text(SkinCameraActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void ratesTheFaceThenCountsDownAndUploadsTheFrame() throws Exception {
        BackendServer backend = SkinTestSupport.startBackend();
        try {
            SkinCameraActivity activity = grantedAndShowing();
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());
            // No analysis thread is joined here. The ratings are asserted straight after feedFrame
            // returns.
            ShadowPhoneCamera.feedFrame(scene(GREY));
            for (int id : new int[] {R.id.tv_face_position, R.id.tv_straight, R.id.tv_lighting}) {
                assertEquals("Good", text(activity, id));
            }
            // This bitmap, held before the capture click, must be the one handed to the results
            // screen. A white frame fed afterwards must not replace it.
            Bitmap frame = activity.getCapturedBitmap();
            activity.findViewById(R.id.ivTakePhoto).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_image).getVisibility());
            ShadowPhoneCamera.feedFrame(scene(Color.WHITE));
            assertSame(frame, activity.getCapturedBitmap());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

            assertEquals(PerformanceActivity.class.getName(), SkinTestSupport.nextStartedActivity().getComponent().getClassName());
            assertSame(frame, PerformanceActivity.bitmap);
            assertTrue(PerformanceActivity.analysisResult.getDarkCircle().startsWith(backend.url() + "uploads/"));
            // The captured frame is also written once under Pictures/Beauty in public external
            // storage.
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Beauty");
            assertEquals(1, folder.listFiles().length);

            // Sets the flag as a retake from the results screen would. A pause and resume must
            // then clear it and reset the ratings and the capture layout.
            PerformanceActivity.retakeRequested = true;
            controller.pause().resume();
            assertFalse(PerformanceActivity.retakeRequested);
            assertEquals("Not Good", text(activity, R.id.tv_lighting));
            assertEquals(View.GONE, activity.findViewById(R.id.ll_image).getVisibility());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void ratesPositionStraightnessAndLightingInBands() {
        SkinCameraActivity activity = controller.setup().get();
        // The boxes are 230, 180, 140 and 99 pixels square and pin the position bands in that
        // order. The angles put the edge between Okay and Not Good for straightness between 3.5
        // and 3.6.
        Rect[] boxes = {new Rect(10, 100, 240, 330), new Rect(30, 150, 210, 330), new Rect(40, 150, 180, 290), new Rect(0, 0, 99, 99)};
        String[] positions = {"Good", "Okay", "Come to Close", "Not Good"};
        float[] angles = {2.5f, 3.5f, 3.6f, 9f};
        String[] straight = {"Good", "Okay", "Not Good", "Not Good"};
        // Lighting is judged by the frame's mean: two pixels, one above and one below the grey.
        int[] grey = {140, 139, 60, 59};
        // The means 140, 139, 60 and 59 put the lower edge of Good between 139 and 140 and the
        // lower edge of Okay between 59 and 60.
        String[] lighting = {"Good", "Okay", "Okay", "Not Good"};
        for (int i = 0; i < 4; i++) {
            float angle = angles[i];
            int[] pixels = {Color.rgb(grey[i] + 1, grey[i] + 1, grey[i] + 1), Color.rgb(grey[i] - 1, grey[i] - 1, grey[i] - 1)};
            // Calls onFaceDetected directly with a 2 by 1 bitmap and a Face whose Z Euler angle is
            // overridden, so no camera or permission is needed. The last two arguments are null.
            activity.onFaceDetected(Bitmap.createBitmap(pixels, 2, 1, Bitmap.Config.ARGB_8888), new Face(boxes[i]) {
                @Override
                public float getHeadEulerAngleZ() {
                    return angle;
                }
            }, null, null);
            assertEquals(positions[i], text(activity, R.id.tv_face_position));
            assertEquals(straight[i], text(activity, R.id.tv_straight));
            assertEquals(lighting[i], text(activity, R.id.tv_lighting));
        }
    }

    @Test
    public void leavingDuringTheCountdownCancelsIt() {
        SkinCameraActivity activity = grantedAndShowing();
        ShadowPhoneCamera.feedFrame(scene(GREY));
        activity.findViewById(R.id.ivTakePhoto).performClick();
        // Full teardown runs while the countdown is pending. Five seconds later no progress dialog
        // may exist, so the timed step did not run after destroy.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(activity.getProgressDialog());
    }

    @Test
    public void aRetakeAskedBeforeAnyCountdownResetsTheRatings() {
        // Set before setup, so the reset must happen while the activity is being created, before
        // any frame arrives.
        PerformanceActivity.retakeRequested = true;
        SkinCameraActivity activity = controller.setup().get();
        assertFalse(PerformanceActivity.retakeRequested);
        assertEquals("Not Good", text(activity, R.id.tv_lighting));
    }

    @Test
    public void asksForTheCameraAndStartsOnceGranted() {
        SkinCameraActivity activity = controller.setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShadowPhoneCamera.showSurfaces(activity);
        assertNull(ReflectionHelpers.getField(activity, "cameraSource"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Paused first, as on a device where the permission dialog pauses the activity and the
        // result arrives before it resumes. 101 is the request code and 0 is PERMISSION_GRANTED.
        controller.pause();
        activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        controller.resume();
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraSource"), "camera"));
    }

    @Test
    public void switchFlipsTheFacingAndRecreates() {
        SkinCameraActivity activity = grantedAndShowing();
        // The switch is saved through CameraFacingHelper, where it now reads back as the back
        // camera.
        activity.findViewById(R.id.iv_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraSource.facing.back(), new CameraFacingHelper().getFacing(activity));
        assertTrue(activity.isDestroyed());
    }
}
