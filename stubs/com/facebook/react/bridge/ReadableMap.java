// Stand-in for React Native (not served here): the host of the JavaScript app, host part only.
package com.facebook.react.bridge;

/** A map passed across the bridge. */
public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);
}
