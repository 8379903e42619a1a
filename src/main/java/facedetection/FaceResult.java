/*
 * Holds one tracked face's values in plain fields: setFace and storeFace both overwrite all of
 * them, clear() resets them, and the getters read them back. The mid-eye point is one object owned
 * by this instance, so its coordinates are copied in and out rather than shared.
 */
package facedetection;

import android.graphics.PointF;

/**
 * One face as the legacy skin screen tracks it: its id, the point between the eyes, the distance
 * between the eyes, the detector's confidence and pose, and when it was seen. Cleared, all are 0.
 */
public class FaceResult {

    private int id;
    private final PointF midEye = new PointF();
    private float eyesDistance;
    private float confidence;
    private float pose;
    private long time;

    public void setFace(int id, PointF midEye, float eyesDistance, float confidence, float pose, long time) {
        this.id = id;
        // Copies the coordinates, so later changes to the caller's point do not move this face.
        this.midEye.set(midEye);
        this.eyesDistance = eyesDistance;
        this.confidence = confidence;
        this.pose = pose;
        this.time = time;
    }

    /** Keeps a face seen before, to know it again in the next frame. */
    public void storeFace(int id, PointF midEye, float eyesDistance, float confidence, float pose, long time) {
        setFace(id, midEye, eyesDistance, confidence, pose, time);
    }

    public void clear() {
        setFace(0, new PointF(), 0f, 0f, 0f, 0L);
    }

    public int getId() {
        return id;
    }

    public PointF getMidEye() {
        // Returns the owned point itself, so writing to it changes this face; getMidPoint copies
        // instead.
        return midEye;
    }

    public void getMidPoint(PointF point) {
        point.set(midEye);
    }

    public float getEyesDistance() {
        return eyesDistance;
    }

    public float getConfidence() {
        return confidence;
    }

    public float getPose() {
        return pose;
    }

    public long getTime() {
        return time;
    }
}
