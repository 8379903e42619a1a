// Stand-in for React Native Firebase's app module (not served here): it holds the application
// context, which its init provider hands it when the app starts.
package io.invertase.firebase.app;

import android.content.Context;

public class ReactNativeFirebaseApp {
    private static Context applicationContext;

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
