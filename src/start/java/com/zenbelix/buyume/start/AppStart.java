/*
 * Drives the app from a script of options. start() reads them into launch settings and an ordered
 * list of steps, launches the first activity, runs each step with settle() after it, then prints a
 * report and saves a screenshot. The stack of activity controllers is the shared state: launch()
 * pushes onto it, settle() pops finished activities, and every step acts on its top. settle()
 * keeps things moving: it drains the main looper, updates Wi-Fi DHCP and WebView page loads, and
 * follows the activities and services the app starts, until a round finds nothing or 20 rounds
 * pass.
 */
package com.zenbelix.buyume.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: runs the app under Robolectric the way Android runs it (the application class from the
 * manifest, then the launcher activity, or a named activity with extras), follows the activities
 * and services it starts, calls a bridge method as JavaScript does, delivers push messages and
 * SMS, clicks views (or a posted notification or its action), drags and types, waits, and prints
 * what the app shows. Run by the `start` script; its options arrive one a line in the file named
 * by the system property start.args.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowSizedWebView.class,
        ShadowPhoneCamera.class, ShadowYuvImage.class, ShadowFaceDetector.class})
public class AppStart {
    // The head is the top activity; those beneath it are stopped, not destroyed, and come back
    // when the top one finishes.
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    // Null without --wifi, in which case there is no access point, no DHCP update and no loopback
    // server.
    private String wifiSsid;
    private boolean joinedAtStart;
    // The activity whose surfaces frame() last showed, so each activity has them shown once.
    private Activity surfacesShown;
    // The last load signature seen for each WebView; only a changed signature fires the page
    // callbacks again.
    private final Map<WebView, String> pagesLoaded = new HashMap<>();
    // Set by an SMS step; settle() answers the app's start of a matching intent instead of
    // launching it.
    private Intent consentScreen;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        createProviders();
        List<String> args = Files.readAllLines(Paths.get(System.getProperty("start.args")),
                StandardCharsets.UTF_8);
        String activity = null;
        String shot = "target/start.png";
        List<String> extras = new ArrayList<>();
        List<String> intExtras = new ArrayList<>();
        List<String[]> steps = new ArrayList<>();
        // Each option's value is on the next line, hence ++i. --arg and --data append a line to
        // whatever step is last, so they must follow a --call or --push: --call Mod.fn --arg 5
        // gives a call step holding Mod.fn and 5 on two lines. With no earlier step they fail with
        // an index error.
        for (int i = 0; i < args.size(); i++) {
            String option = args.get(i);
            switch (option) {
                case "--activity": activity = args.get(++i); break;
                case "--extra": extras.add(args.get(++i)); break;
                case "--int-extra": intExtras.add(args.get(++i)); break;
                case "--shot": shot = args.get(++i); break;
                case "--call": steps.add(new String[] {"call", args.get(++i)}); break;
                case "--arg": steps.get(steps.size() - 1)[1] += "\n" + args.get(++i); break;
                case "--push": steps.add(new String[] {"push", "message"}); break;
                case "--data": steps.get(steps.size() - 1)[1] += "\n" + args.get(++i); break;
                case "--click": steps.add(new String[] {"click", args.get(++i)}); break;
                case "--wait": steps.add(new String[] {"wait", args.get(++i)}); break;
                // Permissions are granted at parse time, before the app starts, wherever they
                // appear in the list.
                case "--grant": shadowOf(app).grantPermissions(args.get(++i)); break;
                case "--frame": steps.add(new String[] {"frame", args.get(++i)}); break;
                // A drag takes two lines, the view and DX,DY[,SPREAD], which are joined by a
                // newline.
                case "--drag": steps.add(new String[] {"drag", args.get(++i) + "\n" + args.get(++i)}); break;
                case "--sms": steps.add(new String[] {"sms", args.get(++i)}); break;
                case "--type": steps.add(new String[] {"type", args.get(++i)}); break;
                case "--wifi": wifiSsid = args.get(++i); break;
                case "--joined": joinedAtStart = true; break;
                default: throw new IllegalArgumentException("Unknown option " + option);
            }
        }
        // Without --activity the manifest's launcher intent is used; a given name goes through
        // activityNamed, so an unknown name stops the run here.
        Intent intent = activity == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, activityNamed(activity));
        if (intent == null) {
            // Fallback implicit intent: launch() resolves it and, if nothing in this package
            // answers it, prints it and starts nothing.
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
        }
        for (String extra : extras) {
            // Split at the first '=', so a value may contain '=': KEY=a=b gives KEY and a=b. A
            // line with no '=' fails in substring.
            int eq = extra.indexOf('=');
            intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
        }
        for (String extra : intExtras) {
            int eq = extra.indexOf('=');
            // Same split, but the value must parse as an int.
            intent.putExtra(extra.substring(0, eq), Integer.parseInt(extra.substring(eq + 1)));
        }
        // Wi-Fi is set up before launch so the first activity already sees the scan results;
        // without --wifi it sees an empty scan.
        if (wifiSsid != null) {
            accessPointInRange();
        } else {
            shadowOf(wifi()).setScanResults(List.of());
        }
        launch(intent);
        // Settling after launch means every step starts from an idle main thread and a resolved
        // activity stack.
        settle();
        for (String[] step : steps) {
            // Each step is echoed with its lines joined by spaces, so the output lines up with the
            // actions.
            System.out.println("== " + step[0] + " " + step[1].replace('\n', ' '));
            switch (step[0]) {
                case "call": call(step[1].split("\n")); break;
                case "click": click(step[1]); break;
                case "push": push(step[1].split("\n")); break;
                case "drag": drag(step[1].split("\n")); break;
                case "frame": frame(step[1]); break;
                case "sms": sms(step[1]); break;
                case "type": type(step[1]); break;
                // Any other step is a wait, whose value is in milliseconds.
                default: waitFor(Long.parseLong(step[1])); break;
            }
            settle();
        }
        report();
        // The screenshot is taken after the report, of the same final state.
        screenshot(shot);
    }

    /** Android creates the manifest's content providers as the app starts; Robolectric only on use. */
    private void createProviders() throws Exception {
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers;
        // A null provider list, which the package manager returns when none are declared, is
        // treated as empty.
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            // create(provider) passes the manifest info, so each provider gets its declared
            // authority.
            Robolectric.buildContentProvider(
                    Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** The manifest's activity of that full, package-relative or simple class name. */
    private String activityNamed(String name) throws Exception {
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            // The first manifest match wins: MainActivity and ui.MainActivity both match
            // pkg.ui.MainActivity through the dot-prefixed suffix.
            if (info.name.equals(name) || info.name.endsWith("." + name)) {
                return info.name;
            }
        }
        throw new IllegalArgumentException("No activity " + name + " in the manifest");
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // Implicit intents are resolved here; only an activity of this package is built, and
            // anything else is printed and dropped.
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                System.out.println("Started outside the app: " + intent);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setComponent(component);
        }
        Class<? extends Activity> type =
                Class.forName(component.getClassName()).asSubclass(Activity.class);
        // With FLAG_ACTIVITY_SINGLE_TOP and the same class already on top, the intent goes to that
        // instance's onNewIntent and nothing is pushed.
        if (!stack.isEmpty() && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                && stack.peek().get().getClass() == type) {
            System.out.println("New intent for " + component.getClassName());
            stack.peek().newIntent(intent);
            return;
        }
        if (!stack.isEmpty()) {
            // The previous top is paused and stopped but kept, so settle() can restart and resume
            // it when the new activity finishes.
            stack.peek().pause().stop();
        }
        System.out.println("Starting " + component.getClassName());
        // setup() takes the new activity through create, start, resume and visible.
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs what is due on the main thread and follows started activities and services. */
    private void settle() throws Exception {
        // At most 20 rounds, so an app that keeps starting things cannot hang the run. Each round
        // acts on one change and then loops to drain whatever that change posted.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Wi-Fi and WebViews are rechecked every round, so a join or a page load the app has
            // just made is answered before the next round.
            joinedAccessPoint();
            loadPages();
            Intent started = shadowOf(app).getNextStartedActivity();
            Intent service = shadowOf(app).getNextStartedService();
            // filterEquals ignores extras, so the app's intent matches the consent intent by its
            // action. Allow is sent back as RESULT_OK, with the SMS text taken from the started
            // intent's sms extra.
            if (started != null && started.filterEquals(consentScreen)) {
                System.out.println("SMS consent screen: Allow");
                shadowOf(stack.peek().get()).receiveResult(started, Activity.RESULT_OK, new Intent()
                        .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, started.getStringExtra("sms")));
            } else if (started != null) {
                launch(started);
            } else if (service != null) {
                startService(service);
            } else if (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                // A finishing top goes through pause, stop and destroy, and the activity beneath
                // comes back through restart and resume, as after Back.
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            } else {
                return;
            }
        }
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * --wifi: the phone is on its home Wi-Fi with the camera's access point in range. Joined to
     * it, DHCP gives the camera's gateway (10.10.1.1) and there is no internet; the internet (the
     * check URL, unless set) is a loopback server that answers while the phone is not joined.
     */
    private void accessPointInRange() throws Exception {
        // The access point is added only to the scan results, so the app sees it in range without
        // being joined.
        ScanResult accessPoint = new ScanResult();
        accessPoint.SSID = wifiSsid;
        shadowOf(wifi()).setScanResults(List.of(accessPoint));
        if (joinedAtStart) {
            WifiConfiguration network = new WifiConfiguration();
            // WifiConfiguration holds the SSID in double quotes, the form that joined() compares
            // against.
            network.SSID = "\"" + wifiSsid + "\"";
            // addNetwork returns the new network id; enabling it exclusively and reconnecting
            // makes the connection info report this network.
            wifi().enableNetwork(wifi().addNetwork(network), true);
            wifi().reconnect();
        }
        // Port 0 lets the system pick a free port, which is read back below for the check URL.
        HttpServer internet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        internet.createContext("/", exchange -> {
            // Decided per request: 503 while joined and 200 otherwise, which WifiCheckTask reads
            // as no internet and internet; -1 sends no body.
            exchange.sendResponseHeaders(joined() ? 503 : 200, -1);
            exchange.close();
        });
        internet.start();
        // A check URL already set as a system property is kept.
        if (System.getProperty("buyume.internet.check.url") == null) {
            System.setProperty("buyume.internet.check.url",
                    "http://127.0.0.1:" + internet.getAddress().getPort() + "/");
        }
    }

    private boolean joined() {
        // Joined means the connection info's quoted SSID is ours and its network id is one of the
        // configured networks.
        WifiInfo info = wifi().getConnectionInfo();
        List<WifiConfiguration> networks = wifi().getConfiguredNetworks();
        return ("\"" + wifiSsid + "\"").equals(info.getSSID()) && networks != null
                && networks.stream().anyMatch(n -> n.networkId == info.getNetworkId());
    }

    private void joinedAccessPoint() {
        if (wifiSsid == null) {
            return;
        }
        int gateway = joined() ? 0x01010A0A : 0x0101A8C0; // 10.10.1.1 or 192.168.1.1
        // The DHCP info is replaced only when the gateway must change, so repeated rounds leave it
        // alone until the phone joins or leaves.
        if (wifi().getDhcpInfo() == null || wifi().getDhcpInfo().gateway != gateway) {
            shadowOf(wifi()).setDhcpInfo(dhcp(gateway));
        }
    }

    private static DhcpInfo dhcp(int gateway) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = gateway;
        dhcp.ipAddress = gateway + (9 << 24);
        return dhcp;
    }

    /** Robolectric's WebView renders no page: each new load or reload of the top activity's
     *  WebViews gets the page-load callbacks a browser gives. */
    private void loadPages() {
        if (stack.isEmpty()) {
            return;
        }
        List<WebView> webViews = new ArrayList<>();
        webViews(stack.peek().get().getWindow().getDecorView(), webViews);
        for (WebView webView : webViews) {
            ShadowWebView shadow = shadowOf(webView);
            // Signature of the latest load: the identity of the last load-data object, the last
            // URL and the reload count, so a new loadData, loadUrl or reload each changes it.
            String load = System.identityHashCode(shadow.getLastLoadData()) + " "
                    + shadow.getLastLoadedUrl() + " " + shadow.getReloadInvocations();
            // put runs only for WebViews with a client, so a page loaded before setWebViewClient
            // still gets its callbacks once a client is set. Nothing fires while nothing has been
            // loaded.
            if (shadow.getWebViewClient() != null && !load.equals(pagesLoaded.put(webView, load))
                    && (shadow.getLastLoadData() != null || shadow.getLastLoadedUrl() != null)) {
                // loadData has no URL, so its callbacks get about:blank.
                String url = shadow.getLastLoadedUrl() != null ? shadow.getLastLoadedUrl() : "about:blank";
                shadow.getWebViewClient().onPageStarted(webView, url, null);
                shadow.getWebViewClient().onPageFinished(webView, url);
            }
        }
    }

    // Depth-first walk that collects WebViews; it does not look inside a WebView's own children.
    private static void webViews(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private void startService(Intent intent) throws ClassNotFoundException {
        System.out.println("Starting service " + intent.getComponent().getClassName());
        Class<? extends Service> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Every started service is created and given onStartCommand with flags 0 and start id 1;
        // it is never destroyed here.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void call(String[] call) throws Exception {
        ReactContext context = ((ReactApplication) app).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        // Split at the last dot: Auth.login names the module Auth and the method login.
        String moduleName = call[0].substring(0, call[0].lastIndexOf('.'));
        String methodName = call[0].substring(call[0].lastIndexOf('.') + 1);
        NativeModule module = context.getNativeModule(moduleName);
        // The lines after the first are the arguments, converted by the parameter types of a
        // @ReactMethod with that name and parameter count. With several such methods the last one
        // found decides; with none the arguments stay null.
        Object[] values = new Object[call.length - 1];
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == values.length) {
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(call[i + 1], method.getParameterTypes()[i]);
                }
            }
        }
        context.callNativeMethod(moduleName, methodName, values);
    }

    private static Object convert(String value, Class<?> type) {
        // Integer.valueOf and Double.valueOf throw on text that is not a number, and
        // Boolean.valueOf gives true only for true in any letter case.
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(value);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        // Any other parameter type gets the raw string.
        return value;
    }

    /** The id of that name, or that number for a view the code numbers itself. */
    private int viewId(String idName) {
        // A number lets a view with a code-assigned id be clicked; an unknown name gives 0 from
        // getIdentifier.
        return idName.matches("\\d+") ? Integer.parseInt(idName)
                : app.getResources().getIdentifier(idName, "id", app.getPackageName());
    }

    private void click(String idName) {
        Activity top = stack.peek().get();
        int id = viewId(idName);
        View view = null;
        // Search order: showing dialogs first, then the top activity, then notifications, then the
        // options menu; the first hit wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (view == null && dialog.isShowing()) {
                view = dialog.findViewById(id);
            }
        }
        if (view == null) {
            view = top.findViewById(id);
        }
        // Notifications are also tried by the raw name, since an action is matched by its title,
        // not by an id.
        if (view == null && tapNotification(idName, id)) {
            return;
        }
        // An id of 0 means the name was not found as a resource, so no menu item is tried.
        if (view == null && id != 0 && shadowOf(top).clickMenuItem(id)) {
            return;
        }
        if (view == null) {
            throw new IllegalArgumentException("No view " + idName + " on " + top);
        }
        // performClick calls the view's click listener as a tap would, without any touch events.
        view.performClick();
    }

    /** Presses a posted notification's action of that title, or taps one whose layout has the view. */
    private boolean tapNotification(String name, int id) {
        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            try {
                for (Notification.Action action : notification.actions == null
                        ? new Notification.Action[0] : notification.actions) {
                    if (name.contentEquals(action.title)) {
                        action.actionIntent.send();
                        return true;
                    }
                }
                // The content view is inflated to look for the id, and a match sends the
                // notification's content intent.
                if (id != 0 && notification.contentView != null
                        && notification.contentView.apply(app, null).findViewById(id) != null) {
                    notification.contentIntent.send();
                    return true;
                }
            } catch (PendingIntent.CanceledException e) {
                // A cancelled pending intent ends the run with an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    /**
     * Drags a finger from the centre of the view by DX,DY; with a third value SPREAD, two fingers
     * that also move apart by SPREAD pixels (a pinch).
     */
    private void drag(String[] drag) {
        View view = stack.peek().get().findViewById(viewId(drag[0]));
        String[] values = drag[1].split(",");
        // Two values mean one finger; a third value, SPREAD, adds a second finger.
        int fingers = values.length > 2 ? 2 : 1;
        float spread = fingers == 2 ? Float.parseFloat(values[2]) : 0;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        long time = android.os.SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            for (int i = 0; i < fingers; i++) {
                properties[i] = new MotionEvent.PointerProperties();
                properties[i].id = i;
                properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                // Two fingers start 200 px apart, 100 either side of the centre, and each moves
                // out by SPREAD/20 per step. After 10 steps each is SPREAD/2 further out, so the
                // gap has grown by SPREAD: with 100 it goes from 200 to 300.
                float side = fingers == 1 ? 0 : (i == 0 ? -1 : 1) * (100 + spread * step / 20f);
                // Step 0 sits at the centre and step 10 at the centre plus DX,DY; with 0,-200 each
                // of the 10 moves goes 20 px up.
                coords[i].x = view.getWidth() / 2f + side + Float.parseFloat(values[0]) * step / 10f;
                coords[i].y = view.getHeight() / 2f + Float.parseFloat(values[1]) * step / 10f;
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            if (step == 0) {
                // The down event carries only the first finger, and each event's time is 20 ms
                // after the one before.
                view.dispatchTouchEvent(MotionEvent.obtain(time, time += 20, MotionEvent.ACTION_DOWN,
                        1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // Step 0 of a pinch puts the second finger down, with pointer index 1 in the action;
            // later steps are moves of all fingers.
            int action = step > 0 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_POINTER_DOWN
                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            if (step > 0 || fingers == 2) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time += 20, action, fingers,
                        properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
        // The gesture ends with ACTION_UP for one pointer at the last position.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 1,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Feeds the phone camera a preview frame of that image, after showing the top activity's
     * surfaces once (Android makes them when the screen is laid out; Robolectric doesn't).
     */
    private void frame(String file) throws Exception {
        Activity top = stack.peek().get();
        if (top != surfacesShown) {
            ShadowPhoneCamera.showSurfaces(top);
            surfacesShown = top;
        }
        // A frame needs a camera that the app has opened; without one the step fails.
        if (!ShadowPhoneCamera.hasOpenCamera()) {
            throw new IllegalStateException("No camera is open on " + top);
        }
        byte[] image = Files.readAllBytes(Paths.get(file));
        // The file is decoded with BitmapFactory, so any image format it reads will do.
        ShadowPhoneCamera.feedFrame(BitmapFactory.decodeByteArray(image, 0, image.length));
    }

    /** Delivers a push message (its data as KEY=VALUE lines) as Firebase Cloud Messaging does. */
    private void push(String[] data) throws ClassNotFoundException {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // data[0] is the fixed word message set during parsing; only the --data lines after it
        // become extras.
        for (int i = 1; i < data.length; i++) {
            int eq = data[i].indexOf('=');
            intent.putExtra(data[i].substring(0, eq), data[i].substring(eq + 1));
        }
        // The app must declare a service for this action, which is then started by its class name.
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        startService(intent.setClassName(app, info.serviceInfo.name));
    }

    /**
     * --sms: Play services' part once SMS user consent has started: an SMS arrives and is announced
     * with the consent screen's intent (which carries the SMS to show); when the app starts that
     * screen, the user presses Allow.
     */
    private void sms(String text) {
        // The custom action only has to match through filterEquals in settle(); the sms extra
        // carries the text back.
        consentScreen = new Intent("start.SMS_USER_CONSENT_SCREEN").putExtra("sms", text);
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consentScreen));
    }

    /** --type: the text of the view that has focus in the top window becomes TEXT. */
    private void type(String text) {
        // The text is set directly, with no key events, and replaces what was there.
        View focused = stack.peek().get().getWindow().getDecorView().findFocus();
        if (!(focused instanceof TextView)) {
            throw new IllegalStateException("No text field has focus on " + stack.peek().get());
        }
        ((TextView) focused).setText(text);
    }

    /** Lets real time pass for background threads and the same time on the main looper. */
    private void waitFor(long millis) throws Exception {
        // Runs in 50 ms slices, rounded up: 120 ms runs three slices, 150 ms in all, with settle()
        // after each so activities started during the wait are followed.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
    }

    private void report() throws Exception {
        System.out.println("Top activity: "
                + (stack.isEmpty() ? "none" : stack.peek().get().getClass().getName()));
        System.out.println("Visible texts:");
        if (!stack.isEmpty()) {
            texts(stack.peek().get().getWindow().getDecorView());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println(" [dialog]");
                texts(dialog.getWindow().getDecorView());
            }
        }
        System.out.println("Toasts:");
        // A makeText toast keeps its text in a private field of Robolectric's toast shadow, so it
        // is read by reflection; a toast with a custom view prints that view's texts instead.
        Field text = Class.forName("org.robolectric.shadows.ShadowToast").getDeclaredField("text");
        text.setAccessible(true);
        for (Toast toast : shadowOf(app).getShownToasts()) {
            Object value = text.get(Shadow.extract(toast));
            if (value != null) {
                System.out.println("  " + value);
            } else if (toast.getView() != null) {
                texts(toast.getView());
            }
        }
        System.out.println("Notifications:");
        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Each notification prints as [channel] title / text from its extras, followed by the
            // texts of any custom content view.
            System.out.println("  [" + notification.getChannelId() + "] "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.contentView != null) {
                texts(notification.contentView.apply(app, null));
            }
        }
        System.out.println("Events emitted to JS:");
        for (ReactContext.JSEvent event : ReactContext.getEmittedEvents()) {
            System.out.println("  " + event);
        }
    }

    private static void texts(View view) {
        // An INVISIBLE or GONE view hides its whole subtree from the report.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text is listed; empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void screenshot(String file) throws Exception {
        if (stack.isEmpty()) {
            return;
        }
        View root = stack.peek().get().getWindow().getDecorView();
        // At least 1x1, since createBitmap rejects a zero size, which a window that has not been
        // laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View decor = dialog.getWindow().getDecorView();
                // Each showing dialog dims what lies under it with half-transparent black and is
                // drawn centred on top.
                canvas.drawColor(Color.argb(128, 0, 0, 0));
                canvas.save();
                canvas.translate((bitmap.getWidth() - decor.getWidth()) / 2f,
                        (bitmap.getHeight() - decor.getHeight()) / 2f);
                decor.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
