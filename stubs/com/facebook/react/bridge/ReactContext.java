// Stand-in for React Native (not served here): the host of the JavaScript app, host part only.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The React context: holds the native modules by name, calls a @ReactMethod as the JavaScript
 * side calls it, and records and prints every event emitted to JavaScript.
 */
public class ReactContext extends ContextWrapper {

    /** One event emitted to JavaScript. */
    public static final class JSEvent {
        public final String name;
        public final Object params;

        JSEvent(String name, Object params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static final List<JSEvent> EMITTED = Collections.synchronizedList(new ArrayList<>());
    private List<NativeModule> nativeModules = new ArrayList<>();

    public ReactContext(Context base) {
        super(base);
    }

    /** The events emitted to JavaScript so far, oldest first. */
    public static List<JSEvent> getEmittedEvents() {
        return EMITTED;
    }

    public void setNativeModules(List<NativeModule> modules) {
        nativeModules = modules;
    }

    public NativeModule getNativeModule(String moduleName) {
        for (NativeModule module : nativeModules) {
            if (module.getName().equals(moduleName)) {
                return module;
            }
        }
        return null;
    }

    /** Calls the module's @ReactMethod by name with the JavaScript side's arguments. */
    public Object callNativeMethod(String moduleName, String methodName, Object... args)
            throws ReflectiveOperationException {
        NativeModule module = getNativeModule(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        // No React Native counterpart: invokes the first public @ReactMethod with that name and
        // argument count.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.length) {
                return method.invoke(module, args);
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        // React Native serves any JavaScript module; here all but the device event emitter throw.
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
            // Kept in a static list shared by all contexts, never cleared; nothing reaches
            // JavaScript.
            EMITTED.add(new JSEvent(eventName, data));
            System.out.println("JS event: " + eventName + " " + data);
        };
        return (T) emitter;
    }
}
