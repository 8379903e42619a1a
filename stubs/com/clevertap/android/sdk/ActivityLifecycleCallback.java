// Plain stand-in for CleverTap (analytics, not served here): registers nothing but a log line;
// no analytics are recorded or sent.
package com.clevertap.android.sdk;

import android.app.Application;
import android.util.Log;

public final class ActivityLifecycleCallback {
    private ActivityLifecycleCallback() {
    }

    public static void register(Application application) {
        Log.i("CleverTap", "lifecycle callback registered");
    }
}
