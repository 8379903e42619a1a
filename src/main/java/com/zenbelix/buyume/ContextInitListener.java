/*
 * Defers a single "eventName" emission to JavaScript until the React context exists. It is
 * registered when no context is available, emits its stored params once the context is
 * initialized, and then detaches from the instance manager.
 */
package com.zenbelix.buyume;

import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

class ContextInitListener implements ReactInstanceEventListener {

    final MainActivity mainActivity;
    final WritableMap params;
    final ReactInstanceManager reactN;

    ContextInitListener(MainActivity mActivity, WritableMap params, ReactInstanceManager reactN) {
        this.mainActivity = mActivity;
        this.params = params;
        this.reactN = reactN;
    }

    @Override public void onReactContextInitialized(ReactContext context) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("eventName", params);
        // Removing the listener after the first emit stops later context re-creations from sending
        // the same params again.
        reactN.removeReactInstanceEventListener(this);
    }
}
