/*
 * Builds the Retrofit ApiService once and reuses it, and rebuilds it whenever the backend address
 * property differs from the one it was built with. Gson converts the bodies. Callbacks are posted
 * to the main looper, so they may touch views.
 */
package api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's backend client. Its address is the setting buyume.backend.url; answers are handed to
 * the callbacks on the main thread.
 */
public class ApiClient {

    private static String baseUrl;
    private static ApiService service;

    /**
     * Synchronized so that concurrent first calls build a single service and read baseUrl and
     * service together.
     */
    public static synchronized ApiService getService() {
        // Read on every call, so a changed property takes effect on the next getService.
        String url = System.getProperty("buyume.backend.url", "http://127.0.0.1:8089/");
        if (service == null || !url.equals(baseUrl)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            service = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(ApiService.class);
            baseUrl = url;
        }
        return service;
    }
}
