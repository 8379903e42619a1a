// Stand-in for React Native (not served here): the host of the JavaScript app, host part only.
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Builds the one ReactInstanceManager of the application from its packages. */
public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            // Only getPackages is read; no bundle loads, so getJSMainModuleName and
            // getUseDeveloperSupport stay unread here.
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();
}
