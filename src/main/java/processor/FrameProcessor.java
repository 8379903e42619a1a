/*
 * process() runs the whole pipeline on the caller's thread. NV21 bytes are compressed to JPEG and
 * decoded to a bitmap, turned upright from the camera and display orientations, and passed to the
 * detector. The first face then goes to the overlay and the listeners. Both listeners are optional
 * and set through setters, and the overlay may be null.
 */
package processor;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.zenbelix.buyume.android_native.skin_analysis.face_detaction.UIComponents.GraphicsOverlay;

import java.io.ByteArrayOutputStream;
import java.util.List;

import camera.FaceInfo;
import detection.DetectionError;
import facedetection.ImageUtils;
import facedetector.Face;
import facedetector.FaceDetector;
import listener.CameraListener;
import listener.FaceDetectionListener;

/**
 * Turns each camera preview frame (NV21) into an upright bitmap, finds the face in it with the
 * on-device face detector, draws it on the overlay and reports it to the listeners.
 */
public class FrameProcessor {

    private final Resources resources;
    private final FaceDetector faceDetector = new FaceDetector();
    private FaceDetectionListener faceDetectionListener;
    private CameraListener cameraListener;

    public FrameProcessor(Resources resources) {
        this.resources = resources;
    }

    public void setFaceDetectionListener(FaceDetectionListener faceDetectionListener) {
        this.faceDetectionListener = faceDetectionListener;
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public void process(byte[] data, FaceInfo frameInfo, GraphicsOverlay graphicsOverlay) {
        YuvImage image = new YuvImage(data, ImageFormat.NV21, frameInfo.getFrameWidth(), frameInfo.getFrameHeight(), null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A full-frame JPEG at quality 100 is the route from NV21 to a Bitmap, since BitmapFactory
        // decodes only encoded images, not raw NV21.
        image.compressToJpeg(new Rect(0, 0, frameInfo.getFrameWidth(), frameInfo.getFrameHeight()), 100, jpeg);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        if (frame == null) {
            report(DetectionError.FRAME_NOT_DECODED);
            return;
        }
        // The sensor's orientation turns the frame upright in portrait; in landscape a quarter less.
        int displayDegrees = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 90 : 0;
        // The front camera adds the display quarter and the back camera subtracts it, with +360 so
        // the result stays positive. A back camera at 90 in landscape gives 90-90+360=360, which
        // %360 makes 0; a front camera at 270 in portrait stays 270.
        int rotation = frameInfo.isFront() ? frameInfo.getOrientation() + displayDegrees
                : frameInfo.getOrientation() - displayDegrees + 360;
        Bitmap bitmap = ImageUtils.rotate(frame, rotation % 360);
        List<Face> faces = faceDetector.process(bitmap);
        Face face = faces.isEmpty() ? null : faces.get(0);
        if (graphicsOverlay != null) {
            // The overlay is updated even when there is no face, and gets null, before the error
            // is reported.
            graphicsOverlay.setFace(face, bitmap.getWidth(), bitmap.getHeight(), frameInfo.isFront());
        }
        if (face == null) {
            report(DetectionError.NO_FACE);
            return;
        }
        // The face listener runs before onSuccess, so the camera listener hears of success only
        // after the face has been handed on.
        if (faceDetectionListener != null) {
            faceDetectionListener.onFaceDetected(bitmap, face, frameInfo, graphicsOverlay);
        }
        if (cameraListener != null) {
            cameraListener.onSuccess();
        }
    }

    private void report(DetectionError error) {
        if (cameraListener != null) {
            cameraListener.onError(error);
        }
    }
}
