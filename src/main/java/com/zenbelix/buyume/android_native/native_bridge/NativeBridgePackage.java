/*
 * Registers MyBasicModule as this package's only native module, made with the React context the
 * host passes in. The module is visible to JavaScript only once the host lists this package.
 */
package com.zenbelix.buyume.android_native.native_bridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands MyBasicModule ("MyModule") to the React Native host.
 */
public class NativeBridgePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new MyBasicModule(reactContext));
        return modules;
    }
}
