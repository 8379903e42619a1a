// Stand-in for React Native (not served here): the host of the JavaScript app, host part only.
package com.facebook.react.bridge;

/** Makes bridge values. */
public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        // React Native gives a WritableNativeMap instead.
        return new JavaOnlyMap();
    }
}
