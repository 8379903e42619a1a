/*
 * Hosts the React Native root component and bridges native events to JavaScript. An in-app "Otp"
 * broadcast drives commands: schedule a unique-id event, start or stop SMS User Consent listening
 * by registering smsReceiver, or start HairScalpUploadService with a bearer token. When the SMS
 * Retriever delivers a consent intent, otpConsentLauncher shows it and, on approval, extracts the
 * code and emits "otpEvent". Launch and new intents are turned into an "eventName" map by
 * handleIntentExtras, sent after 500 ms and deferred through ContextInitListener if React is not
 * ready. onCreate also registers otpReceiver, asks for notification permission and exits when the
 * files path contains unexpected dots.
 */
package com.zenbelix.buyume;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.react.CleverTapModule;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenbelix.buyume.android_native.api_service.HairScalpUploadService;
import com.zenbelix.buyume.android_native.hair_analysis.RecomendationActivity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import io.branch.rnbranch.RNBranchModule;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import prelaunch.PreLaunch;

public class MainActivity extends ReactActivity {

    /**
     * Registered only after a "start" command. On SMS_RETRIEVED_ACTION it reads the status and, on
     * success, launches the consent intent so the user can approve sharing one message. Missing
     * extras or a null status throw inside the outer try and are only printed.
     */
    BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                try {
                    Bundle extras = intent.getExtras();
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                    if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                        Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);

