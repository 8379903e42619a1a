// Stand-in for React Native (not served here): the host of the JavaScript app, host part only.
package com.facebook.react.bridge;

/** A native module, reachable from JavaScript by its name. */
public interface NativeModule {
    String getName();
}
