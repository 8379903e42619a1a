// Plain stand-in for Branch's React Native module (deep links, not served here): sessions and new
// intents are logged only; no link is resolved.
package io.branch.rnbranch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class RNBranchModule {
    private RNBranchModule() {
    }

    public static void getAutoInstance(Context context) {
        Log.i("Branch", "auto instance");
    }

    public static void initSession(Uri uri, Activity activity) {
        Log.i("Branch", "session for " + uri);
    }

    public static void onNewIntent(Intent intent) {
        Log.i("Branch", "new intent " + intent.getData());
    }
}
