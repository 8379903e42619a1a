/*
 * Carries one frame's width, height and sensor orientation, plus the camera facing. CameraSource
 * builds it when it starts and passes it with every preview frame. The facing is kept as the raw
 * Camera value and is exposed only through isFront.
 */
package camera;

/** The camera frame a face was found in: its size as the camera gives it, the sensor orientation and the facing. */
public class FaceInfo {

    private final int frameWidth;
    private final int frameHeight;
    private final int orientation;
    private final int facing;

    public FaceInfo(int frameWidth, int frameHeight, int orientation, int facing) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.orientation = orientation;
        this.facing = facing;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Compared with CameraSource.facing.front, so any facing other than front reads as false.
     */
    public boolean isFront() {
        return facing == CameraSource.facing.front();
    }
}
