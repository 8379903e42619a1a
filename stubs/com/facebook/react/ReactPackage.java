// Stand-in for React Native (not served here): the host of the JavaScript app, host part only.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** A set of native modules that the host hands to JavaScript. */
public interface ReactPackage {
    /**
     * Lacks React Native's createViewManagers.
     */
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
