/*
 * Called once per processed frame, with either success or the reason it failed.
 */
package listener;

import detection.DetectionError;

/** Hears how each camera frame went: a face was found in it, or why not. */
public interface CameraListener {

    void onSuccess();

    void onError(DetectionError error);
}
