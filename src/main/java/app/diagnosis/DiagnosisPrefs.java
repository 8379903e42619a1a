/*
 * Static helpers over the "mirror" SharedPreferences file, holding a JSON list of diagnosis images
 * and per-notification cancel flags. initPrefs must run before the image methods, since they use
 * the static preference fields it fills; the notification methods open the same file from the
 * passed Context and do not need it.
 */
package app.diagnosis;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

public class DiagnosisPrefs {
    private static SharedPreferences mirrorDataPrefs;

    private static SharedPreferences mirrorPrefs;
    /**
     * Keys are prefixed with the class's simple name, giving for example
     * "DiagnosisPrefs.diagnosisimages".
     */
    public static final String DIAGNOSIS_IMAGES_KEY = DiagnosisPrefs.class.getSimpleName() + ".diagnosisimages";

    public static final String DIAGNOSIS_PREFIX = DiagnosisPrefs.class.getSimpleName() + ".diagnosis_";
    public static final String SELECTED_DATE_KEY = DiagnosisPrefs.class.getSimpleName() + ".selecteddate";


    public static String getDiagnosisImages() {
        return mirrorPrefs.getString(DIAGNOSIS_IMAGES_KEY, null);
    }

    public static void initPrefs(Context context) {
        mirrorDataPrefs = context.getSharedPreferences("mirror_data", Context.MODE_PRIVATE);
        mirrorPrefs = context.getSharedPreferences("mirror", Context.MODE_PRIVATE);
    }

    public static boolean isNotificationCancelled(Context context, int notificationId) {
        return context.getSharedPreferences("mirror", Context.MODE_PRIVATE)
                .getBoolean("NotificationCancel_" + notificationId, false);
    }

    /**
     * Passing null clears the list and first deletes each file named by the stored ImageItem
     * paths; a stored value that fails to parse is logged and the key is still overwritten.
     */
    public static void saveDiagnosisImages(String imagesJson) {
        String storedJson;
        // Clearing the stored list also deletes the image files it points to
        if (imagesJson == null && getDiagnosisImages() != null) {
            try {
                storedJson = getDiagnosisImages();
                Iterator it = Arrays.asList(new Gson().fromJson(storedJson, ImageItem[].class)).iterator();
                while (it.hasNext()) {
                    String path = ((ImageItem) it.next()).getPath();
                     File file = new File(path);
                     if (file.exists()) {
                      file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SharedPreferences.Editor edit = mirrorPrefs.edit();
        edit.putString(DIAGNOSIS_IMAGES_KEY, imagesJson);
        edit.apply();
    }

    public static void setNotificationCancelled(Context context, boolean cancelled, int notificationId) {
        SharedPreferences.Editor edit = context.getSharedPreferences("mirror", Context.MODE_PRIVATE).edit();
        // The key is per notification, so id 7 gives "NotificationCancel_7"; ids never set read
        // back as false.
        edit.putBoolean("NotificationCancel_" + notificationId, cancelled);
        edit.apply();
    }
}
