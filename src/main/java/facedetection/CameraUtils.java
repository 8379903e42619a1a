/*
 * Static helpers for the legacy Camera: the screen rotation in degrees, the display orientation to
 * pass to setDisplayOrientation, and a preview size chosen by shape. CameraSource combines the
 * first two when it starts the preview.
 */
package facedetection;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

/** Sizes and orientations of the phone camera's preview. */
public class CameraUtils {

    /** The screen's rotation from its natural orientation, in degrees. */
    public static int getDisplayRotation(Activity activity) {
        // Any rotation not listed, including ROTATION_0, gives 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** The clockwise turn that shows this camera's preview upright on a screen so rotated. */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so its turn is counted the other way.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example: a back sensor at 90 on a screen turned 90 gives 0; adding 360 keeps the result
        // non-negative.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The preview size whose shape is nearest the surface's (width / height, either way round),
     * the largest of those.
     */
    public static Camera.Size getOptimalPreviewSize(Activity activity, List<Camera.Size> sizes, double targetRatio) {
        // Both ratios are made at least 1, so portrait and landscape compare alike; for example,
        // 0.5625 becomes about 1.778.
        double target = targetRatio < 1 ? 1 / targetRatio : targetRatio;
        Camera.Size optimal = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double diff = Math.abs((double) Math.max(size.width, size.height) / Math.min(size.width, size.height) - target);
            // Gaps within 0.01 of the best count as ties, and the wider size wins. The first size
            // always passes, because bestDiff starts at MAX_VALUE, so optimal is set before the
            // tie branch reads it. Example: with a target of 1.778, 1280×720 followed by 1920×1080
            // picks 1920×1080, and 640×480 (gap 0.444) loses.
            if (diff < bestDiff - 0.01 || (Math.abs(diff - bestDiff) <= 0.01 && size.width > optimal.width)) {
                optimal = size;
                // Keeping the smallest gap stops a run of near-ties from drifting away from the
                // target.
                bestDiff = Math.min(diff, bestDiff);
            }
        }
        // Null when sizes is empty.
        return optimal;
    }
}
