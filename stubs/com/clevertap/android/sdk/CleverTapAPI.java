// Plain stand-in for CleverTap (analytics, not served here): the push-click event is logged only.
package com.clevertap.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class CleverTapAPI {
    private static CleverTapAPI defaultInstance;

    private CleverTapAPI() {
    }

    public static synchronized CleverTapAPI getDefaultInstance(Context context) {
        if (defaultInstance == null) {
            defaultInstance = new CleverTapAPI();
        }
        return defaultInstance;
    }

    public void pushNotificationClickedEvent(Bundle extras) {
        Log.i("CleverTap", "notification clicked: " + extras.getString("wzrk_cid"));
    }
}
