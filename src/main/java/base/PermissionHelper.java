/*
 * Checks and requests the camera and storage permissions together. isGranted is true only when
 * every listed permission is granted. requestPermission asks for all of them under REQUEST_CODE.
 */
package base;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The permissions the camera screen asks for: the camera, and storage for the saved photo. Newer
 * Android versions never grant the storage one, so callers also check the camera alone.
 */
public class PermissionHelper {

    /**
     * The activity's permission-result handler compares against this code to recognise the answer
     * to this request.
     */
    public static final int REQUEST_CODE = 101;
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean isGranted(Activity activity) {
        // Stops at the first permission that is not granted.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
    }
}