                        try {
                            otpConsentLauncher.launch(consentIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
                        // Time out occurred.
                        Log.e("dasfasd", "Timeout hua h");
                    } else {
                        Log.e("dasfasd", "Kuchh nhi chla");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * registerForActivityResult runs as a field initializer, so registration happens during
     * construction, before the activity reaches STARTED, which the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> otpConsentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        new androidx.activity.result.ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult o) {
                // Only RESULT_OK carries the message; if consent is denied, nothing is emitted.
                if (o.getResultCode() == Activity.RESULT_OK) {
                    String message = o.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    Log.e("dasfasd", "Message received");

                    String validOtp = "";
                    String otp = message.replaceAll("[^0-9]", "");
                    Log.e("dasfasd", "Otp extracted");
                    // Example: "Your code 1234 valid for 10 min" strips to "123410" (six digits),
                    // so the first four-digit run in the original text, "1234", is used. "Code
                    // 5678" strips to exactly four digits and is sent as is. For "12-34-5" the
                    // five stripped digits trigger the regex, but no four-digit run exists, so an
                    // empty otp is emitted.
                    if (otp.length() > 4) {
                        Pattern pattern = Pattern.compile("(\\d{4})");
                        Matcher matcher = pattern.matcher(message);
                        if (matcher.find()) validOtp = matcher.group(0);
                        Log.e("dasfasd", "Valid Otp extracted");
                        otp = validOtp;
                    }

                    WritableMap params = Arguments.createMap();
                    params.putString("otp", otp);
                    ReactInstanceManager reactN = ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
                    ReactContext reaC = reactN.getCurrentReactContext();
                    // If the React context does not exist yet, the OTP is dropped rather than
                    // deferred the way sendEventToJs defers its events.
                    if (reaC != null) {
                        reaC.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("otpEvent", params);
                    }
                }
            }
        });

    /**
     * Registered in onCreate as not exported, so it handles "Otp" actions sent from inside the
     * app, and the "data" extra selects the command. A missing "data" extra throws inside the try
     * and is only printed.
     */
    BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("Otp")) {
                String data = intent.getStringExtra("data");
                try {
                    if (data.equals("UniqueId")) {
                        requestUniqueIdEvent(MainActivity.this);
                    } else if (data.equals("start")) {
                        // A null sender accepts a consent prompt for a message from any number.
                        // smsReceiver is then registered to catch the retrieved broadcast from
                        // Play services.
                        SmsRetriever.getClient(MainActivity.this).startSmsUserConsent(null);
                        IntentFilter intentFilter =
                            new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);

                        // From API 33 a receiver for non-system broadcasts must declare an export
                        // flag, and RECEIVER_EXPORTED lets the Play services broadcast reach it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            registerReceiver(smsReceiver, intentFilter,
                                RECEIVER_EXPORTED);
                        } else {
                            registerReceiver(smsReceiver, intentFilter);
                        }
                        Log.e("fdsafds", "RegisterReciever");
                    } else if (data.equals("stop")) {
                        // unregisterReceiver throws IllegalArgumentException if "start" never ran,
                        // and the catch below absorbs that.
                        unregisterReceiver(smsReceiver);
                        Log.e("fdsafds", "UnregisterReciever");
                    } else if (data.startsWith("Bearer")) {
                        Intent serviceIntent = new Intent(MainActivity.this, HairScalpUploadService.class);
                        serviceIntent.putExtra("token", data);
                        MainActivity.this.startService(serviceIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected String getMainComponentName() {
        return "AwesomeProject";
    }

    /**
     * Id of the last notification handled by this activity instance; an empty value means none has
     * been seen yet.
     */
    String lastNotificationId = "";

    /**
     * Builds one params map from the current intent in a fixed order: id with duplicate check,
     * CleverTap click report, data, pageName, then the flattened additionalData keys. It posts the
     * map to JavaScript 500 ms later and does nothing when the intent has no extras.
     */
    private void handleIntentExtras() {
        Log.e("MyFirebaseMsgService",
            "Notification data before if he " + getIntent().hasExtra("wzrk_cid"));
        if (getIntent().getExtras() != null) {
            Log.e("MyFirebaseMsgService", "Notification data he " + getIntent());
            Bundle extras = getIntent().getExtras();
            Log.e("MyFirebaseMsgService", RecomendationActivity.bundleToString(extras));
            WritableMap params = Arguments.createMap();
            if (getIntent().hasExtra("id")) {
                String str = getIntent().getStringExtra("id");
                Log.e("MyFirebaseMsgService", "Id mili he :   " + str);

                // Filter duplicate notification
                if (!lastNotificationId.isEmpty() && str.equals(lastNotificationId)) {
                    if (!getIntent().hasExtra("data") ||
                        !getIntent().getStringExtra("data").equals("Timer"))
                        return;
                }
                lastNotificationId = str;
                params.putString("id", str);
            }
            if (getIntent().hasExtra("wzrk_cid")) {
                CleverTapAPI.getDefaultInstance(getApplicationContext()).pushNotificationClickedEvent(getIntent().getExtras());
            }
            if (getIntent().hasExtra("data")) {
                Log.e("MyFirebaseMsgService", "Data mila he :   " + getIntent().getStringExtra("data"));
                params.putString("data", getIntent().getStringExtra("data"));
            }
            if (getIntent().hasExtra("pageName")) {
                params.putString("pageName", getIntent().getStringExtra("pageName"));
            }
            // The value is converted with toString and, if it parses as a JSON object, every key
            // is copied as a string. Copied keys overwrite earlier ones such as "id" or "data".
            // For example, {"pageName":"Offers","count":2} adds "Offers" and "2". Empty, "{}" and
            // "{ }" are skipped, and malformed JSON is printed while the other params are kept.
            if (extras.containsKey("additionalData")) {
                String additionalDataMsg = extras.get("additionalData").toString();
                Log.e("MyFirebaseMsgService", "Main Addition Data : " + additionalDataMsg);
                if (!additionalDataMsg.isEmpty() && !additionalDataMsg.equals("{}") &&
                    !additionalDataMsg.equals("{ }")) {
                    try {
                        JSONObject jsonObject = new JSONObject(additionalDataMsg);
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            params.putString(key, jsonObject.getString(key));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // new Handler() binds to the calling thread's looper, which is the main thread here.
            // The delay gives the React context a chance to exist before sendEventToJs checks for
            // it.
            new Handler().postDelayed(() -> sendEventToJs(params), 500);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PreLaunch.prepare(this);
        super.onCreate(savedInstanceState);
        CleverTapModule.setInitialUri(getIntent().getData());
        IntentFilter intentFilter = new IntentFilter("Otp");

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering "Otp" broadcasts to otpReceiver.
        androidx.core.content.ContextCompat.registerReceiver(this, otpReceiver, intentFilter,
            androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            androidx.core.content.ContextCompat.checkSelfPermission(
                this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted, request it
            String[] permissions = {"android.permission.POST_NOTIFICATIONS"};
            androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 1023);
        }

        String selfFile = getFilesDir().getAbsolutePath();
        // Example: "/data/user/0/com.zenbelix.buyume/files" has two dots, all from the package
        // name, so it passes. A path with any extra dot reaches 3, shows the toast and kills the
        // process.
        int cloneNumber = countDots(selfFile);
        Log.e("fadsafadfasd", selfFile);
        Log.e("fadsafadfasd", String.valueOf(cloneNumber));
        if (cloneNumber > 2) {
            Toast.makeText(this, "This app does not work in a cloning environment.", Toast.LENGTH_SHORT)
                .show();
            killApp(this);
        }
        handleIntentExtras();
    }

    @Override
    protected void onDestroy() {
        // otpReceiver is unregistered first, so the usual exception from unregistering a
        // never-registered smsReceiver cannot skip it.
        try {
            unregisterReceiver(otpReceiver);
            unregisterReceiver(smsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The Branch flag is set before super and again before RNBranchModule.onNewIntent, so
        // every consumer of this intent sees it.
        intent.putExtra("branch_force_new_session", true);
        super.onNewIntent(intent);
        // setIntent makes handleIntentExtras and the next onStart read the new intent instead of
        // the launch intent.
        setIntent(intent);
        Log.e("fasddsf", "onNewIntent");
        if (intent.getExtras() != null) {
            Log.e("fasddsf", RecomendationActivity.bundleToString(getIntent().getExtras()));
        }
        intent.putExtra("branch_force_new_session", true);
        handleIntentExtras();
        RNBranchModule.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (state != null) {
            // Clearing after super discards everything the framework saved, so a recreated
            // activity restores no view or fragment state.
            state.clear();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start re-initializes the Branch session with the current intent's data and the
        // force-new-session flag.
        RNBranchModule.initSession(getIntent().putExtra("branch_force_new_session", true).getData(), this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Emits immediately when a React context exists; otherwise it hands the params to a
     * ContextInitListener that emits once the context is initialized. Exceptions from either path
     * are only printed.
     */
    private void sendEventToJs(WritableMap params) {
        try {
            ReactInstanceManager reactN = ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
            ReactContext reaC = reactN.getCurrentReactContext();
            if (reaC != null) {
                reaC.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("eventName", params);
            } else {
                // Emit once the React context has been created
                reactN.addReactInstanceEventListener(new ContextInitListener(this, params, reactN));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only as a log tag in this class.
     */
    private static final String EVENT_NAME_CHECKER = "SP1A.210812";

    /**
     * Sends Build.ID under "uniqueId". While no React context exists it reschedules itself every
     * 500 ms, with no limit on attempts.
     */
    private void sendUniqueIdEvent() {
        WritableMap params = Arguments.createMap();
        params.putString("uniqueId", Build.ID);
        ReactInstanceManager reactN = ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        ReactContext reaC = reactN.getCurrentReactContext();
        if (reaC == null) {
            scheduleUniqueIdEvent();
        } else {
            reaC.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(
                "UniqueIdEvent", params);
            Log.e(EVENT_NAME_CHECKER, "Event Send successfully");
        }
    }

    private void scheduleUniqueIdEvent() {
        Handler handler = new Handler();
        handler.postDelayed(() -> sendUniqueIdEvent(), 500);
    }

    /**
     * Counts '.' characters; an empty string returns 0.
     */
    private int countDots(String input) {
        int count = 0;
        for (int i = 0; i < input.length(); i++) {
            char currentChar = input.charAt(i);
            if (currentChar == '.') {
                count++;
            }
        }
        return count;
    }

    private void killApp(Activity _activity) {
        // finish() runs first so the activity is closed before the process is killed immediately
        // afterwards.
        _activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Static entry used by otpReceiver; the event is always sent after at least 500 ms, even when
     * the React context is already available.
     */
    static void requestUniqueIdEvent(MainActivity mainActivity) {
        mainActivity.scheduleUniqueIdEvent();
    }
}
