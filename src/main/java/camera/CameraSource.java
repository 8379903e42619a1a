/*
 * Opens one camera through the legacy Camera API, picks a preview size near 320×240, turns the
 * preview to match the screen and streams frames to an optional FrameProcessor. The size, sensor
 * orientation and facing are captured once per start in a FaceInfo that goes with every frame, so
 * the processor can map its results back. start and stop pair up. stop clears the callback before
 * releasing, so no frame arrives for a released camera, and the source can be started again.
 */
package camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.zenbelix.buyume.android_native.skin_analysis.face_detaction.UIComponents.GraphicsOverlay;

import java.io.IOException;

import facedetection.CameraUtils;
import processor.FrameProcessor;

/**
 * The phone camera of one facing (android.hardware.Camera): shows its preview on a surface and
 * hands each preview frame, with the overlay, to the frame processor.
 */
public class CameraSource {

    /** The facing values, as Camera.CameraInfo gives them. */
    public static class facing {
        public static int front() {
            return Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        public static int back() {
            return Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    // A small preview keeps the detection quick; the screen rates faces on frames of this size.
    private static final int PREVIEW_WIDTH = 320;
    private static final int PREVIEW_HEIGHT = 240;

    private final Activity activity;
    private final GraphicsOverlay graphicsOverlay;
    private final int cameraFacing;
    private FrameProcessor frameProcessor;
    private Camera camera;

    public CameraSource(Activity activity, GraphicsOverlay graphicsOverlay, int cameraFacing) {
        this.activity = activity;
        this.graphicsOverlay = graphicsOverlay;
        this.cameraFacing = cameraFacing;
    }

    public void setFrameProcessor(FrameProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
    }

    /** Opens the camera of the chosen facing (the first camera if none has it) and starts its preview. */
    public void start(SurfaceHolder holder) throws IOException {
        // The loop runs downward and overwrites on each match, so the lowest-numbered camera with
        // the facing wins; when none matches, id 0 stays.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                cameraId = i;
            }
        }
        // Read again for the chosen id, because info still holds whichever camera the loop checked
        // last.
        Camera.getCameraInfo(cameraId, info);
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        // Needs at least one supported size; the first one is the starting best, and on a tie the
        // earlier size is kept.
        Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
        for (Camera.Size supported : parameters.getSupportedPreviewSizes()) {
            // Example: 352×288 scores 32+48=80 and 640×480 scores 320+240=560, so 352×288 is
            // chosen.
            if (distance(supported) < distance(size)) {
                size = supported;
            }
        }
        parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);
        // Only the on-screen preview is turned; the frame bytes stay in sensor orientation, which
        // is why FaceInfo carries it.
        camera.setDisplayOrientation(CameraUtils.getDisplayOrientation(CameraUtils.getDisplayRotation(activity), cameraId));
        FaceInfo frameInfo = new FaceInfo(size.width, size.height, info.orientation, info.facing);
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback((data, previewCamera) -> {
            // frameProcessor is read on each frame, so it may be set or replaced after start;
            // frames are dropped while it is null.
            if (frameProcessor != null) {
                frameProcessor.process(data, frameInfo, graphicsOverlay);
            }
        });
        camera.startPreview();
    }

    /**
     * The sum of the width and height gaps from the target, in pixels.
     */
    private static int distance(Camera.Size size) {
        return Math.abs(size.width - PREVIEW_WIDTH) + Math.abs(size.height - PREVIEW_HEIGHT);
    }

    /** Stops the preview and lets the camera go; start opens it again. */
    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Does only what stop does; start can still reopen the camera afterwards.
     */
    public void release() {
        stop();
    }
}
