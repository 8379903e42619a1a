// Plain stand-in (the on-device ML face-detection model is not here): a face that FaceDetector found,
// under readable names for what the skin camera screen reads of it.
package facedetector;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;

public class Face {

    private final Rect boundingBox;

    public Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** The outline of the face (any contour type): here the corners of its box. */
    public Contour getContour(int type) {
        Rect box = boundingBox;
        return new Contour(Arrays.asList(new PointF(box.left, box.top), new PointF(box.right, box.top),
                new PointF(box.right, box.bottom), new PointF(box.left, box.bottom)));
    }

    /** The head turned left or right, in degrees: the stand-in sees every face frontal. */
    public float getHeadEulerAngleY() {
        return 0f;
    }

    /** The head tilted sideways, in degrees. */
    public float getHeadEulerAngleZ() {
        // Fixed at 0 here, so no tilt is ever reported.
        return 0f;
    }

    /**
     * Fixed at 1 whatever the image, so every eye reads as open.
     */
    public float getRightEyeOpenProbability() {
        return 1f;
    }

    public float getLeftEyeOpenProbability() {
        return 1f;
    }

    public static class Contour {
        private final List<PointF> points;

        Contour(List<PointF> points) {
            this.points = points;
        }

        public List<PointF> getPoints() {
            return points;
        }
    }
}
