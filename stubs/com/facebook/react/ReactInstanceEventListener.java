// Stand-in for React Native (not served here): the host of the JavaScript app, host part only.
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

/** Told when the React context has been created. */
public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
}
