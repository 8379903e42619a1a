/*
 * Hosts a React screen and covers it with a progress dialog on creation, then finishes itself
 * after a fixed delay through a Handler bound to the main thread.
 */
package com.zenbelix.buyume.android_native.hair_analysis;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.react.ReactActivity;

public class RecomendationActivity extends ReactActivity {
    /**
     * Created when the activity is created on the main thread, so the delayed dismissAndFinish
     * also runs on that thread.
     */
    private final Handler handler = new Handler();
    private ProgressDialog progress;

    /**
     * Joins every key and value into one string, so a bundle with key "a" mapped to 1 gives
     * "Bundle{ a => 1; }Bundle". A null bundle yields null, not an empty string.
     */
    static public String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String string = "Bundle{";
        for (String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }Bundle";
        return string;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        progress = new ProgressDialog(this);
        progress.setMessage("Please wait...");
        progress.setCancelable(false);
        progress.show();

        // The dialog cannot be cancelled, so it blocks the screen for 4000 ms. Then it is
        // dismissed before the activity finishes; a destroy before then removes both.
        handler.postDelayed(
                () -> dismissAndFinish(progress),
                4000);
    }
    private void dismissAndFinish(ProgressDialog progress) {
        progress.dismiss();
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        progress.dismiss();
        super.onDestroy();
    }
}
