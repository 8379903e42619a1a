// Small working replacement (the library is not served here) of the Wi-Fi library the hair screens
// use to reach the smart camera's access point, written on Android's WifiManager: scan, connect to
// an SSID with a timeout, is-connected-to, Wi-Fi enabled/enable, disconnect. Robolectric's
// WifiManager shadow answers it under the host here.
package smartcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

import connection.ConnectionListener;
import connection.ErrorCode;

public final class SmartCameraManager {
    public interface LogListener {
        void onLog(int priority, String tag, String message);
    }

    public interface ScanResultsListener {
        void onScanResults(List<ScanResult> results);
    }

    private static final String TAG = "SmartCamera";
    private static final long SCAN_TIMEOUT_MS = 10000;
    private static final long POLL_MS = 500;
    private static LogListener logListener;
    private static boolean loggingEnabled;

    private final Context context;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SmartCameraManager(Context context) {
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public static SmartCameraManager getInstance(Context context) {
        return new SmartCameraManager(context);
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    private static void log(String message) {
        if (!loggingEnabled) return;
        if (logListener != null) logListener.onLog(Log.INFO, TAG, message);
        else Log.i(TAG, message);
    }

    /** Whether the Wi-Fi radio is on (the way to the camera and to the internet). */
    public boolean isInternetAvailable() {
        return wifiManager.isWifiEnabled();
    }

    public void enableInternet() {
        log("enabling Wi-Fi");
        wifiManager.setWifiEnabled(true);
    }

    /** True while the current Wi-Fi connection is to a configured network named ssid. */
    public boolean isConnectedTo(String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (!wifiManager.isWifiEnabled() || info == null || !ssid.equals(unquote(info.getSSID()))) {
            return false;
        }
        WifiConfiguration config = configured(ssid);
        return config != null && config.networkId == info.getNetworkId();
    }

    /** Scans and hands the results on once the scan is done (or after a while, the last known). */
    public Task scanNetworks(ScanResultsListener listener) {
        return () -> {
            boolean[] done = {false};
            BroadcastReceiver[] receiver = new BroadcastReceiver[1];
            Runnable deliver = () -> {
                if (done[0]) return;
                done[0] = true;
                context.unregisterReceiver(receiver[0]);
                List<ScanResult> results = wifiManager.getScanResults();
                log("scan results: " + results.size());
                listener.onScanResults(results);
            };
            receiver[0] = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    deliver.run();
                }
            };
            context.registerReceiver(receiver[0],
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            log("scanning");
            if (wifiManager.startScan()) handler.postDelayed(deliver, SCAN_TIMEOUT_MS);
            else handler.post(deliver);
        };
    }

    public ConnectionBuilder connectionBuilder() {
        return new ConnectionBuilder();
    }

    /** Leaves the network named ssid; onConnected tells that it is left. */
    public void disconnect(String ssid, ConnectionListener listener) {
        WifiConfiguration config = configured(ssid);
        if (config == null) {
            listener.onConnectionFailed(ErrorCode.NOT_CONNECTED);
            return;
        }
        log("disconnecting from " + ssid);
        wifiManager.disableNetwork(config.networkId);
        wifiManager.removeNetwork(config.networkId);
        wifiManager.disconnect();
        listener.onConnected();
    }

    public interface Task {
        void start();
    }

    public final class ConnectionBuilder {
        private String ssid;
        private long timeout = 30000;

        public ConnectionBuilder setSsid(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public ConnectionBuilder setTimeout(long timeoutMs) {
            this.timeout = timeoutMs;
            return this;
        }

        public Task connect(ConnectionListener listener) {
            return () -> {
                if (!wifiManager.isWifiEnabled()) {
                    listener.onConnectionFailed(ErrorCode.WIFI_DISABLED);
                    return;
                }
                if (!inScanResults(ssid)) {
                    log(ssid + " not in the scan results");
                    listener.onConnectionFailed(ErrorCode.NETWORK_NOT_FOUND);
                    return;
                }
                WifiConfiguration config = configured(ssid);
                int id = config != null ? config.networkId : -1;
                if (id == -1) {
                    config = new WifiConfiguration();
                    config.SSID = "\"" + ssid + "\"";
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    id = wifiManager.addNetwork(config);
                }
                if (id == -1 || !wifiManager.enableNetwork(id, true) || !wifiManager.reconnect()) {
                    listener.onConnectionFailed(ErrorCode.COULD_NOT_CONNECT);
                    return;
                }
                log("connecting to " + ssid);
                long deadline = SystemClock.uptimeMillis() + timeout;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isConnectedTo(ssid)) {
                            log("connected to " + ssid);
                            listener.onConnected();
                        } else if (SystemClock.uptimeMillis() >= deadline) {
                            listener.onConnectionFailed(ErrorCode.TIMEOUT);
                        } else {
                            handler.postDelayed(this, POLL_MS);
                        }
                    }
                });
            };
        }
    }

    private boolean inScanResults(String ssid) {
        for (ScanResult result : wifiManager.getScanResults()) {
            if (ssid.equals(result.SSID)) return true;
        }
        return false;
    }

    private WifiConfiguration configured(String ssid) {
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks == null) return null;
        for (WifiConfiguration config : networks) {
            if (ssid.equals(unquote(config.SSID))) return config;
        }
        return null;
    }

    private static String unquote(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
