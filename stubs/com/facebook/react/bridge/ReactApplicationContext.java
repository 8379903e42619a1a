// Stand-in for React Native (not served here): the host of the JavaScript app, host part only.
package com.facebook.react.bridge;

import android.content.Context;

/** The React context over the application context. */
public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
