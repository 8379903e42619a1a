// Stand-in for CleverTap's FCM push handler (analytics service, not served here).
package com.clevertap.android.sdk.pushnotification.fcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

/** Takes a CleverTap push (data with wzrk_cid) and only logs and prints it: no campaign is rendered here. */
public class CTFcmMessageHandler {

    public boolean createNotification(Context context, RemoteMessage message) {
        Log.i("CleverTap", "push received: " + message.getData());
        System.out.println("CleverTap push received: " + message.getData());
        // True for any message; CleverTap's returns false for others' pushes.
        return true;
    }
}
