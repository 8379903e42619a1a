// Stand-in for React Native (not served here): the host of the JavaScript app, host part only.
package com.facebook.react;

/** An Application that owns the React Native host. */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
