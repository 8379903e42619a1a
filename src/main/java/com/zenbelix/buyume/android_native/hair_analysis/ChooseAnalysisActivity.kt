/*
 * Lets the user pick hair or scalp analysis, then makes sure the phone is on the camera's Wi-Fi
 * network before it opens ScalpHairActivity. A tap sets analysisType and clickText.
 * checkPermissionAndScan then asks for fine location if needed. Once granted, ensureWifiConnected
 * either finds the camera network already joined, or the flow scans and onScanResults hands off to
 * connectToCamera. After joining, checkInternetThenOpen runs WifiCheckTask under a 2500 ms cancel
 * timer and opens the analysis screen only on a false result, though on Android 12 and later some
 * manufacturers skip that check. Analytics events go to the React Native side through
 * sendReactEvent.
 */
package com.zenbelix.buyume.android_native.hair_analysis

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import network.WifiCheckTask
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.zenbelix.buyume.MainApplication
import com.zenbelix.buyume.R
import com.zenbelix.buyume.android_native.hair_analysis.new_hair_scalp.ScalpHairActivity
import com.zenbelix.buyume.android_native.native_bridge.MyBasicModule
import com.google.firebase.messaging.FirebaseMessaging
import smartcamera.SmartCameraManager
import connection.ConnectionListener
import connection.ErrorCode
import app.diagnosis.DiagnosisPrefs

import org.json.JSONObject

class ChooseAnalysisActivity : androidx.appcompat.app.AppCompatActivity() {
    lateinit var hairLayout: LinearLayout
    lateinit var scalpLayout: LinearLayout
    lateinit var hairSelectImage: ImageView
    lateinit var scalpSelectImage: ImageView
    lateinit var takeScalpText: TextView

    /**
     * The SSID that scans look for and that the connection builder joins; it also appears in the
     * toasts.
     */
    val SMART_CAMERA_SERVICE: String = "Buyume Smart Camera"
    private lateinit var activityContext: Context
    private lateinit var progressDialog: ProgressDialog
    /**
     * 0 for hair and 1 for scalp or take-scalp-photo; it is passed to ScalpHairActivity as the
     * "type" extra.
     */
    private var analysisType = 0
    private var ssid: String = ""
    /**
     * The label of the last tapped option, copied into the Live Analysis events.
     */
    private var clickText: String = ""

    /**
     * Receives the result of the connectivity panel that ensureWifiConnected opens on Android 10
     * and later, and only RESULT_OK starts a new scan into onScanResults. It is registered as a
     * field because AndroidX requires registration before the activity is started.
     */
    private val connectivityPanelLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            SmartCameraManager.getInstance(applicationContext)
                .scanNetworks(this::onScanResults)
                .start()
            Toast.makeText(applicationContext, "Wifi enabled", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set to true while this screen is open; onBackPressed sets it back to false.
        MyBasicModule.isAlreadyOpen = true
        setContentView(R.layout.activity_choose_analysis)
        // Permits everything under the thread policy, so StrictMode reports nothing for disk or
        // network work on the main thread from here on.
        val policy: StrictMode.ThreadPolicy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        activityContext = this@ChooseAnalysisActivity
        hairLayout = findViewById(R.id.ll_hair)
        scalpLayout = findViewById(R.id.ll_scalp)
        hairSelectImage = findViewById(R.id.iv_hair_select)
        scalpSelectImage = findViewById(R.id.iv_scalp_select)
        takeScalpText = findViewById(R.id.tvTakeScalp)

        progressDialog = ProgressDialog(activityContext)
        progressDialog.setCancelable(false)
        progressDialog.setMessage("Please wait...")

        // Sends an opening event named homePageExploreActivity; any exception from building or
        // emitting it is only printed.
        try {
            val jsonObject = JSONObject()
            jsonObject.put(
                "screenSource",
                " The source from which the event is fired from home_Side_Drawer"
            )
            jsonObject.put("clickText", "Hair / Scalp Analysis")
            sendReactEvent("homePageExploreActivity", jsonObject)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        // Each tile only sets analysisType and clickText, then enters the shared
        // permission-and-scan flow.
        hairLayout.setOnClickListener { v: View -> onHairClicked(v) }
        scalpLayout.setOnClickListener { v: View -> onScalpClicked(v) }
        takeScalpText.setOnClickListener { v: View -> onTakeScalpClicked(v) }

        // Logs the messaging token when it arrives.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token: String ->
            Log.e("fsasdfasfdsda", token)
        }
        // Routes SmartCameraManager log messages to logcat through logFromNative.
        SmartCameraManager.setLogListener { level, tag, message ->
            logFromNative(level, tag, message)
        }


        SmartCameraManager.setLoggingEnabled(true)
        if (!SmartCameraManager.getInstance(this).isInternetAvailable) {
            SmartCameraManager.getInstance(this)
                .enableInternet()
        }

        // Logs the model, manufacturer and SDK level, the values the version and manufacturer
        // branches below test.
        Log.e("dsfddfa", Build.MODEL)
        Log.e("dsfddfa", Build.MANUFACTURER)
        Log.e("dsfddfa", Build.VERSION.SDK_INT.toString())
    }

