// Plain stand-in for Bugsnag (crash reporting, not served here): start logs that reporting is
// on; nothing is sent anywhere.
package com.bugsnag.android;

import android.content.Context;
import android.util.Log;

public final class Bugsnag {
    private Bugsnag() {
    }

    public static void start(Context context) {
        Log.i("Bugsnag", "crash reporting started for " + context.getPackageName());
    }
}
