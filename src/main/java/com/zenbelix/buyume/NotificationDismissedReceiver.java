/*
 * Handles the timer notification's Dismiss broadcast. When the action carries the same id as the
 * int extra, it records a cancel flag for that id in DiagnosisPrefs; the countdown runnable reads
 * the flag on its next tick and cancels the notification.
 */
package com.zenbelix.buyume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.diagnosis.DiagnosisPrefs;

public class NotificationDismissedReceiver extends BroadcastReceiver {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "Notification cancelled");
        if (intent.getAction() != null && intent.hasExtra("id")){
            Log.e(TAG, "Notification cancelled");
            // The default of 0 is never used, since hasExtra was checked above.
            int id = intent.getIntExtra("id", 0);
            // The user dismissed the notification
            if (intent.getAction().equals("ACTION_DISMISS_NOTIFICATION"+id)){
                Log.e(TAG, "Notification cancelled" + "\n" + id);
                DiagnosisPrefs.setNotificationCancelled(context.getApplicationContext(), true, id);
            }
        }

    }
}
