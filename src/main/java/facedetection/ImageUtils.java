/*
 * Static helpers for camera frames: rotate returns a turned copy made through a matrix, and
 * cropFace cuts a square around a face's eyes out of such a frame.
 */
package facedetection;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

/** Turns and crops camera frames. */
public class ImageUtils {

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        // Whole turns, including 0 and -360, return the same bitmap object instead of a copy.
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The face's box (as the screen draws it around the point between the eyes) cut out of a frame
     * already turned by rotation, so the face's coordinates are the frame's; null if it lies outside.
     */
    public static Bitmap cropFace(FaceResult face, Bitmap bitmap, int rotation) {
        PointF mid = face.getMidEye();
        float eyesDistance = face.getEyesDistance();
        // The box is 2.4 eye distances wide and tall and starts 0.55 above the eyes: mid (100,100)
        // with distance 50 gives left 40, top 72, right 160, bottom 192.
        Rect box = new Rect((int) (mid.x - 1.2f * eyesDistance), (int) (mid.y - 0.55f * eyesDistance),
                (int) (mid.x + 1.2f * eyesDistance), (int) (mid.y + 1.85f * eyesDistance));
        // intersect clips the box to the frame and returns false when the two do not overlap.
        if (!box.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || box.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, box.left, box.top, box.width(), box.height());
    }
}
