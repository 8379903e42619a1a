/*
 * Callback for a found face; it gets the rotated bitmap the face coordinates refer to, the frame's
 * camera info and the overlay, which may be null.
 */
package listener;

import android.graphics.Bitmap;

import com.zenbelix.buyume.android_native.skin_analysis.face_detaction.UIComponents.GraphicsOverlay;

import camera.FaceInfo;
import facedetector.Face;

/** Hears each face found in a camera frame, with the upright frame it was found in. */
public interface FaceDetectionListener {

    void onFaceDetected(Bitmap bitmap, Face face, FaceInfo faceInfo, GraphicsOverlay graphicOverlay);
}
