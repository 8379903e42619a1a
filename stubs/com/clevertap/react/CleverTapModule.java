// Plain stand-in for CleverTap's React Native module (not served here): keeps the launch URI.
package com.clevertap.react;

import android.net.Uri;

public final class CleverTapModule {
    private static Uri initialUri;

    private CleverTapModule() {
    }

    public static void setInitialUri(Uri uri) {
        initialUri = uri;
    }
}
