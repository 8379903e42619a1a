// Stand-in for React Native (not served here): the host of the JavaScript app, host part only.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** A WritableMap kept in Java, in insertion order. */
public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> backingMap = new LinkedHashMap<>();

    @Override
    public boolean hasKey(String name) {
        return backingMap.containsKey(name);
    }

    @Override
    public String getString(String name) {
        return (String) backingMap.get(name);
    }

    @Override
    public void putString(String key, String value) {
        backingMap.put(key, value);
    }

    @Override
    public String toString() {
        return backingMap.toString();
    }
}
