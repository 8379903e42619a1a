/*
 * Replaces the native face detector's search with facedetector.FaceDetector.findFaceBox and turns
 * the box it returns into at most one android.media.FaceDetector.Face. The Face's private fields
 * are filled in by reflection, because the class offers no public way to set them.
 */
package com.zenbelix.buyume.start;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for android.media.FaceDetector's native detector, which finds nothing under Robolectric:
 * the face it finds is the face-detection stand-in's box (facedetector.FaceDetector), reported as
 * the point between the eyes and the eye distance in the proportions the legacy screen draws.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    @RealObject
    private FaceDetector detector;

    /**
     * Does nothing, so building a detector of any size never reaches native setup.
     */
    @Implementation
    protected void __constructor__(int width, int height, int maxFaces) {
    }

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        // When no box is found, the faces array is left untouched and zero faces are reported.
        Rect box = facedetector.FaceDetector.findFaceBox(bitmap);
        if (box == null) {
            return 0;
        }
        // Face is an inner class of FaceDetector, so its constructor needs the owning detector as
        // its argument.
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                ClassParameter.from(FaceDetector.class, detector));
        // For example, a box 240 pixels wide at top 100 gives an eye distance of 100, with the
        // midpoint 55 pixels below the top, at y 155, and centred horizontally.
        float eyesDistance = box.width() / 2.4f;
        ReflectionHelpers.setField(face, "mConfidence", 0.9f);
        ReflectionHelpers.setField(face, "mMidPointX", box.exactCenterX());
        ReflectionHelpers.setField(face, "mMidPointY", box.top + 0.55f * eyesDistance);
        ReflectionHelpers.setField(face, "mEyesDist", eyesDistance);
        // Only slot 0 is written, so the caller's array needs at least one element.
        faces[0] = face;
        return 1;
    }
}
