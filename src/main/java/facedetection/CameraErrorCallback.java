/*
 * Logs the legacy camera's numeric error code; it neither releases nor reopens the camera.
 */
package facedetection;

import android.hardware.Camera;
import android.util.Log;

/** Logs the errors the camera reports. */
public class CameraErrorCallback implements Camera.ErrorCallback {

    @Override
    public void onError(int error, Camera camera) {
        Log.e("CameraErrorCallback", "Camera error " + error);
    }
}
