/*
 * Offers one static entry point that logs the application's package name at info level; the
 * private constructor stops instances being made.
 */
package appsetup;

import android.app.Application;
import android.util.Log;

/**
 * The last step of the application's start, once the libraries and preferences are set up.
 */
public final class AppSetup {
    private AppSetup() {
    }

    public static void initialize(Application application) {
        Log.i("AppSetup", "initialized " + application.getPackageName());
    }
}
