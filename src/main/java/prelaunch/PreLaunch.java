/*
 * Static-only helper that cannot be instantiated and sets the app theme on the activity it is
 * given.
 */
package prelaunch;

import android.app.Activity;

import com.zenbelix.buyume.R;

/**
 * Prepares the launcher activity before its window is created: it takes the app theme.
 */
public final class PreLaunch {
    private PreLaunch() {
    }

    public static void prepare(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
