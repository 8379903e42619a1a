/*
 * Stores the chosen facing as an int in the private preferences file "camera" under the key
 * "facing". getFacing falls back to the front value while nothing is stored.
 */
package camera;

import android.content.Context;

/** Keeps the camera facing (front or back) that the user chose; front until a choice is made. */
public class CameraFacingHelper {

    private static final String PREFERENCES = "camera";
    private static final String FACING = "facing";

    public int getFacing(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(FACING, CameraSource.facing.front());
    }

    public void setFacing(Context context, int facing) {
        // apply writes to disk in the background, but a getFacing right after it already sees the
        // new value.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(FACING, facing).apply();
    }
}
