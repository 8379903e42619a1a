/*
 * Shows a live camera stream in a `WebView`, joins the camera's Wi-Fi network and saves snapshots
 * of the stream as JPEG files, which can be compared against reference pictures. `onCreate` binds
 * the views, loads the stream page and builds a `SignalThread`; every message that thread delivers
 * to its handler triggers `captureAndSave`. `onResume` starts listening and `onPause` stops it.
 * When the stream fails, the retry path checks Wi-Fi, scans networks and connects through
 * `ConnectListener`, which restarts the signal thread and reloads the page. `PageWebViewClient`
 * and `ConnectListener` reach views and flags through companion-object statics, so those are
 * shared across instances and usable only after `onCreate` assigns them.
 */
package com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.diagnosis.CompareItem
import app.diagnosis.DiagnosisImageAdapter
import app.diagnosis.DiagnosisPrefs
import app.diagnosis.ImageItem
import app.diagnosis.ImagePreviewAdapter
import app.diagnosis.SignalThread
import com.bumptech.glide.Glide
import com.zenbelix.buyume.R
import com.google.gson.Gson
import smartcamera.SmartCameraManager
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.ArrayList
import java.util.Enumeration

/**
 * Implements `SignalThread.Callback` so the signal thread can report `onError` and `onSuccess`;
 * both hand their view work to the UI thread.
 */
class HairCameraActivity : AppCompatActivity(), SignalThread.Callback {
    lateinit var btnCompare: Button
    lateinit var rvImages: RecyclerView
    lateinit var ivImage: ImageView
    private var llAnalysis: LinearLayout? = null
    lateinit var ivCompare1: ImageView
    lateinit var ivCompare2: ImageView
    lateinit var rvComparison2: RecyclerView
    lateinit var rvComparison1: RecyclerView
    /**
     * Read from the intent extra "type" in `onCreate`. Titles test for 1 (scalp) and otherwise use
     * hair, while `setupCompareView` picks hair items only for 0, so any other value gets hair
     * titles with scalp items.
     */
    private var analysisType = 0
    /**
     * Points at `Pictures/<app name>/images` on external storage, and stays null until storage
     * access is available; `captureAndSave` dereferences it.
     */
    private var imageDir: File? = null
    /**
     * True between `enterCompareMode` and `exitCompareMode`. While it is set, `captureAndSave`
     * also appends to `compareImages`, and back leaves compare mode instead of finishing the
     * activity.
     */
    private var isComparing = false
    private var captureAdapter: ImagePreviewAdapter? = null
    private var compareAdapter: ImagePreviewAdapter? = null
    private var diagnosisAdapter: DiagnosisImageAdapter? = null
    private var compareItems: ArrayList<CompareItem>? = null
    /**
     * Every capture is appended here, and the whole list is then passed as JSON to
     * `DiagnosisPrefs.saveDiagnosisImages`.
     */
    private var capturedImages: MutableList<ImageItem>? = ArrayList()
    /**
     * Rebuilt by Gson from the stored JSON on each entry to compare mode, so it holds separate
     * `ImageItem` objects from `capturedImages`. While comparing, `captureAndSave` adds the same
     * new item to both lists.
     */
    private var compareImages: MutableList<ImageItem> = ArrayList()
    /**
     * Public so `ConnectListener` can reload the stream page after a successful connection.
     */
    lateinit var webView: WebView
    lateinit var tvTitle: TextView
    lateinit var ibAdd: LinearLayout
    /**
     * Network name that is matched exactly against scan results and passed to the connection
     * builder and `isConnectedTo`.
     */
    val ssid = "Lumora Smart Camera"
    /**
     * The network from the latest scan whose SSID equals `ssid`, or null. `ConnectListener` reads
     * it to decide whether a failed connection gets a toast.
     */
    var scanResult: ScanResult? = null
        private set
    /**
     * Set when the connectivity panel is launched. `onPostResume` uses it to scan after the panel
     * closes.
     */
    private var awaitingWifiSettings = false
    /**
     * Assigned `this` in `onCreate`. Glide calls and `DiagnosisImageAdapter` dereference or
     * receive it, so they must run after `onCreate`.
     */
    private var context: Context? = null

