// Stand-in for React Native (not served here): the host of the JavaScript app, host part only.
package com.facebook.react.bridge;

/** A map built on the native side to send to JavaScript. */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);
}
