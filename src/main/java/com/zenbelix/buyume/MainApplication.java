/*
 * Application that owns the process-wide ReactNativeHost used by MainActivity and
 * ContextInitListener to reach the React context. onCreate starts CleverTap lifecycle tracking,
 * Bugsnag, SoLoader, Branch, diagnosis prefs and AppSetup, and forces the light theme. The
 * two-argument registerReceiver is overridden so receivers registered through this context get the
 * export flag Android 14 requires.
 */
package com.zenbelix.buyume;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import appsetup.AppSetup;

import com.bugsnag.android.Bugsnag;
import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.zenbelix.buyume.android_native.native_bridge.NativeBridgePackage;

import io.branch.rnbranch.RNBranchModule;
import io.invertase.firebase.config.i_2;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Created once per Application and returned by getReactNativeHost, so every caller shares the
     * same ReactInstanceManager.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new PackageList(this).getPackages();
            packages.add(new AppPackage());
            new i_2();
            new com.wenkesj.voice.a_2();

            packages.add(new NativeBridgePackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the JavaScript bundle is loaded from the app's assets
            // instead of a development server.
            return false;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        ActivityLifecycleCallback.register(this);
        super.onCreate();
        Bugsnag.start(this);
        // SoLoader must be initialized before any React Native native library loads; false
        // disables exopackage loading.
        SoLoader.init(this, false /* native exopackage */);
        RNBranchModule.getAutoInstance(this);
        app.diagnosis.DiagnosisPrefs.initPrefs(this);
        initReactDevTools(this, getReactNativeHost().getReactInstanceManager());
        // Forces the light theme for all AppCompat activities, whatever the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        AppSetup.initialize(this);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 14 with target SDK 34 or higher, registering for non-system broadcasts
        // without an export flag throws SecurityException. Two-argument calls through this context
        // are therefore registered as exported, while older setups keep the default behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Set the exported flag to RECEIVER_EXPORTED for Android 14+
            return super.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }

        // For older versions, use the default registerReceiver method
        return super.registerReceiver(receiver, filter);
    }

    private static void initReactDevTools(Context context, ReactInstanceManager reactInstance) {
    }
}
