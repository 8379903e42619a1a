/*
 * A React Native module, exposed to JavaScript as "MyModule", that opens native activities and
 * sends broadcasts on request. Each navigate method builds an explicit intent, launches it only if
 * some activity resolves it, and adds FLAG_ACTIVITY_NEW_TASK because the context is not an
 * Activity. Two static flags can block the hair analysis and WhatsApp launches. Events travel back
 * to JavaScript through the device event emitter.
 */
package com.zenbelix.buyume.android_native.native_bridge;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenbelix.buyume.android_native.hair_analysis.ChooseAnalysisActivity;
import com.zenbelix.buyume.android_native.skin_analysis.face_detaction.SkinCameraActivity;
import com.zenbelix.buyume.android_native.whatsapp_prachar.WhatsAppPracharActivity;

public class MyBasicModule extends ReactContextBaseJavaModule {

    /**
     * Read only by the navigate methods, where a true value skips the launch; this class never
     * changes either flag.
     */
    public static boolean isAlreadyOpen = false;
    public static boolean isAlreadyOpenMarket = false;
    /**
     * Field initialisers run after the super(...) call, so this holds the context passed to the
     * constructor.
     */
    ReactApplicationContext context = getReactApplicationContext();

    public MyBasicModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }


    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }


    @Override
    public String getName() {
        return "MyModule";
    }

    /**
     * Called by JavaScript's event emitter whenever a listener is registered. It ignores eventName
     * and always emits "EventReminder" with a fixed eventProperty.
     */
    @ReactMethod()
    public void addListener(String eventName) {
        WritableMap params = Arguments.createMap();
        params.putString("eventProperty", "someValue");
sendEvent(context, "EventReminder", params);

    }

    /**
     * Has no body, so removing listeners on the JavaScript side needs no native cleanup here.
     */
    @ReactMethod()
    public void removeListeners(Integer count) {

    }

    @ReactMethod()
    public void navigateToFaceAnalysis() {
        Intent intent = new Intent(context, SkinCameraActivity.class);
        // When no activity resolves the intent, nothing is launched and JavaScript is not told.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @ReactMethod()
    public void navigateToHairAnalysis() {
        if (isAlreadyOpen) {
            return;
        }
        Intent intent = new Intent(context, ChooseAnalysisActivity.class);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @ReactMethod()
    public void navigateWhatsAppMarketing(String values) {
        if (isAlreadyOpenMarket) {
            return;
        }
        Intent intent = new Intent(context, WhatsAppPracharActivity.class);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // The string from JavaScript is passed unchanged as the "data" extra.
            intent.putExtra("data", values);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @ReactMethod()
    public void startOrStopAction(String action) {
        Log.e("afsdfasf","Action : "+action);
        // An implicit broadcast with action "Otp" that carries the JavaScript string as "data", so
        // it reaches any receiver registered for that action.
        Intent intent = new Intent("Otp");
        intent.putExtra("data", action);
        context.sendBroadcast(intent);
        Log.e("afsdfasf","BroadcastSend : "+action);
    }

}
