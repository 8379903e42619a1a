/*
 * An AsyncTask that opens one HTTP connection off the main thread and turns its status code into
 * true or false. onPostExecute then hands that answer to the listener on the main thread.
 */
package network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks in the background whether the internet is reachable (an HTTP 200 from the check URL) and
 * reports the answer on the main thread. A cancelled task reports nothing.
 */
public class WifiCheckTask extends AsyncTask<Void, Void, Boolean> {

    public interface WifiCheckListener {
        void onWifiCheckResult(Boolean hasInternetAccess);
    }

    private final Context context;
    private final WifiCheckListener listener;

    public WifiCheckTask(Context context, WifiCheckListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // When the system property is set, it replaces the default check address.
            HttpURLConnection urlc = (HttpURLConnection) new URL(
                    System.getProperty("buyume.internet.check.url", "https://www.google.com")).openConnection();
            urlc.setRequestProperty("Connection", "close");
            // Connecting and reading each give up after 1.5 s, and a timeout lands in the
            // IOException branch as false.
            urlc.setConnectTimeout(1500);
            urlc.setReadTimeout(1500);
            // Only status 200 counts; any other status, such as 503, gives false.
            return urlc.getResponseCode() == 200;
        } catch (IOException e) {
            Log.e("WifiCheckTask", "No internet access", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean hasInternetAccess) {
        listener.onWifiCheckResult(hasInternetAccess);
    }
}