    /**
     * The level argument is not used, so every message goes out at info level, tagged with the
     * given tag plus this class name, e.g. "Wifi.ChooseAnalysisActivity" for tag "Wifi".
     */
    private fun logFromNative(level: Int, tag: String?, message: String?) {
        Log.i("$tag.${this::class.simpleName}", message)
    }


    /**
     * Takes a View so it can act as a click handler, and runs the same cleanup as the back button.
     */
    fun backPress(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        // Cancels a running internet check, so its answer opens no screen after the user left;
        // any pending cancelSlowInternetCheck then returns early.
        internetCheck?.cancel(true)
        internetChecked = true
        MyBasicModule.isAlreadyOpen = false
        super.onBackPressed()
    }

    override fun onPostResume() {
        super.onPostResume()
        // Passes null to DiagnosisPrefs.saveDiagnosisImages on every resume.
        DiagnosisPrefs.saveDiagnosisImages(null)
        // Returning from the connectivity panel without being on the camera network starts one
        // more scan; the flag is then cleared so later resumes don't rescan.
        if (wifiSettingsOpened && !SmartCameraManager.getInstance(applicationContext)
                .isConnectedTo(SMART_CAMERA_SERVICE)
        ) {
            SmartCameraManager.getInstance(applicationContext)
                .scanNetworks(this::onScanResults)
                .start()
            wifiSettingsOpened = false
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If request is cancelled, the result arrays are empty.
        if (grantResults.size <= 0) {
            // If user interaction was interrupted, the permission request is cancelled and you
            // receive empty arrays.
            Log.e("dsafasd", "User interaction was cancelled.")
        } else {
            // Request codes 100 and 200 take the same steps, and only the first grant result is
            // checked, which fits the single permission asked for in checkPermissionAndScan.
            if (requestCode == 100 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("fasdf", "Permission Granted")
                progressDialog.show()
                // If the phone is not yet on the camera network, the dialog stays up and a scan
                // starts; onScanResults dismisses the dialog.
                if (!ensureWifiConnected(applicationContext)) {
                    SmartCameraManager.getInstance(applicationContext)
                        .scanNetworks(this::onScanResults)
                        .start()
                } else {
                    progressDialog.dismiss()
                    // On Android 12 and later, the exact, case-sensitive manufacturer string below
                    // opens the scalp screen at once and skips checkInternetThenOpen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (Build.MANUFACTURER.equals("OnePlus")) {
                            openScalpActivity()
                        } else {
                            checkInternetThenOpen()
                        }
                    } else {
                        checkInternetThenOpen()
                    }
                }
            } else if (requestCode == 200 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("fasdf", "Permission Granted")
                progressDialog.show()
                if (!ensureWifiConnected(applicationContext)) {
                    SmartCameraManager.getInstance(applicationContext)
                        .scanNetworks(this::onScanResults)
                        .start()
                } else {
                    progressDialog.dismiss()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (Build.MANUFACTURER.equals("OnePlus")) {
                            openScalpActivity()
                        } else {
                            checkInternetThenOpen()
                        }
                    } else {
                        checkInternetThenOpen()
                    }
                }
            }
        }
    }

    /**
     * The camera network found by the last onScanResults, or null; connectToCamera's failure toast
     * uses it to tell "not found" apart from "could not connect".
     */
    var targetScanResult: ScanResult? = null
        private set

    /**
     * Returns true only when the phone is already on the camera network. When it is not, and the
     * manager reports no internet, it opens the connectivity panel on Android 10 and later (and
     * sets wifiSettingsOpened), or asks WifiManager to enable Wi-Fi on older versions. Callers
     * start a scan whenever it returns false, so a scan also runs while the panel is showing.
     */
    private fun ensureWifiConnected(context: Context): Boolean {
        val isConnected = SmartCameraManager.getInstance(context)
            .isConnectedTo(SMART_CAMERA_SERVICE)
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (isConnected) {
            Toast.makeText(context, "$SMART_CAMERA_SERVICE Connected", Toast.LENGTH_SHORT).show()
        } else {
            if (!(SmartCameraManager.getInstance(applicationContext).isInternetAvailable)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val intent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                    connectivityPanelLauncher.launch(intent)
                    wifiSettingsOpened = true
                    return isConnected
                } else {
                    wifiManager?.setWifiEnabled(true)
                }
            }
        }
        return isConnected
    }

    /**
     * Set when the connectivity panel is launched; onPostResume uses it to rescan once on return.
     */
    private var wifiSettingsOpened = false
    /**
     * Asks SmartCameraManager to join the camera network by SSID and gives up after 30 * 1000L =
     * 30000 ms. It runs after every non-empty scan, even one with no matching network.
     */
    private fun connectToCamera(context: Context) {

        val smartCameraManager =
            SmartCameraManager.getInstance(context)

        smartCameraManager.connectionBuilder()
            .setSsid(SMART_CAMERA_SERVICE)
            .setTimeout(30 * 1000L)
            .connect(object : ConnectionListener {
                // Uses the same branch as after a permission grant: on Android 12 and later the
                // matched manufacturer opens the screen directly, and otherwise the internet check
                // decides.
                override fun onConnected() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (Build.MANUFACTURER == "OnePlus") {
                            openScalpActivity()
                        } else {
                            checkInternetThenOpen()
                        }
                    } else {
                        checkInternetThenOpen()
                    }

                    Toast.makeText(context, "SUCCESS!", Toast.LENGTH_SHORT).show()
                }

                // A null targetScanResult means the last scan held no camera network, so the toast
                // says "find" instead of "connect". The React side then gets an unableToConnect
                // event with parameters "{}".
                override fun onConnectionFailed(error: ErrorCode) {
                    if (targetScanResult == null) {
                        Toast.makeText(
                            context,
                            "Unable to find $SMART_CAMERA_SERVICE",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            context,
                            "Unable to connect $SMART_CAMERA_SERVICE",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    try {
                        val jsonObject = JSONObject()
                        sendReactEvent("unableToConnect", jsonObject)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }).start()
    }

    /**
     * Handles every scan started in this class. An empty list ends the flow with a toast.
     * Otherwise the last result whose SSID equals SMART_CAMERA_SERVICE is kept, so for [home,
     * camera] targetScanResult becomes the camera entry. connectToCamera runs either way.
     */
    fun onScanResults(results: List<ScanResult>) {
        // Cleared first so that a match from an earlier scan can't change the failure toast.
        targetScanResult = null
        if (results.isEmpty()) {
            Log.i("TAG", "SCAN RESULTS IT'S EMPTY")
            Toast.makeText(activityContext, "Buyume Smart Camera not found", Toast.LENGTH_SHORT)
                .show()
            progressDialog.dismiss()
            return
        } else {
            for (result in results) {
                if (result.SSID == SMART_CAMERA_SERVICE) {
                    targetScanResult = result
                }
            }
        }
        connectToCamera(applicationContext)
        // Dismissed as soon as the connection attempt starts, not when it ends.
        progressDialog.dismiss()
        Log.i("TAG", "GOT SCAN RESULTS $results")
    }

    /**
     * The entry point for all three tiles. Without fine location, which Wi-Fi scanning needs, it
     * asks with request code 200 and onRequestPermissionsResult carries on from there; with the
     * permission, it shows the dialog and then checks, scans or opens.
     */
    private fun checkPermissionAndScan() {
        if (ContextCompat.checkSelfPermission(
                this@ChooseAnalysisActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Do you has access to the location required to scan for Wi-Fi networks.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                200
            )
        } else {

            progressDialog.show()

            if (!ensureWifiConnected(applicationContext)) {
                SmartCameraManager.getInstance(applicationContext)
                    .scanNetworks(this::onScanResults)
                    .start()
            } else {
                progressDialog.dismiss()
                // On Android 12 and later, two manufacturer strings skip the internet check here,
                // while the other branches test only one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (Build.MANUFACTURER == "OnePlus") {
                        openScalpActivity()
                    } else if (Build.MANUFACTURER == "OPPO") {
                        openScalpActivity()
                    } else {
                        checkInternetThenOpen()
                    }
                } else {
                    checkInternetThenOpen()
                }
            }
        }
    }

    /**
     * Sends the Live Analysis event, opens ScalpHairActivity with analysisType as "type", and
     * finishes this screen so the back button doesn't return here.
     */
    private fun openScalpActivity() {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("screenName", "Live Analysis")
            jsonObject.put("clickText", clickText)
            sendReactEvent("homePageExploreActivity", jsonObject)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        val intent = Intent(activityContext, ScalpHairActivity::class.java)
        intent.putExtra("type", analysisType)
        startActivity(intent)
        finish()
    }

    /**
     * Set to true when WifiCheckTask reports a result or when back is pressed; while it is true,
     * cancelSlowInternetCheck leaves the task alone.
     */
    private var internetChecked = false
    /**
     * Holds the latest task so that onBackPressed can cancel it.
     */
    private var internetCheck: WifiCheckTask? = null

    /**
     * Check for mobile data network
     */
    private fun checkInternetThenOpen() {
        val task =
            WifiCheckTask(activityContext, object : WifiCheckTask.WifiCheckListener {
                // A true result keeps the user here with a request to turn off mobile data; false
                // sends the event and opens ScalpHairActivity as openScalpActivity does.
                override fun onWifiCheckResult(result: Boolean) {
                    internetChecked = true
                    if (result) {
                        Toast.makeText(
                            activityContext,
                            "Please disable your mobile data",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        try {
                            val jsonObject = JSONObject()
                            jsonObject.put("screenName", "Live Analysis")
                            jsonObject.put("clickText", clickText)
                            sendReactEvent("homePageExploreActivity", jsonObject)
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                        val intent =
                            Intent(activityContext, ScalpHairActivity::class.java)
                        intent.putExtra("type", analysisType)
                        startActivity(intent)
                        finish()
                    }
                }
            }
            )
        // Stored before execute so that a back press can cancel the task.
        internetCheck = task
        task.execute()
        // After 2500 ms the task is cancelled if onWifiCheckResult has not run yet, so no screen opens.
        Handler()
            .postDelayed({
                cancelSlowInternetCheck(
                    task
                )
            }, 2500L)
    }

    /**
     * Does nothing once a result has arrived; otherwise cancels the task and allows it to be
     * interrupted.
     */
    private fun cancelSlowInternetCheck(task: WifiCheckTask) {
        if (internetChecked)
            return
        task.cancel(true)
    }

    private fun onHairClicked(view: View) {
        analysisType = 0
        clickText = "Hair"
        checkPermissionAndScan()
    }

    private fun onScalpClicked(view: View) {
        analysisType = 1
        clickText = "Scalp"
        checkPermissionAndScan()
    }

    /**
     * Uses the same analysisType as the scalp tile; only the clickText in the events differs.
     */
    private fun onTakeScalpClicked(view: View) {
        clickText = "Take Scalp Photo"
        analysisType = 1
        checkPermissionAndScan()
    }

    /**
     * Puts obj as a JSON string under "parameters" next to "eventName" and emits both as
     * "HairEvent" on the device event emitter. For example, a Hair tap later sends
     * homePageExploreActivity with {"screenName":"Live Analysis","clickText":"Hair"}. It needs a
     * current React context on the application's React Native host.
     */
    fun sendReactEvent(eventName: String?, obj: JSONObject) {
        val map = Arguments.createMap()
        map.putString("parameters", obj.toString())
        map.putString("eventName", eventName)
        (application as MainApplication)
            .reactNativeHost.reactInstanceManager.currentReactContext!!
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("HairEvent", map)
    }

}
