/*
 * Registers UtilityManager as this package's only native module, made anew with the React context
 * each time the host asks. The module is visible to JavaScript only once the host lists this
 * package.
 */
package com.zenbelix.buyume;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands UtilityManager to the React Native host.
 */
public class AppPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new UtilityManager(reactContext));
        return modules;
    }
}
