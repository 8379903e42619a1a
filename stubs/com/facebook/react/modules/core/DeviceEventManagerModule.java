// Stand-in for React Native (not served here): the host of the JavaScript app, host part only.
package com.facebook.react.modules.core;

/** Holds the JavaScript module that receives device events. */
public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /** Emits an event to the JavaScript listeners of that name. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
