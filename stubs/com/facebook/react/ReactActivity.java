// Stand-in for React Native (not served here): the host of the JavaScript app, host part only.
package com.facebook.react;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The activity that shows the JavaScript app; starting it creates the React context. */
public abstract class ReactActivity extends AppCompatActivity {

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No view is shown; only the React context is started.
        if (getApplication() instanceof ReactApplication) {
            ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager()
                    .createReactContextInBackground();
        }
    }
}