    /**
     * [wifiSettingsLauncher] opens the internet connectivity panel; its result is handled by [onWifiSettingsResult].
     */
    private val wifiSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
    { result -> onWifiSettingsResult(this, result) }

    private var statusText = ""
    private val tag = HairCameraActivity::class.java.simpleName
    private val typeKey = "$tag.type"
    /**
     * Matched in `onRequestPermissionsResult`; results carrying code 100 take a separate Wi-Fi
     * branch there.
     */
    private val permissionRequestCode = 1995
    private val secondaryRequestCode = 1996

    /**
     * The rationale check only changes what is logged; the permission request is made in both
     * branches.
     */
    private fun requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i(tag, "Displaying permission rationale to provide additional context.")
        } else {
            Log.i(tag, "Requesting permission")
        }
        requestWritePermissions()
    }

    /**
     * Asks for write and read storage together. `onRequestPermissionsResult` checks only the first
     * grant result, so approval is judged by write access alone.
     */
    private fun requestWritePermissions() {
        Log.i(tag, "Requesting permission startSmsPermissionRequest")
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            permissionRequestCode)
    }

    /**
     * Any message delivered to the handler counts as a capture trigger; its contents are only
     * logged. On M and later, capture first needs storage permission, otherwise the request dialog
     * is shown instead. Returning false lets Handler also run its default `handleMessage`.
     */
    private fun initSignalThread() {
        val handler = Handler { msg: Message ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (hasStoragePermissions()) {
                    captureAndSave()
                } else {
                    requestStoragePermission()
                }
            }
            else {
                captureAndSave()
            }

            Log.e("handler", msg.toString())
            false
        }
        // Each call replaces the shared SignalThread reference that ConnectListener and
        // PageWebViewClient use, and stops the thread it replaces.
        signalThread?.stopListening()
        signalThread = SignalThread(handler, this)
    }


    /**
     * Below M, storage permission is granted at install, so the directory is built directly. On M
     * and later without permission, `imageDir` stays null and is built in
     * `onRequestPermissionsResult` once granted. Whenever the directory has to be created, null is
     * stored as the image list first.
     */
    private fun initImageDirectory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasStoragePermissions()) {
                imageDir = File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path,
                    getString(R.string.app_name) + "/images")
                if (!imageDir!!.exists()) {
                    DiagnosisPrefs.saveDiagnosisImages(null)
                    imageDir!!.mkdirs()
                }
            } else {
                requestStoragePermission()
            }
        }
        else {
            imageDir = File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path,
                getString(R.string.app_name) + "/images")
            if (!imageDir!!.exists()) {
                DiagnosisPrefs.saveDiagnosisImages(null)
                imageDir!!.mkdirs()
            }
        }
    }

    /**
     * Hides the analysis panel and rebuilds every compare view and adapter on each entry;
     * `exitCompareMode` only reverses the title and visibility.
     */
    private fun enterCompareMode() {
        isComparing = true
        llAnalysis!!.visibility = View.GONE
        setupCompareView()
    }

    /**
     * The storage branch builds `imageDir` exactly as `initImageDirectory` does. For request code
     * 100, any non-empty result, granted or not, triggers `checkWifi`, followed by a scan when the
     * camera network is not joined.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            if (grantResults.size <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(tag, "User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                Log.i(tag, "on permission granted")

                imageDir = File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path,
                    getString(R.string.app_name) + "/images")
                if (!imageDir!!.exists()) {
                    DiagnosisPrefs.saveDiagnosisImages(null)
                    imageDir!!.mkdirs()
                }
            } else {
                // Permission denied.
                Log.i(tag, "on permission denied")
            }
        } else if (requestCode == 100) {
            if (grantResults.size > 0) {
                val applicationContext = applicationContext
                if (!checkWifi(applicationContext)) {
                    SmartCameraManager.getInstance(applicationContext).scanNetworks { results: List<ScanResult> -> onScanResults(results) }
                        .start()
                }
            }
        }
    }

    /**
     * Snapshots whatever the `WebView` is currently drawing, rather than fetching a frame from the
     * camera. It writes the snapshot as a JPEG and then records the path. The outer catch swallows
     * every exception, so failures appear only in the log.
     */
    private fun captureAndSave() {
        try {
            // `checkIp` is the only place that sets `cameraConnected` to true, so captures are
            // refused until a page load has been confirmed on the camera network.
            if (!cameraConnected) {
                Toast.makeText(this, "No camera connected!", Toast.LENGTH_SHORT).show()
                return
            }
            Log.i(tag, "in the captureAndSave")
            // The drawing cache exists only while it is enabled, so `createBitmap` must read it
            // between these two lines.
            webView.isDrawingCacheEnabled = true
            val bitmap = Bitmap.createBitmap(webView.drawingCache)
            webView.isDrawingCacheEnabled = false
            webView.settings
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true
            webView.settings.builtInZoomControls = false
            webView.settings.pluginState = WebSettings.PluginState.ON
            // Name format is app name, underscore, epoch milliseconds, then "_type.jpg". For
            // example, an app name App at millis 123 gives "App_123_type.jpg".
            val fileName = getString(R.string.app_name) + "_" + System.currentTimeMillis() + "_type"  + ".jpg"
            val fileFullPath = imageDir!!.absolutePath + "/" + fileName
            try {
                val fOut = FileOutputStream(fileFullPath)
                // Quality 100 is the highest JPEG setting. The bitmap is recycled right after
                // compressing, so it must not be touched afterwards.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                bitmap.recycle()
                fOut.close()
            } catch (e: FileNotFoundException) {
                // An image that could not be written is neither listed nor reported.
                e.printStackTrace()
                return
            }

            val imageUri = Uri.fromFile(File(fileFullPath))
            val imageItem = ImageItem(fileFullPath)
            imageItem.setTotal(0)
            capturedImages!!.add(imageItem)
            // Serializes the whole captured list each time, so the stored JSON lists every path
            // captured since the list was loaded; compare mode reads this JSON back.
            DiagnosisPrefs.saveDiagnosisImages(Gson().toJson(capturedImages))
            // While comparing, the new image is appended and selected, and the left pane shows it.
            // For example, with three images already present, the selection becomes index 3 and
            // the strip scrolls there.
            if (isComparing) {
                compareImages.add(imageItem)
                compareAdapter!!.selectedPosition = compareImages.size - 1
                compareAdapter!!.notifyDataSetChanged()
                Glide.with(context!!).load(fileFullPath).into(ivCompare1)
                rvComparison1.scrollToPosition(compareAdapter!!.selectedPosition)
            }
            captureAdapter!!.notifyDataSetChanged()
            // Shows the thumbnail strip on the first capture if it is still hidden.
            if (rvImages.visibility == View.GONE) {
                rvImages.visibility = View.VISIBLE
            }
            Toast.makeText(this, "Image Captured!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true only when the phone is already joined to the camera network. Otherwise, with no
     * internet, it tries to get Wi-Fi on: from Android 10 it opens the connectivity panel, and
     * below that it enables Wi-Fi directly. Both callers scan for the camera whenever this returns
     * false.
     */
    private fun checkWifi(context: Context): Boolean {
        val isConnected: Boolean = SmartCameraManager.getInstance(context).isConnectedTo(ssid)
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (isConnected) {
            Toast.makeText(context, "$ssid Connected", Toast.LENGTH_SHORT).show()
        } else if (!SmartCameraManager.getInstance(applicationContext).isInternetAvailable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 onwards, apps can no longer enable Wifi from the background.
                val wifiInternetPanelIntent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                wifiSettingsLauncher.launch(wifiInternetPanelIntent)
                // Set so `onPostResume` can still scan after the panel closes, even when the panel
                // does not return `RESULT_OK`.
                awaitingWifiSettings = true
            } else {
                wifiManager?.isWifiEnabled = true
            }
        }

        return isConnected
    }

    /**
     * Both read and write must be granted; either one missing counts as no permission.
     */
    private fun hasStoragePermissions(): Boolean {
        val result: Int = ContextCompat.checkSelfPermission(applicationContext,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val result1: Int = ContextCompat.checkSelfPermission(applicationContext,
            Manifest.permission.READ_EXTERNAL_STORAGE)
        return if (result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED) {
            true
        } else
            false
    }

    /**
     * Starts an asynchronous connection to `ssid` with a 30000 ms timeout; the result arrives in
     * `ConnectListener` on this activity.
     */
    private fun connectToCamera(applicationContext: Context) {
        SmartCameraManager.getInstance(applicationContext).connectionBuilder()
            .setSsid(ssid)
            .setTimeout(30000)
            .connect(ConnectListener(applicationContext, this))
            .start()
    }

    /**
     * Restores the title chosen by `analysisType` and shows the analysis panel again. Compare
     * adapters stay in place until the next entry rebuilds them.
     */
    private fun exitCompareMode() {
        isComparing = false
        if (analysisType == 1) {
            tvTitle.text = "Scalp Diagnosis"
        } else {
            tvTitle.text = "Hair Diagnosis"
        }
        llAnalysis!!.visibility = View.VISIBLE
    }

    /**
     * Reloads `compareImages` from the stored JSON instead of sharing `capturedImages`. It then
     * binds the left pane to image 0 and the right pane to reference item 0. Entry is gated by
     * `onCompareButtonClick` on `capturedImages` being non-empty.
     */
    private fun setupCompareView() {
        if (analysisType == 1) {
            tvTitle.text = "Scalp Diagnosis Compare"
        } else {
            tvTitle.text = "Hair Diagnosis Compare"
        }
        compareItems = ArrayList()
        ibAdd = findViewById<LinearLayout>(R.id.ib_add)
        ibAdd.setOnClickListener({ onAddClick(this) })
        ivCompare1 = findViewById(R.id.iv_compare1)
        rvComparison1 = findViewById(R.id.rv_comparison1)

        // A null stored value gives an empty list and leaves the strip's visibility unchanged;
        // stored JSON shows the strip.
        if (DiagnosisPrefs.getDiagnosisImages() == null) {
            compareImages = ArrayList()
        } else {
            val listType = CompareListTypeToken().type
            compareImages = Gson().fromJson(DiagnosisPrefs.getDiagnosisImages(), listType)
            rvComparison1.visibility = View.VISIBLE
        }

        compareAdapter = ImagePreviewAdapter(this, compareImages)
        compareAdapter!!.setOnItemClickListener({ position: Int ->
            onCompare1ImageClick(this, position)
        })

        rvComparison1?.adapter = compareAdapter
        Glide.with(context!!).load(compareImages[0].path).into(ivCompare1)
        ivCompare2 = findViewById(R.id.iv_compare2)
        rvComparison2 = findViewById(R.id.rv_comparison2)

        // Four reference pictures per mode. Positions clicked in `rvComparison2` index into this
        // list in `onCompareItemClick`, so positions 0 to 3 are valid.
        if (analysisType == 0) {
            // for hair types
            compareItems!!.add(CompareItem(R.drawable.ic_hair_health, "Healthy"))
            compareItems!!.add(CompareItem(R.drawable.ic_hair_dry, "Dry"))
            compareItems!!.add(CompareItem(R.drawable.ic_hair_dull, "Dull"))
            compareItems!!.add(CompareItem(R.drawable.ic_hair_damaged, "Damaged"))
        } else {
            // for scalp types
            compareItems!!.add(CompareItem(R.drawable.ic_scalp_dandruff, "Dandruff"))
            compareItems!!.add(CompareItem(R.drawable.ic_scalp_oily, "Oily"))
            compareItems!!.add(CompareItem(R.drawable.ic_scalp_sensitive, "Sensitive"))
            compareItems!!.add(CompareItem(R.drawable.ic_scalp_hairloss, "Hair loss"))
        }

        diagnosisAdapter = DiagnosisImageAdapter(context, compareItems)
        diagnosisAdapter!!.setOnItemClickListener({ position: Int ->
            onCompareItemClick(this, position)
        })
        rvComparison2?.adapter = diagnosisAdapter
        ivCompare2.visibility = View.VISIBLE
        ivCompare2.setImageResource(compareItems!![0].imageResource)
    }

    /**
     * Swaps the right pane to the reference picture at the clicked position.
     */
    private fun onCompareItemClick(activity: HairCameraActivity, position: Int) {
        activity.ivCompare2.visibility = View.VISIBLE
        activity.ivCompare2.setImageResource(activity.compareItems!![position].imageResource)
    }

    private fun onAddClick(activity: HairCameraActivity) {
        activity.exitCompareMode()
    }

    /**
     * `thumbnail(0.3f)` lets Glide show a copy at 30% size while the full image loads.
     */
    private fun onCompare1ImageClick(activity: HairCameraActivity, position: Int) {
        Glide.with(activity.context!!).load(activity.compareImages[position].path).thumbnail(0.3f).into(activity.ivCompare1)
    }

    /**
     * When the camera is not marked connected, this routes `SmartCameraManager` logging to Logcat
     * and asks it to enable internet if none is available. A message tagged "Conn" is logged under
     * "Conn.HairCameraActivity". It then scans for the camera network whenever `checkWifi` reports
     * it is not already joined.
     */
    private fun onRetryClick(activity: HairCameraActivity) {
        if (!cameraConnected) {
            SmartCameraManager.setLogListener { _, logTag, message ->
                Log.i(logTag + "." + activity::class.simpleName, message)
            }
            SmartCameraManager.setLoggingEnabled(true)
            if (!SmartCameraManager.getInstance(activity).isInternetAvailable) {
                SmartCameraManager.getInstance(activity).enableInternet()
            }
        }
        Log.e(activity.tag, "Retry click")
        val applicationContext = activity.applicationContext
        if (!activity.checkWifi(applicationContext)) {
            SmartCameraManager.getInstance(activity.applicationContext).scanNetworks { results: List<ScanResult> -> activity.onScanResults(results) }.start()
        }
    }

    /**
     * Same permission gate as the signal handler: below M, storage is granted at install, so
     * capture runs directly.
     */
    private fun onCaptureClick(activity: HairCameraActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.hasStoragePermissions()) {
                activity.captureAndSave()
            } else {
                activity.requestStoragePermission()
            }
        } else {
            activity.captureAndSave()
        }
    }

    /**
     * Compare mode is refused while `capturedImages` is null or empty.
     */
    private fun onCompareButtonClick(activity: HairCameraActivity) {
        val images = activity.capturedImages
        if (images != null && images.size > 0) {
            activity.enterCompareMode()
            return
        }
        Toast.makeText(activity, "No image found to compare", Toast.LENGTH_SHORT).show()
    }


    /**
     * Only `RESULT_OK` triggers a scan here; other results are left to `onPostResume` through
     * `awaitingWifiSettings`.
     */
    private fun onWifiSettingsResult(activity: HairCameraActivity, result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            SmartCameraManager.getInstance(activity.applicationContext).scanNetworks { results: List<ScanResult> -> activity.onScanResults(results) }.start()
            Toast.makeText(activity.applicationContext, "Wifi enabled", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It routes through `onBackPressed`, so
     * compare mode is left before the activity finishes.
     */
    fun backPress(v: View){
        onBackPressed()
    }
    /**
     * Posts the work to the UI thread because `onSignalError` changes views, and only the main
     * thread may touch them.
     */
    override fun onError() {
        val activity = this
        activity.runOnUiThread(Runnable { onSignalError(activity) })
    }

    /**
     * Ignores the error while the local IPv4 address still contains the camera address that
     * `checkIp` also tests for. Otherwise it dismisses the dialog, marks the camera disconnected,
     * shows the retry button and the no-connection label, and asks for internet when none is
     * available.
     */
    private fun onSignalError(activity: HairCameraActivity) {
        val ipAddress = localIpAddress()
        if (ipAddress != null) {
            Log.e("dfsaf", ipAddress)
        }
        if (ipAddress != null && ipAddress.contains("10.10.1.1")) {
        } else {
            dismissProgressDialog()
            progressBar.visibility = View.GONE
            cameraConnected = false
            retryButton.visibility = View.VISIBLE
            tvLive.visibility = View.GONE
            tvNoConnection.visibility = View.VISIBLE
            if (SmartCameraManager.getInstance(activity).isInternetAvailable) {
            } else {
                SmartCameraManager.getInstance(activity).enableInternet()
            }
        }
    }

    /**
     * Keeps the last result whose SSID equals `ssid`, or null. A connection is attempted after any
     * non-empty scan, even one with no match; `ConnectListener` then toasts on failure because
     * `scanResult` is null.
     */
    fun onScanResults(results: List<ScanResult>) {
        scanResult = null
        if (results.isEmpty()) {
            Log.i("TAG", "SCAN RESULTS IT'S EMPTY")
            Toast.makeText(context, "Lumora Smart Camera not found", Toast.LENGTH_SHORT).show()
            return
        }
        for (result in results) {
            if (result.SSID == ssid) {
                scanResult = result
            }
        }
        connectToCamera(applicationContext)
        Log.i("TAG", "GOT SCAN RESULTS $results")
    }

    /**
     * The first back press leaves compare mode; only a press outside compare mode finishes the
     * activity.
     */
    override fun onBackPressed() {
        if (isComparing) {
            exitCompareMode()
        }
        else
            super.onBackPressed()
    }

    /**
     * Binds views before `initSignalThread` and `initImageDirectory` run. The companion views
     * assigned here (`progressBar`, `retryButton`, `captureButton`, `tvLive`, `tvNoConnection`)
     * are read later by `PageWebViewClient`, `ConnectListener` and the signal callbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hair_analysis)

        // Remote `WebView` debugging is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        context = this
        analysisType = getIntent().getIntExtra("type", 0)
        tvTitle = findViewById(R.id.tv_title)
        // The progress dialog stays up until a page failure, `checkIp` or `onSignalError`
        // dismisses it.
        showProgressDialog(this)
        progressDialog!!.show()
        if (analysisType == 1) {
            tvTitle.text = "Scalp Diagnosis"
        }

        llAnalysis = findViewById<LinearLayout>(R.id.ll_analysis)
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progress)
        ivImage = findViewById(R.id.iv_image)
        rvImages = findViewById(R.id.rv_images)
        retryButton = findViewById(R.id.btn_retry)
        captureButton = findViewById(R.id.ib_capture)
        btnCompare = findViewById(R.id.btn_compare)
        tvLive = findViewById(R.id.tv_live)
        tvNoConnection = findViewById(R.id.tv_no_connection)

        // Null is stored as the image list just before `getDiagnosisImages` is read below.
        DiagnosisPrefs.saveDiagnosisImages(null)
        webView.settings.allowUniversalAccessFromFileURLs = true
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // Swallows move events so the stream view cannot be scrolled.
        webView.setOnTouchListener { v: View?, event: MotionEvent? ->
            if (event!!.action == MotionEvent.ACTION_MOVE) {
                return@setOnTouchListener true
            }
            false
        }
        webView.webViewClient = PageWebViewClient()
        // The page is a single image tag whose source is the camera's video stream. The host comes
        // from a system property with a default, and the fixed size with negative margins crops
        // the frame edges.
        webView.loadData(
                "<html><body><img style='-webkit-user-select: none;max-width: 100%;width:950px;margin-top:-10px;margin-left:-10px;height:650px" +
                        "' src='http://" + System.getProperty("buyume.camera.host", "10.10.1.1") + ":8196/videostream.asf'></body></html>", "text/html", "UTF-8")
        webView.settings.useWideViewPort = true

        if (DiagnosisPrefs.getDiagnosisImages() == null) {
            capturedImages = ArrayList()
        } else {
            val listType = CaptureListTypeToken().type
            capturedImages = Gson().fromJson(DiagnosisPrefs.getDiagnosisImages(), listType)
            rvImages.visibility = View.VISIBLE
        }

        captureAdapter = ImagePreviewAdapter(this, capturedImages)
        rvImages.adapter = captureAdapter
        val activity = this
        retryButton.setOnClickListener({ onRetryClick(activity) })
        // Capture stays disabled until `checkIp` confirms the camera; `onPageFinished` disables it
        // again on every load.
        captureButton.setEnabled(false)
        captureButton.setOnClickListener({ onCaptureClick(activity) })
        btnCompare.setOnClickListener({ onCompareButtonClick(activity) })

        initSignalThread()
        initImageDirectory()
    }

    /**
     * Scans once after returning from the connectivity panel, while the camera network is still
     * not joined. The flag is cleared only when that scan starts, so if the network is already
     * joined, it stays set for a later resume.
     */
    override fun onPostResume() {
        super.onPostResume()
        if (awaitingWifiSettings && !SmartCameraManager.getInstance(
                applicationContext
            ).isConnectedTo(ssid)
        ) {
            // Not connected to the camera, we should scan the wifi (the camera AP should be closeby).
            SmartCameraManager.getInstance(applicationContext).scanNetworks { results: List<ScanResult> -> onScanResults(results) }.start()
            awaitingWifiSettings = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Listening restarts on every resume, on a new thread once the last one has been started
        // and stopped (a thread starts only once), and a failed page load is retried as if the
        // retry button had been tapped. initSignalThread in onCreate must have run first, since
        // signalThread is dereferenced here.
        if (signalThread!!.state != Thread.State.NEW && !signalThread!!.isRunning) initSignalThread()
        signalThread!!.startListening()
        if (pageLoadFailed) {
            retryButton.performClick()
        }
    }

    /**
     * Stops listening whenever the activity leaves the foreground; `onResume` starts it again,
     * rebuilding the thread if needed.
     */
    override fun onPause() {
        super.onPause()
        signalThread?.stopListening()
    }

    /**
     * Only hides the retry button; the camera status flags are left to `PageWebViewClient`.
     */
    override fun onSuccess() {
        runOnUiThread { hideRetryButton() }
    }

    /**
     * Static state shared with `ConnectListener` and `PageWebViewClient`, which hold no activity
     * reference. The lateinit views throw `UninitializedPropertyAccessException` if read before
     * `onCreate`, and a later activity instance overwrites them.
     */
    companion object {
        lateinit var tvLive: TextView
        lateinit var tvNoConnection: TextView
        var progressDialog: Dialog? = null
        var signalThread: SignalThread? = null
        /**
         * Set by the `WebView` client on HTTP or load errors and cleared when a page starts.
         * `onResume` presses retry while it is still set.
         */
        var pageLoadFailed = false
        /**
         * Gates `captureAndSave` and the extra steps in `onRetryClick`. It is cleared by page
         * errors, signal errors, and `checkIp` when the thread is not running.
         */
        var cameraConnected = false
        lateinit var progressBar: ProgressBar
        lateinit var retryButton:Button
        lateinit var captureButton: ImageButton
        /**
         * Returns the first non-loopback IPv4 address, following interface and address enumeration
         * order, or null when there is none or listing fails. Callers test it to tell whether the
         * phone is on the camera network.
         */
        fun localIpAddress(): String? {
            val en: Enumeration<NetworkInterface>
            try {
                en = NetworkInterface.getNetworkInterfaces()
                while (en.hasMoreElements()) {
                    val iFace =
                        en.nextElement()
                    val enumIpAddr =
                        iFace.inetAddresses
                    while (enumIpAddr.hasMoreElements()) {
                        val inetAddress =
                            enumIpAddr.nextElement()
                        if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                            return inetAddress.getHostAddress()
                        }
                    }
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            }
            return null
        }


        fun dismissProgressDialog() {
            if (progressDialog != null) progressDialog!!.dismiss()
        }

        /**
         * Any previous dialog is dismissed before being replaced, and callers must call show()
         * themselves. The dialog needs an activity's window, so callers pass the activity.
         */
        fun showProgressDialog(activity: Context) {
            dismissProgressDialog()
            progressDialog = Dialog(activity)
            progressDialog!!.setContentView(R.layout.custom_progress_dialog)
            progressDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        /**
         * Lets `ConnectListener` rebuild the signal thread, since `initSignalThread` is private to
         * the activity.
         */
        fun restartSignal(activity: HairCameraActivity) {
        activity.initSignalThread()
    }
    }
    private fun hideRetryButton() {
        retryButton.visibility = View.GONE
    }

    /**
     * Tracks the stream page load. Errors set `pageLoadFailed` and show the offline labels, while
     * a clean finish schedules `checkIp` one second later.
     */
    class PageWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            pageLoadFailed = false
        }

        // Marks the camera as live when the device holds an address on the camera's network.
        private fun checkIp(ipAddress: String?) {
            // The dialog is dismissed in every case. A running thread with a non-matching or null
            // address leaves all flags and labels as they are.
            dismissProgressDialog()
            if (signalThread!!.isRunning) {
                if (ipAddress != null) {
                    if (ipAddress.contains("10.10.1.1")) {
                        tvLive.visibility = View.VISIBLE
                        tvNoConnection.visibility = View.GONE
                        cameraConnected = true
                        captureButton.isEnabled = true
                    }
                }
            } else {
                cameraConnected = false
                tvLive.visibility = View.GONE
                tvNoConnection.visibility = View.VISIBLE
            }
        }

        /**
         * HTTP errors mark the failure but, unlike `onReceivedError`, leave the retry button and
         * progress dialog untouched.
         */
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            Log.e("onReceivedHttpError", errorResponse.toString())
            pageLoadFailed = true
            cameraConnected = false
            tvLive.visibility = View.GONE
            tvNoConnection.visibility = View.VISIBLE
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            // `WebResourceError.getDescription` exists only from M, so the description is logged
            // only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e("onReceivedError", error.description.toString())
            }
            dismissProgressDialog()
            pageLoadFailed = true
            cameraConnected = false
            tvLive.visibility = View.GONE
            retryButton.visibility = View.VISIBLE
            tvNoConnection.visibility = View.VISIBLE
        }

        /**
         * Capture is disabled on every finish and re-enabled only by `checkIp`. The address passed
         * to `checkIp` is read now, one second before it is tested, and the Handler posts on the
         * main thread's looper.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Log.e("onPageFinished", url)
            progressBar.visibility = View.GONE
            captureButton.isEnabled = false
            val ipAddress = localIpAddress()
            if (ipAddress != null) {
                Log.e("dfsaf", ipAddress)
            }
            if (pageLoadFailed) {
                dismissProgressDialog()
                tvLive.visibility = View.GONE
                return
            }
            Handler().postDelayed({ checkIp(ipAddress) }, 1000)
        }

        /**
         * Shows the spinner for each navigation and keeps `WebView`'s default handling of the URL.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            progressBar.visibility = View.VISIBLE
            Log.e("OverrideUrlLoading", url)
            return super.shouldOverrideUrlLoading(view, url)
        }
    }
}
