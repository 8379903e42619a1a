/*
 * Drives MainActivity and its React Native bridge under Robolectric. Tests launch the activity,
 * call native module methods by name through the current ReactContext, and read back the events
 * sent to JS from ReactContext.getEmittedEvents. The main looper only runs when a test idles it,
 * so delays of posted work can be bounded in milliseconds with idle. Because the list of emitted
 * events keeps growing, tests compare sizes against a count taken earlier rather than an absolute
 * count.
 */
package com.zenbelix.buyume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.react.bridge.ReactContext;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.zenbelix.buyume.android_native.api_service.HairScalpUploadService;
import com.zenbelix.buyume.android_native.hair_analysis.ChooseAnalysisActivity;
import com.zenbelix.buyume.android_native.native_bridge.MyBasicModule;
import com.zenbelix.buyume.android_native.skin_analysis.face_detaction.SkinCameraActivity;
import com.zenbelix.buyume.android_native.whatsapp_prachar.WhatsAppPracharActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The React instance manager of this application holds the context that call and reactContext
     * go through.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @After
    public void clearOpenFlags() {
        // These static flags would otherwise carry one test's opened screens into the next, where
        // repeated navigation calls start nothing.
        MyBasicModule.isAlreadyOpen = false;
        MyBasicModule.isAlreadyOpenMarket = false;
    }

    private ReactContext reactContext() {
        // Null until an activity has built the bridge, as
        // startBuildsTheBridgeAndAsksForNotifications asserts first.
        return app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    private List<ReactContext.JSEvent> events() {
        return ReactContext.getEmittedEvents();
    }

    private ReactContext.JSEvent lastEvent() {
        // Throws if nothing has been emitted yet.
        return events().get(events().size() - 1);
    }

    private void idle(long millis) {
        // Advances the paused main-looper clock, running only the tasks that fall due within
        // millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void call(String module, String method, Object... args) throws Exception {
        reactContext().callNativeMethod(module, method, args);
        // Runs whatever the native method posted to the main thread, so its effects are visible on
        // return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startBuildsTheBridgeAndAsksForNotifications() {
        assertNull(reactContext());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(reactContext().getNativeModule("MyModule") instanceof MyBasicModule);
        assertTrue(reactContext().getNativeModule("UtilityManager") instanceof UtilityManager);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // Checks only the request code of the last permission request the activity made.
        assertEquals(1023, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void tappedNotificationGoesToJsOnceUnlessTimer() {
        Intent tap = new Intent(app, MainActivity.class).putExtra("id", "7").putExtra("data", "Offer")
                .putExtra("pageName", "home").putExtra("additionalData", "{\"sku\":\"42\"}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // No event goes out within 400 ms, but one has gone out by 500 ms, so delivery is delayed
        // somewhere in that window. The keys of the additionalData JSON are merged into the event
        // map, which is why sku=42 appears.
        int before = events().size();
        idle(400);
        assertEquals(before, events().size());
        idle(100);
        assertEquals("eventName {id=7, data=Offer, pageName=home, sku=42}", lastEvent().toString());

        // A repeated tap with id 7 and data Offer adds no event, so the count stays at before + 1.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("id", "7").putExtra("data", "Offer"));
        idle(600);
        assertEquals(before + 1, events().size());

        // With data Timer, the same id is sent again, and without pageName or additionalData the
        // map holds only id and data.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("id", "7").putExtra("data", "Timer"));
        idle(600);
        assertEquals("eventName {id=7, data=Timer}", lastEvent().toString());
    }

    @Test
    public void additionalDataThatIsNotJsonIsLeftOut() {
        // "sale" is not JSON, so no keys are merged, and with no data or pageName extras the event
        // carries only the id.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("id", "8").putExtra("additionalData", "sale")).setup();
        idle(500);
        assertEquals("eventName {id=8}", lastEvent().toString());
    }

    @Test
    public void eventWaitsForTheReactContext() {
        com.facebook.react.bridge.WritableMap params = com.facebook.react.bridge.Arguments.createMap();
        params.putString("id", "9");
        com.facebook.react.ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        // Registered before any React context exists. Once setup builds the context, the params
        // are emitted exactly once, without the looper being idled.
        manager.addReactInstanceEventListener(new ContextInitListener(null, params, manager));
        int before = events().size();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(before + 1, events().size());
        assertEquals("eventName {id=9}", lastEvent().toString());
    }

    @Test
    public void otpFromConsentedSms() throws Exception {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        call("MyModule", "startOrStopAction", "start");
        // Each SMS is expected to yield its first four digits with other characters dropped: "Use
        // 123456" gives 1234, and "Code 98-76" gives 9876.
        consentedSms(activity, "Use 123456 to log in");
        assertEquals("otpEvent {otp=1234}", lastEvent().toString());
        consentedSms(activity, "Code 98-76");
        assertEquals("otpEvent {otp=9876}", lastEvent().toString());

        // After "stop", the same SMS broadcast no longer opens the consent screen.
        call("MyModule", "startOrStopAction", "stop");
        app.sendBroadcast(smsRetrieved());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static Intent smsRetrieved() {
        // A successful status plus a consent intent with the action "consent", which consentedSms
        // uses to recognise the screen opened for it.
        return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent"));
    }

    /** Delivers the SMS broadcast, then the user's consent to the screen it opened. */
    private void consentedSms(MainActivity activity, String message) {
        RuntimeEnvironment.getApplication().sendBroadcast(smsRetrieved());
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver is expected to have started the consent intent for a result. If it did not,
        // this line throws.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("consent", consent.getAction());
        // Answers as the user accepting, with the SMS text in the extra where the activity reads
        // it.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
    }

    @Test
    public void uniqueIdAndUploadToken() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        call("MyModule", "startOrStopAction", "UniqueId");
        idle(500);
        // The unique id event carries Build.ID and is only sent after a delay, hence the 500 ms
        // idle.
        assertEquals("UniqueIdEvent {uniqueId=" + Build.ID + "}", lastEvent().toString());

        // This argument starts HairScalpUploadService and passes the whole string, prefix
        // included, as the token extra.
        call("MyModule", "startOrStopAction", "Bearer abc");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HairScalpUploadService.class.getName(), service.getComponent().getClassName());
        assertEquals("Bearer abc", service.getStringExtra("token"));
    }

    @Test
    public void myModuleOpensScreensBehindTheirGuards() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        // Clears the activities started during setup, so assertStarted sees only those that the
        // module calls start.
        shadowOf(app).clearNextStartedActivities();
        call("MyModule", "addListener", "eventName");
        assertEquals("EventReminder {eventProperty=someValue}", lastEvent().toString());

        call("MyModule", "navigateToFaceAnalysis");
        assertStarted(SkinCameraActivity.class);
        call("MyModule", "navigateToHairAnalysis");
        // The chosen screens are actually created, not just started, before the calls are repeated
        // below.
        Robolectric.buildActivity(ChooseAnalysisActivity.class, assertStarted(ChooseAnalysisActivity.class)).setup();
        call("MyModule", "navigateWhatsAppMarketing", "{\"token\":\"t\"}");
        Intent market = assertStarted(WhatsAppPracharActivity.class);
        assertEquals("{\"token\":\"t\"}", market.getStringExtra("data"));
        Robolectric.buildActivity(WhatsAppPracharActivity.class, market).setup();
        shadowOf(app).clearNextStartedActivities();

        // With both screens open, repeating either call starts nothing, even with a different
        // argument.
        call("MyModule", "navigateToHairAnalysis");
        call("MyModule", "navigateWhatsAppMarketing", "x");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void quitAppRestartsMainActivity() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        shadowOf(app).clearNextStartedActivities();
        call("UtilityManager", "quitApp");
        assertStarted(MainActivity.class);
    }

    /**
     * Returns the next started activity intent after checking its class and that
     * FLAG_ACTIVITY_NEW_TASK is set, so callers can check extras or create the screen.
     */
    private Intent assertStarted(Class<?> type) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return started;
    }
}
