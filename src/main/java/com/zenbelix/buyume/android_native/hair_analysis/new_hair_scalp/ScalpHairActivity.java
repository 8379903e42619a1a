/*
 * Runs a guided scalp and hair check using a Wi-Fi camera whose video stream is shown in a
 * WebView. Step 0 captures the scalp and step 1 the hair. Steps 2 and 4 let the user pick the
 * closest scalp or hair type, and steps 3 and 5 confirm that pick in a full-screen comparison
 * dialog. Step 6 sends both labels to React Native and opens the recommendation screen. The step
 * field is the shared state: button handlers, the comparison dialog and WifiCheckCallback change
 * it and then call updateStepUi, which redraws the step bar and may revert the step. A
 * SignalThread turns camera button presses into captures through a main-thread Handler, while
 * WebView callbacks and the DHCP gateway address decide whether the camera counts as connected.
 */
package com.zenbelix.buyume.android_native.hair_analysis.new_hair_scalp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenbelix.buyume.MainApplication;
import com.zenbelix.buyume.R;
import com.zenbelix.buyume.android_native.hair_analysis.RecomendationActivity;
import com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis.HairAnalysisActivity;
import com.zenbelix.buyume.android_native.native_bridge.MyBasicModule;

import app.diagnosis.CompareItem;
import app.diagnosis.DiagnosisImageAdapter;
import app.diagnosis.DiagnosisPrefs;
import app.diagnosis.ImageItem;
import app.diagnosis.SignalThread;

import network.WifiCheckTask;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import smartcamera.SmartCameraManager;

import databinding.ScreenBinding;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.json.JSONObject;

public class ScalpHairActivity extends AppCompatActivity implements SignalThread.Callback {

    /**
     * Same object as this; it is passed wherever Glide, toasts and dialogs need a Context.
     */
    Context context;

    /**
     * Static, so both captures outlive this activity instance and other classes can read them.
     * Each capture replaces the object for the current part. showResultList and
     * onResultItemSelected later set its label and reference position, and the comparison dialog
     * and sendResultToReact read those values.
     */
    public static ImageItem scalpCapture, hairCapture;
    /**
     * Wizard position from 0 to 6: 0 is scalp capture, 1 hair capture, 2 and 4 the scalp and hair
     * type lists, 3 and 5 their comparison dialogs, and 6 the result. Callers change it before
     * updateStepUi runs, and updateStepUi or a failed network check may move it back by one.
     */
    int step = 0;
    private File imageDirectory;
    /**
     * progressDialog covers camera reconnects and is replaced rather than stacked by
     * showProgressDialog. comparisonDialog is also dismissed from WifiCheckCallback.
     */
    Dialog progressDialog, comparisonDialog;
    /**
     * Last custom toast, kept so that showToast and onComparisonGoBack can cancel it before
     * another message appears.
     */
    Toast toast;
    ScreenBinding binding;
    private ArrayList<CompareItem> resultItems;
    private DiagnosisImageAdapter resultAdapter;
    public SignalThread signalThread;
    /**
     * Set by the WebView error callbacks and cleared when a page starts loading. onPageFinished
     * reads it to skip the connection check, and onResume reads it to trigger a retry.
     */
    boolean pageError = false;
    /**
     * The tag is the simple name of HairAnalysisActivity, so log lines from this screen carry that
     * class name.
     */
    private static final String logTag = HairAnalysisActivity.class.getSimpleName();
    public static final String typeExtra = logTag + ".type";
    /**
     * cameraConnected gates every capture. backPressed is set both by Back and by
     * WifiCheckCallback; once it is true, cancelCheckTask no longer cancels anything.
     */
    boolean cameraConnected = false, analysisShown = false, retakeRequested = false, backPressed = false;

    /**
     * Network name used when asking SmartCameraManager whether the phone is still joined to the
     * camera; step 4 disconnects using the same literal.
     */
    String cameraNetworkName = "Buyume Smart Camera";
    /**
     * Created on the UI thread, so the delayed finish posted by sendResultToReact runs there;
     * onDestroy clears its queue.
     */
    private final Handler resultHandler = new Handler();
    private ProgressDialog resultDialog;

    /**
     * Inside the wizard, Back moves one step back and redraws instead of leaving; only at step 0
     * does the activity close. Setting the flag first also stops a pending cancel in
     * cancelCheckTask.
     */
    @Override
    public void onBackPressed() {
        backPressed = true;

        if (step > 0) {
            step--;
            updateStepUi();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * The binding must exist before listeners and WebView settings are applied. loadCameraStream
     * runs last because it loads the stream page and may ask for storage permission instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        MyBasicModule.isAlreadyOpen = false;
        binding = ScreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Permitting everything on the main thread lets hasInternetAccess open an HTTP connection
        // and the capture methods write files there without StrictMode stopping them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        binding.ivBack.setOnClickListener(this::onBackClick);
        binding.btnRetake.setOnClickListener(this::onRetakeClick);
        binding.btnNext.setOnClickListener(this::onNextClick);
        binding.btnCapture.setOnClickListener(this::onCaptureClick);

        binding.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        binding.webView.getSettings().setAllowFileAccessFromFileURLs(true);
        binding.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        binding.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        binding.webView.setVerticalScrollBarEnabled(false);
        binding.webView.setHorizontalScrollBarEnabled(false);
        // Returning true for ACTION_MOVE consumes drags, so the stream page cannot be scrolled or
        // panned, while taps and other actions still reach the WebView.
        binding.webView.setOnTouchListener((view, event) -> isMoveEvent(view, event));
        binding.webView.setWebViewClient(new ScalpWebViewClient());

        binding.btnRetry.setOnClickListener(this::onRetryClick);

        showCameraHint();
        loadCameraStream();
    }

    /**
     * Turns the WebView's load results into the connected or disconnected layout over the stream.
     * An error sets pageError, so the later onPageFinished call skips the check that could mark
     * the camera connected.
     */
    public class ScalpWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.e("onPageFinished", url);
            binding.btnRetry.setVisibility(View.GONE);
            binding.pbLoading.setVisibility(View.GONE);
            // The gateway shows whether the phone is on the camera's Wi-Fi. The text "null" that
            // getGatewayIp returns on failure fails the prefix check below.
            String ip = getGatewayIp();
            if (null != ip) {
                Log.e("dfsaf", ip);
            }
            if (pageError) {
                dismissProgressDialog();
                binding.layoutConnected.setVisibility(View.GONE);
            } else {
                // The check runs 1 s after the page finishes. Connected needs both a running
                // SignalThread and a gateway containing 10.10.1, the prefix of the default camera
                // host. If either is missing, the disconnected layout and Retry are shown, and
                // capture stays refused.
                new Handler().postDelayed(() -> {
                    dismissProgressDialog();
                    if (signalThread.isRunning()) {
                        if (ip != null && ip.contains("10.10.1")) {
                            binding.layoutConnected.setVisibility(View.VISIBLE);
                            binding.layoutDisconnected.setVisibility(View.GONE);
                            cameraConnected = true;
                            binding.btnCapture.setEnabled(true);
                        } else {
                            cameraConnected = false;
                            binding.layoutConnected.setVisibility(View.GONE);
                            binding.layoutDisconnected.setVisibility(View.VISIBLE);
                            binding.btnRetry.setVisibility(View.VISIBLE);
                        }
                    } else {
                        cameraConnected = false;
                        binding.layoutConnected.setVisibility(View.GONE);
                        binding.layoutDisconnected.setVisibility(View.VISIBLE);
                        binding.btnRetry.setVisibility(View.VISIBLE);
                    }
                }, 1000);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Cleared on each new load, so a failure from an earlier attempt does not keep the
            // next onPageFinished away from the connection check.
            pageError = false;
        }

        /**
         * This callback fires for failing subresources as well, including the stream image. Losing
         * the camera's HTTP feed therefore shows the disconnected layout and Retry even when the
         * surrounding page loaded.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // WebResourceError.getDescription exists only from API 23, so the description is
            // logged only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e("onReceivedError", error.getDescription().toString());
            }
            dismissProgressDialog();
            pageError = true;
            cameraConnected = false;
            binding.layoutConnected.setVisibility(View.GONE);
            binding.btnRetry.setVisibility(View.VISIBLE);
            binding.layoutDisconnected.setVisibility(View.VISIBLE);
        }

        /**
         * An HTTP error status from the camera also counts as disconnected. Unlike
         * onReceivedError, the progress dialog is left for onPageFinished to dismiss.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.e("onReceivedHttpError", errorResponse.toString());
            pageError = true;
            cameraConnected = false;
            binding.layoutConnected.setVisibility(View.GONE);
            binding.layoutDisconnected.setVisibility(View.VISIBLE);
            binding.btnRetry.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the loading spinner and returns the default, so the WebView still loads the link
         * itself; onPageFinished hides the spinner again.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            binding.pbLoading.setVisibility(View.VISIBLE);
            Log.e("OverrideUrlLoading", url);
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private static boolean isMoveEvent(View view, MotionEvent motionEvent) {
        return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
    }

    /**
     * Rebuilds and starts the SignalThread before reloading, so a fresh listener is running by the
     * time onPageFinished checks it. The progress dialog stays until a page callback dismisses it.
     */
    private void onRetryClick(View view) {
        createCameraConnection();
        signalThread.startListening();
        binding.webView.reload();
        binding.btnRetry.setVisibility(View.GONE);
        showProgressDialog();
    }

    /**
     * Dismisses any earlier dialog first, so only the newest one is held in the field and can be
     * dismissed later.
     */
    private void showProgressDialog() {
        dismissProgressDialog();
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
    }

    /**
     * Cancelling the previous toast keeps network messages from queuing behind each other when
     * Confirm is pressed repeatedly.
     */
    void showToast(String text) {
        if (toast != null) {
            toast.cancel();
        }

        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) findViewById(R.id.custom_toast_layout_id));

        TextView message = layout.findViewById(R.id.tvMessage);
        message.setText(text);
        toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Only returns the controls to capture mode. The saved file and the ImageItem for this part
     * stay until the next capture replaces them. The tracked sub-screen follows step: 0 reports
     * scalp, any other value hair.
     */
    private void onRetakeClick(View view) {
        binding.btnRetake.setVisibility(View.GONE);
        binding.ivCapturedImage.setVisibility(View.GONE);
        binding.btnNext.setVisibility(View.GONE);
        binding.btnCapture.setVisibility(View.VISIBLE);
        if (step == 0)
            trackScreenClick("Scalp Image", "Re-take");
        else
            trackScreenClick("Hair Image", "Re-take");
    }

    /**
     * Tracks the click for the step being left, then advances; steps 3 and 5 send no event here.
     * updateStepUi undoes the advance into step 3 or 5 when no type has been picked.
     */
    private void onNextClick(View view) {
        if (step == 0)
            trackScreenClick("Scalp Image", "Next");
        else if (step == 1)
            trackScreenClick("Hair Image", "Next");
        else if (step == 2)
            trackScreenClick("Scalp Analysis", "Next");
        else if (step == 4)
            trackScreenClick("Hair Analysis", "Next");


        step++;
        updateStepUi();
    }

    /**
     * Chooses the capture path by API level. From 33 it uses captureImageAndShow, which keeps the
     * bitmap in memory. From 23 to 32 it uses captureImage behind the older storage check, and
     * below 23 there is no runtime check. Without permission it only asks, so the user must press
     * Capture again after granting.
     */
    private void onCaptureClick(View view) {
        Log.e(logTag, "Your Version : " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (hasStoragePermission()) {
                    Log.e(logTag, "Hmm android 13 ya upr aate he");
                    trackCaptureClick("App");
                    captureImageAndShow();
                } else
                    requestStoragePermission();
            } else {
                if (hasStoragePermission()) {
                    trackCaptureClick("App");
                    captureImage();
                } else
                    requestStoragePermission();
            }

        } else {
            trackCaptureClick("App");
            captureImage();
        }

    }

    /**
     * Captures by snapshotting the WebView's drawing cache, so the saved JPEG is the rendered view
     * at the WebView's size. The capture-button check makes later camera presses do nothing until
     * Retake or a step change shows the button again.
     */
    private void captureImageAndShow() {
        try {
            if (binding.btnCapture.getVisibility() != View.VISIBLE) return;
            if (!cameraConnected) {
                Toast.makeText(this, "No camera connected!", Toast.LENGTH_SHORT).show();
                return;
            } else if (!signalThread.isRunning()) {
                Toast.makeText(this, "No camera connected!", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.i(logTag, "in the captureAndSave");

            binding.webView.setDrawingCacheEnabled(true);
            Bitmap fnlBmp = Bitmap.createBitmap(binding.webView.getDrawingCache());
            binding.webView.setDrawingCacheEnabled(false);
            binding.webView.getSettings();
            binding.webView.getSettings().setLoadWithOverviewMode(true);
            binding.webView.getSettings().setUseWideViewPort(true);
            binding.webView.getSettings().setBuiltInZoomControls(false);
            binding.webView.getSettings().setPluginState(WebSettings.PluginState.ON);

            String prfx = getString(R.string.app_name);
            // Names are the app name, the current time in milliseconds and the literal "type"; at
            // time 12345 this gives <app_name>_12345_type.jpg inside imageDirectory.
            String saveImgFileName = prfx + "_" + System.currentTimeMillis() + "_" + "type" + ".jpg";
            String imagePath = imageDirectory.getAbsolutePath() + "/" + saveImgFileName;

            //save the bitmap
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(imagePath);

                // Use the compress method on the BitMap object to write image to the OutputStream
                fnlBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (FileNotFoundException e) {
                Log.d(logTag, "File not found: " + e.getMessage());
                return;
            } catch (IOException e) {
                Log.d(logTag, "Error accessing file: " + e.getMessage());
                return;
            }
            ImageItem item = new ImageItem(imagePath);
            // Step 1 stores the hair capture and any other step stores the scalp one. The bitmap
            // is kept on the item as well as written to disk, and a new ImageItem replaces any
            // earlier label and position.
            if (step == 1) {
                hairCapture = new ImageItem(imagePath);
                hairCapture.setBitmap(fnlBmp);
                hairCapture.setName("Hair");
            } else {
                scalpCapture = new ImageItem(imagePath);
                scalpCapture.setBitmap(fnlBmp);
                scalpCapture.setName("Scalp");
            }
            binding.ivCapturedImage.setImageBitmap(fnlBmp);
            binding.ivCapturedImage.setVisibility(View.VISIBLE);
            binding.btnCapture.setVisibility(View.GONE);
            binding.btnRetake.setVisibility(View.VISIBLE);
            binding.btnNext.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Image Captured!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs the same checks, capture and save as captureImageAndShow. Here the bitmap is
     * recycled right after compression, and Glide loads the preview back from the file as a 0.3
     * thumbnail, so no full bitmap stays on the ImageItem.
     */
    private void captureImage() {
        try {
            Log.e(logTag, "Hmm android 13 se niche aate he");
            if (binding.btnCapture.getVisibility() != View.VISIBLE) return;
            if (!cameraConnected) {
                Toast.makeText(this, "No camera connected!", Toast.LENGTH_SHORT).show();
                return;
            } else if (!signalThread.isRunning()) {
                Toast.makeText(this, "No camera connected!", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.i(logTag, "in the captureAndSave");

            binding.webView.setDrawingCacheEnabled(true);
            Bitmap fnlBmp = Bitmap.createBitmap(binding.webView.getDrawingCache());
            binding.webView.setDrawingCacheEnabled(false);
            binding.webView.getSettings();
            binding.webView.getSettings().setLoadWithOverviewMode(true);
            binding.webView.getSettings().setUseWideViewPort(true);
            binding.webView.getSettings().setBuiltInZoomControls(false);
            binding.webView.getSettings().setPluginState(WebSettings.PluginState.ON);

            String prfx = getString(R.string.app_name);
            String saveImgFileName = prfx + "_" + System.currentTimeMillis() + "_" + "type" + ".jpg";
            String imagePath = imageDirectory.getAbsolutePath() + "/" + saveImgFileName;

            //save the bitmap
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(imagePath);

                // Use the compress method on the BitMap object to write image to the OutputStream
                fnlBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // After recycle the bitmap may not be drawn again, which is why the preview below
                // comes from the saved file.
                fnlBmp.recycle();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            Uri destinationUri = Uri.fromFile(new File(imagePath));
            ImageItem item = new ImageItem(imagePath);
            if (step == 1) {
                hairCapture = new ImageItem(imagePath);
                hairCapture.setName("Hair");
            } else {
                scalpCapture = new ImageItem(imagePath);
                scalpCapture.setName("Scalp");
            }
            Glide.with(context).load(new File(imagePath)).thumbnail(0.3f).into(binding.ivCapturedImage);
            binding.ivCapturedImage.setVisibility(View.VISIBLE);
            binding.btnCapture.setVisibility(View.GONE);
            binding.btnRetake.setVisibility(View.VISIBLE);
            binding.btnNext.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Image Captured!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From API 33 only READ_MEDIA_IMAGES is checked; below that, both WRITE_ and
     * READ_EXTERNAL_STORAGE must be granted. The read result is computed either way but used only
     * in the older branch.
     */
    private boolean hasStoragePermission() {
        boolean isReadExternalPermissionPrevilledge = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;

        } else {
            return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && isReadExternalPermissionPrevilledge;
        }
    }

    /**
     * Identifies this activity's request when onRequestPermissionsResult is called.
     */
    private static final int PERMISSION_REQUEST_CODE = 1995;

    // Opens and closes an output stream on the URI returned by the started activity.
    ActivityResultLauncher<Intent> storageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Uri treeUri = result.getData().getData();
                        try {
                            OutputStream outputStream = getContentResolver().openOutputStream(treeUri);
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (IOException e) {

                        }
                    }
                }
            });

    /**
     * Creates the image folder, loads the stream page and starts the SignalThread. On API 23 and
     * up this happens only when storage permission is held; otherwise it asks, and
     * onRequestPermissionsResult repeats the same setup after a grant. The two API 23+ branches
     * differ only in their log text.
     */
    private void loadCameraStream() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (hasStoragePermission()) {
                    Log.e("fdsafasdf", "Tiramashu");
                    // The folder is <Pictures>/<app_name>/images. When it has to be created, the
                    // stored diagnosis images are cleared first through DiagnosisPrefs, so a
                    // missing folder also resets that list.
                    imageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), getString(R.string.app_name) + "/images");
                    if (!imageDirectory.exists()) {
                        DiagnosisPrefs.saveDiagnosisImages(null);
                        imageDirectory.mkdirs();
                    }
                    // The page is a single img tag pointing at port 8196 of the camera host. The
                    // host is read from the buyume.camera.host system property and defaults to
                    // 10.10.1.1. Height is 90% here, against 100% in the pre-23 and
                    // permission-result copies.
                    binding.webView.loadData("<html><body><img style='-webkit-user-select: none;max-width: 100%;margin-top:-10px;margin-left:-10px;height:90%' src='" + "http://" + System.getProperty("buyume.camera.host", "10.10.1.1") + ":8196/videostream.asf" + "'></body></html>", "text/html", "UTF-8");
                    binding.webView.getSettings().setUseWideViewPort(true);

                    // createCameraConnection stops and replaces any earlier thread, so
                    // startListening always acts on the new one.
                    createCameraConnection();
                    signalThread.startListening();
                    Log.e("fdsafasdf", "Connecting");
                } else {
                    requestStoragePermission();
                }
            } else {
                if (hasStoragePermission()) {
                    Log.e("fdsafasdf", "Below on Tiramashu");
                    imageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), getString(R.string.app_name) + "/images");
                    if (!imageDirectory.exists()) {
                        DiagnosisPrefs.saveDiagnosisImages(null);
                        imageDirectory.mkdirs();
                    }
                    binding.webView.loadData("<html><body><img style='-webkit-user-select: none;max-width: 100%;margin-top:-10px;margin-left:-10px;height:90%' src='" + "http://" + System.getProperty("buyume.camera.host", "10.10.1.1") + ":8196/videostream.asf" + "'></body></html>", "text/html", "UTF-8");
                    binding.webView.getSettings().setUseWideViewPort(true);

                    createCameraConnection();
                    signalThread.startListening();
                    Log.e("fdsafasdf", "Connecting");
                } else {
                    requestStoragePermission();
                }
            }
        } else {

            // Below API 23, storage permission is granted at install, so the setup runs without a
            // check.
            imageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), getString(R.string.app_name) + "/images");
            if (!imageDirectory.exists()) {
                DiagnosisPrefs.saveDiagnosisImages(null);
                imageDirectory.mkdirs();
            }

            binding.webView.loadData("<html><body><img style='-webkit-user-select: none;max-width: 100%;margin-top:-10px;margin-left:-10px;height:100%' src='" + "http://" + System.getProperty("buyume.camera.host", "10.10.1.1") + ":8196/videostream.asf" + "'></body></html>", "text/html", "UTF-8");
            binding.webView.getSettings().setUseWideViewPort(true);

            createCameraConnection();
            signalThread.startListening();
        }
    }

    /**
     * The rationale check only changes the log line; the permissions are requested in both cases.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(ScalpHairActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i(logTag, "Displaying permission rationale to provide additional context.");
        } else {
            Log.i(logTag, "Requesting permission");
        }
        requestStoragePermissions();
    }

    /**
     * Stops any earlier SignalThread and builds a new one, with a main-thread handler. Its
     * messages act as a capture press from the camera hardware and are tracked as "SmartCam". They
     * are ignored once the thread stops running.
     */
    private void createCameraConnection() {
        if (signalThread != null) signalThread.stopListening();
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                if (signalThread.isRunning()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (hasStoragePermission()) {
                                Log.e(logTag, "Hmm android 13 ya upr aate he");
                                trackCaptureClick("SmartCam");
                                captureImageAndShow();
                            } else
                                requestStoragePermission();
                        } else {
                            if (hasStoragePermission()) {
                                trackCaptureClick("SmartCam");
                                captureImage();
                            } else
                                requestStoragePermission();
                        }

                    } else {
                        trackCaptureClick("SmartCam");
                        captureImage();
                    }
                }
                Log.e("handler", message.toString());
                return false;
            }
        });
        signalThread = new SignalThread(handler, this);
    }

    /**
     * From API 33, READ_MEDIA_IMAGES takes the place of the read permission in the request. Both
     * branches use the same request code.
     */
    private void requestStoragePermissions() {

        // Request permission. It's possible this can be auto answered if device policy
        // sets the permission in a given state or the user denied the request
        // previously and ticked the 'Don't ask again' checkbox.
        Log.i(logTag, "Requesting permission startSmsPermissionRequest");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(ScalpHairActivity.this, new String[]{

                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_MEDIA_IMAGES,
            }, PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(ScalpHairActivity.this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            }, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked. On a grant it repeats loadCameraStream's setup with a
        // 100% image height.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                Log.i(logTag, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(logTag, "on permission granted");
                imageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), getString(R.string.app_name) + "/images");
                if (!imageDirectory.exists()) {
                    DiagnosisPrefs.saveDiagnosisImages(null);
                    imageDirectory.mkdirs();
                }
                binding.webView.loadData("<html><body><img style='-webkit-user-select: none;max-width: 100%;margin-top:-10px;margin-left:-10px;height:100%' src='" + "http://" + System.getProperty("buyume.camera.host", "10.10.1.1") + ":8196/videostream.asf" + "'></body></html>", "text/html", "UTF-8");
                binding.webView.getSettings().setUseWideViewPort(true);

                createCameraConnection();
                signalThread.startListening();
            } else {
                Log.i(logTag, "on permission denied");
                // The first result is the write permission, which Android 13 and up never grant,
                // so the stream loads if the image permission was granted. A real denial is not
                // asked again here, which would loop on a permanent denial; Capture asks again.
                if (hasStoragePermission())
                    loadCameraStream();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // A null token matches every callback and message, so the delayed finish is dropped
        // without keeping a reference to it.
        resultHandler.removeCallbacksAndMessages(null);
        // Dismissed here so the non-cancelable result dialog does not outlive the activity's
        // window.
        if (resultDialog != null) resultDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Listening stops whenever the screen is left; onResume restarts it only during the two
     * capture steps.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != signalThread) {
            signalThread.stopListening();
        }
    }

    public String getGatewayIp() {
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int address = manager.getDhcpInfo().gateway;

        // Convert little-endian to big-endian if needed
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            address = Integer.reverseBytes(address);
        }

        // toByteArray gives the shortest two's-complement form. That is four bytes for the example
        // above but one byte for 0, when there is no gateway. Any length other than four makes
        // getByAddress throw.
        byte[] addressBytes = BigInteger.valueOf(address).toByteArray();

        try {
            InetAddress inetAddress = InetAddress.getByAddress(addressBytes);
            return inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            Log.e("Wifi Class", "Error getting Hotspot IP address ", e);
        }

        // After that failure the literal text "null" is returned, not a null reference; the
        // 10.10.1 prefix checks then treat it as not connected.
        return "null";
    }

    /**
     * From step 2 on there is nothing to capture, so nothing is restarted. During capture a
     * stopped thread is rebuilt, and an earlier page error takes the same path as tapping Retry.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (step > 1) return;
        if (null != signalThread && !signalThread.isRunning()) {
            createCameraConnection();
            signalThread.startListening();

        }
        if (pageError) {
            binding.btnRetry.performClick();
        }
    }

    /**
     * The work is posted to the UI thread because the views it changes may only be touched there.
     */
    @Override
    public void onError() {
        runOnUiThread(this::onConnectionChecked);

    }

    /**
     * A SignalThread error switches to the disconnected layout only when the gateway lacks the
     * camera prefix; on the camera's Wi-Fi the current layout is kept.
     */
    private void onConnectionChecked() {
        String ip = getGatewayIp();
        if (null != ip) {
            Log.e("dfsaf", ip);
        }
        if (ip == null || !ip.contains("10.10.1")) {
            dismissProgressDialog();
            binding.pbLoading.setVisibility(View.GONE);
            cameraConnected = false;
            binding.btnRetry.setVisibility(View.VISIBLE);
            binding.layoutConnected.setVisibility(View.GONE);
            binding.layoutDisconnected.setVisibility(View.VISIBLE);
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * A successful signal only hides Retry; the connected layout itself is set by onPageFinished.
     */
    @Override
    public void onSuccess() {
        runOnUiThread(this::hideRetryButton);
    }

    private void hideRetryButton() {
        binding.btnRetry.setVisibility(View.GONE);

    }

    /**
     * Entering step 3 or 5 without a picked type undoes the advance and shows a toast, leaving the
     * screen unchanged; this check is skipped if that part has no capture. Otherwise every
     * indicator is reset to its idle look and the branch for the step sets what differs. The
     * current label gets #032A56 and the rest #B2B2B2.
     */
    void updateStepUi() {

        if (step == 3 && scalpCapture != null && scalpCapture.getLabel() == null) {
            step--;
            Toast.makeText(context, "Please select your matching scalp", Toast.LENGTH_SHORT).show();
            return;
        }
        if (step == 5 && hairCapture != null && hairCapture.getLabel() == null) {
            Toast.makeText(context, "Please select your matching hair", Toast.LENGTH_SHORT).show();
            step--;
            return;
        }

        binding.btnRetake.setVisibility(View.GONE);
        binding.ivCapturedImage.setVisibility(View.GONE);
        binding.btnCapture.setVisibility(View.VISIBLE);
        binding.ivStep1.setImageResource(R.drawable.circle_selected);
        binding.ivStep3.setImageResource(R.drawable.circle_unselected);
        binding.ivStep2.setImageResource(R.drawable.circle_unselected);
        binding.ivStep4.setImageResource(R.drawable.circle_unselected);
        binding.ivStep5.setImageResource(R.drawable.circle_unselected);
        binding.tvStep1.setTextColor(Color.parseColor("#032A56"));
        binding.tvStep2.setTextColor(Color.parseColor("#B2B2B2"));
        binding.tvStep3.setTextColor(Color.parseColor("#B2B2B2"));
        binding.tvStep4.setTextColor(Color.parseColor("#B2B2B2"));
        binding.tvStep5.setTextColor(Color.parseColor("#B2B2B2"));
        binding.layoutInfo.setVisibility(View.GONE);
        binding.lineStep1.setBackgroundResource(R.color.line_grey);
        binding.lineStep2.setBackgroundResource(R.color.line_grey);
        binding.lineStep3.setBackgroundResource(R.color.line_grey);
        binding.lineStep4.setBackgroundResource(R.color.line_grey);
        if (step == 0) {
            binding.tvCameraHint.setText("Point the camera to your scalp \nto start analysis");
            showCameraHint();
            binding.tvTitle.setText("Scalp Analysis");
        } else if (step == 1) {
            binding.tvCameraHint.setText("Point the camera to your hair \nto start analysis");
            showCameraHint();
            binding.ivStep1.setImageResource(R.drawable.blue_check);
            binding.ivStep2.setImageResource(R.drawable.circle_selected);
            binding.tvStep1.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep2.setTextColor(Color.parseColor("#032A56"));
            binding.btnCapture.setVisibility(View.VISIBLE);
            binding.btnNext.setVisibility(View.GONE);
            binding.btnRetake.setVisibility(View.GONE);
            binding.tvTitle.setText("Hair Analysis");
            binding.lineStep1.setBackgroundResource(R.color.app_blue);
            hideAnalysisPage();
        } else if (step == 2) {
            binding.layoutAnalysis.setVisibility(View.VISIBLE);
            binding.ivStep1.setImageResource(R.drawable.blue_check);
            binding.ivStep2.setImageResource(R.drawable.blue_check);
            binding.ivStep3.setImageResource(R.drawable.circle_selected);
            binding.tvStep1.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep3.setTextColor(Color.parseColor("#032A56"));
            binding.btnCapture.setVisibility(View.GONE);
            binding.btnNext.setVisibility(View.VISIBLE);
            binding.btnRetake.setVisibility(View.GONE);
            binding.tvTitle.setText("Scalp Analysis");
            binding.lineStep1.setBackgroundResource(R.color.app_blue);
            binding.lineStep2.setBackgroundResource(R.color.app_blue);
            binding.tvSelectPrompt.setText("Select the closest match to your Scalp");
            showAnalysisPage();
        } else if (step == 3) {
            binding.layoutAnalysis.setVisibility(View.VISIBLE);
            binding.ivStep1.setImageResource(R.drawable.blue_check);
            binding.ivStep2.setImageResource(R.drawable.blue_check);
            binding.ivStep3.setImageResource(R.drawable.green_outline);
            binding.tvStep1.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep2.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep3.setTextColor(Color.parseColor("#032A56"));
            binding.btnCapture.setVisibility(View.GONE);
            binding.btnNext.setVisibility(View.VISIBLE);
            binding.btnRetake.setVisibility(View.GONE);
            binding.tvTitle.setText("Scalp Analysis");
            binding.lineStep1.setBackgroundResource(R.color.app_blue);
            binding.lineStep2.setBackgroundResource(R.color.app_blue);
            binding.tvSelectPrompt.setText("Select the closest match to your Scalp");
            showComparisonDialog();
        } else if (step == 4) {
            binding.layoutAnalysis.setVisibility(View.VISIBLE);
            binding.ivStep1.setImageResource(R.drawable.blue_check);
            binding.ivStep2.setImageResource(R.drawable.blue_check);
            binding.ivStep3.setImageResource(R.drawable.blue_check);
            binding.ivStep4.setImageResource(R.drawable.circle_selected);
            binding.tvStep1.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep2.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep3.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep4.setTextColor(Color.parseColor("#032A56"));
            binding.btnCapture.setVisibility(View.GONE);
            binding.btnNext.setVisibility(View.VISIBLE);
            binding.btnRetake.setVisibility(View.GONE);
            binding.tvTitle.setText("Hair Analysis");
            binding.lineStep1.setBackgroundResource(R.color.app_blue);
            binding.lineStep2.setBackgroundResource(R.color.app_blue);
            binding.lineStep3.setBackgroundResource(R.color.app_blue);
            showAnalysisPage();
            binding.tvSelectPrompt.setText("Select the closest match to your Hair");
            // Leaving the camera's Wi-Fi here matters because confirming step 5 will not continue
            // while the phone is still joined to the camera network. The listener callbacks do
            // nothing, and any exception is only printed.
            try {
                if (SmartCameraManager.getInstance(context).isConnectedTo("Buyume Smart Camera")) {
                    SmartCameraManager.getInstance(context).disconnect("Buyume Smart Camera", new connection.ConnectionListener() {
                        @Override
                        public void onConnected() {
                        }

                        @Override
                        public void onConnectionFailed(connection.ErrorCode error) {
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (step == 5) {
            binding.layoutAnalysis.setVisibility(View.VISIBLE);
            binding.ivStep1.setImageResource(R.drawable.blue_check);
            binding.ivStep2.setImageResource(R.drawable.blue_check);
            binding.ivStep3.setImageResource(R.drawable.blue_check);
            binding.ivStep4.setImageResource(R.drawable.green_outline);
            binding.tvStep1.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep2.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep3.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep4.setTextColor(Color.parseColor("#032A56"));
            binding.btnCapture.setVisibility(View.GONE);
            binding.btnNext.setVisibility(View.VISIBLE);
            binding.btnRetake.setVisibility(View.GONE);
            binding.tvTitle.setText("Hair Analysis");
            binding.lineStep1.setBackgroundResource(R.color.app_blue);
            binding.lineStep2.setBackgroundResource(R.color.app_blue);
            binding.lineStep3.setBackgroundResource(R.color.app_blue);
            binding.tvSelectPrompt.setText("Select the closest match to your Hair");
            showComparisonDialog();
        } else if (step == 6) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("screenName", "Scalp Analysis");
                jsonObject.put("subScreenName", "Hair Analysis");
                jsonObject.put("clickText", "Confirm");
                if (hairCapture != null && hairCapture.getLabel() != null) {
                    jsonObject.put("scalpImageCategory", hairCapture.getLabel());
                }
                sendReactEvent("smartCamExploreActivity", jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

            sendResultToReact();
        }
    }

    private void hideCameraHint() {
        binding.tvCameraHint.setVisibility(View.GONE);
    }

    /**
     * The hint hides itself after 3 s. Each call posts another delayed hide without removing the
     * earlier ones.
     */
    private void showCameraHint() {
        binding.tvCameraHint.setVisibility(View.VISIBLE);
        new Handler().postDelayed(this::hideCameraHint, 3000);
    }

    /**
     * Swaps the camera layout for the analysis layout and rebuilds the option list for the current
     * step.
     */
    private void showAnalysisPage() {
        analysisShown = true;
        binding.layoutAnalysis.setVisibility(View.VISIBLE);
        binding.layoutCamera.setVisibility(View.GONE);
        showResultList();
    }

    private void hideAnalysisPage() {
        analysisShown = false;
        binding.layoutAnalysis.setVisibility(View.GONE);
        binding.layoutCamera.setVisibility(View.VISIBLE);
    }

    /**
     * Builds four options for step 2 (scalp) or step 4 (hair) and shows the user's capture cropped
     * to a circle. It also clears the previous label, so a new pick is needed before Next gets
     * past the step 3 or 5 check. Taps are routed to onResultItemSelected.
     */
    private void showResultList() {
        resultItems = new ArrayList<>();
        binding.ivSelectedOption.setVisibility(View.GONE);
        binding.tvSelectedOption.setText("");
        if (step == 2 && scalpCapture != null) {
            BaseRequestOptions<RequestOptions> requestOptions = new RequestOptions();
            requestOptions.circleCrop();
            Glide.with(context).load(new File(scalpCapture.getPath())).apply(requestOptions).into(binding.ivUserImage);
        } else if (step == 4 && scalpCapture != null) {
            BaseRequestOptions<RequestOptions> requestOptions = new RequestOptions();
            requestOptions.circleCrop();
            Glide.with(context).load(new File(hairCapture.getPath())).apply(requestOptions).into(binding.ivUserImage);
        }
        if (step == 4) {
            hairCapture.setLabel(null);
            // List order matters: onResultItemSelected maps indexes 0 to 3 to reference drawables
            // by position, so a change of order here needs the same change there.
            resultItems.add(new CompareItem(R.drawable.healthy, "Healthy", "Shiny hair with a smooth texture and clean-cut ends or tapered tips is generally perceived to be healthy."));
            resultItems.add(new CompareItem(R.drawable.dry_hair, "Dry", "Dry hair is hair that does not have enough moisture and oil to maintain its normal sheen and texture."));
            resultItems.add(new CompareItem(R.drawable.dull_hair, "Dull", "Dull hair tends to have certain characteristics: It typically lacks luster, has a rough or coarse feeling, and might look frizzy or feel heavy."));
            resultItems.add(new CompareItem(R.drawable.damaged_hair, "Damaged", "Hair damage is more than just split ends. Extremely damaged hair develops cracks in the outside layer (cuticle)."));
        } else if (step == 2) {
            scalpCapture.setLabel(null);
            resultItems.add(new CompareItem(R.drawable.dandruf, "Dandruff", "Dandruff is a common scalp condition that that causes flaky skin and an itchy scalp."));
            resultItems.add(new CompareItem(R.drawable.oily, "Oily", "The oily scalp can definitely lead to hair loss in a lot of cases."));
            resultItems.add(new CompareItem(R.drawable.sensitive, "Sensitive", "Common symptoms of sensitive scalp are burning, stinging, dry scalp, vague discomfort in the scalp, and sometimes, the trichodynia."));
            resultItems.add(new CompareItem(R.drawable.hail_loss, "Hair loss", "Hair loss (alopecia) can affect just your scalp or your entire body, and it can be temporary or permanent."));
        }
        binding.ivReferenceImage.setImageDrawable(null);
        resultAdapter = new DiagnosisImageAdapter(context, resultItems);
        resultAdapter.setOnItemClickListener(this::onResultItemSelected);
        binding.rvOptions.setAdapter(resultAdapter);
    }

    /**
     * Stores the pick on the capture for the current part. The title becomes the label, and a
     * reference drawable id is saved through setPosition for showComparisonDialog to show beside
     * the user's image. For example, tapping index 1 at step 2 shows "Oily Scalp", stores
     * ic_scalp_oily and sets the label to "Oily".
     */
    private void onResultItemSelected(int pos) {
        binding.ivSelectedOption.setVisibility(View.VISIBLE);
        binding.ivSelectedOption.setImageResource(resultItems.get(pos).getImageResource());
        if (step == 4) {
            binding.tvSelectedOption.setText(resultItems.get(pos).getTitle() + " Hair");
            if (pos == 0) {
                binding.ivReferenceImage.setImageResource(R.drawable.ic_hair_health);
                hairCapture.setPosition(R.drawable.ic_hair_health);
            } else if (pos == 1) {
                binding.ivReferenceImage.setImageResource(R.drawable.ic_hair_dry);
                hairCapture.setPosition(R.drawable.ic_hair_dry);

            } else if (pos == 2) {
                binding.ivReferenceImage.setImageResource(R.drawable.ic_hair_dull);
                hairCapture.setPosition(R.drawable.ic_hair_dull);

            } else if (pos == 3) {
                binding.ivReferenceImage.setImageResource(R.drawable.ic_hair_damaged);
                hairCapture.setPosition(R.drawable.ic_hair_damaged);

            }
            hairCapture.setLabel(resultItems.get(pos).getTitle());

        } else if (step == 2) {
            binding.tvSelectedOption.setText(resultItems.get(pos).getTitle() + " Scalp");
            if (pos == 0) {
                binding.ivReferenceImage.setImageResource(R.drawable.ic_scalp_dandruff);
                scalpCapture.setPosition(R.drawable.ic_scalp_dandruff);

            } else if (pos == 1) {
                binding.ivReferenceImage.setImageResource(R.drawable.ic_scalp_oily);
                scalpCapture.setPosition(R.drawable.ic_scalp_oily);
            } else if (pos == 2) {
                binding.ivReferenceImage.setImageResource(R.drawable.ic_scalp_sensitive);
                scalpCapture.setPosition(R.drawable.ic_scalp_sensitive);
            } else if (pos == 3) {
                binding.ivReferenceImage.setImageResource(R.drawable.ic_scalp_hairloss);
                scalpCapture.setPosition(R.drawable.ic_scalp_hairloss);

            }
            scalpCapture.setLabel(resultItems.get(pos).getTitle());

        }
    }

    /**
     * Full-screen and not cancelable, so only its close, Go Back and Confirm buttons leave it;
     * each call dismisses an earlier instance first. Step 3 shows the scalp capture next to its
     * chosen reference, and step 5 does the same for hair.
     */
    private void showComparisonDialog() {
        if (comparisonDialog != null) comparisonDialog.dismiss();
        comparisonDialog = new Dialog(context, R.style.Theme_Dialog);
        comparisonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        comparisonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        comparisonDialog.setContentView(R.layout.layout_comparison_dialog);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(comparisonDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        comparisonDialog.getWindow().setAttributes(layoutParams);
        comparisonDialog.setCancelable(false);
        comparisonDialog.show();

        //initialize
        ImageView close = comparisonDialog.findViewById(R.id.ivClose);
        ImageView compare = comparisonDialog.findViewById(R.id.iv_compare1);
        ImageView savedCompare = comparisonDialog.findViewById(R.id.iv_compare2);
        Button goBack = comparisonDialog.findViewById(R.id.btnGoBack);
        Button confirm = comparisonDialog.findViewById(R.id.btnConfirm);
        TextView yoursText = comparisonDialog.findViewById(R.id.tv_your);
        TextView scalpText = comparisonDialog.findViewById(R.id.tv_scalp);
        if (step == 3) {
            Log.e("afsdfafs", new Gson().toJson(scalpCapture));
            scalpText.setText(scalpCapture.getLabel() + " Scalp");
            savedCompare.setImageResource(scalpCapture.getPosition());
            Glide.with(context).load(new File(scalpCapture.getPath())).thumbnail(0.3f).into(compare);
            yoursText.setText("Your Scalp");

        } else if (step == 5) {
            Log.e("afsdfafs", new Gson().toJson(hairCapture));
            yoursText.setText("Your Hair");
            scalpText.setText(hairCapture.getLabel() + " Hair");
            savedCompare.setImageResource(hairCapture.getPosition());
            Glide.with(context).load(new File(hairCapture.getPath())).thumbnail(0.3f).into(compare);
        }
        close.setOnClickListener(this::onComparisonClose);
        goBack.setOnClickListener(this::onComparisonGoBack);
        confirm.setOnClickListener(this::onComparisonConfirm);

    }

    /**
     * Returns from the dialog to the list step, 3 to 2 or 5 to 4. updateStepUi then rebuilds the
     * list, which clears the earlier pick, so the user must choose again.
     */
    void onComparisonClose(View view) {
        step--;
        retakeRequested = true;
        if (step == 2) {
            binding.ivStep3.setImageResource(R.drawable.circle_selected);
        }
        if (step == 4) {
            binding.ivStep4.setImageResource(R.drawable.circle_selected);
        }
        comparisonDialog.dismiss();
        updateStepUi();
    }

    /**
     * Works like closing, but also cancels any network toast still on screen from a failed
     * confirm.
     */
    void onComparisonGoBack(View view) {

        step--;
        retakeRequested = true;
        if (step == 2) {
            binding.ivStep3.setImageResource(R.drawable.circle_selected);
        }
        if (step == 4) {
            binding.ivStep4.setImageResource(R.drawable.circle_selected);
        }
        comparisonDialog.dismiss();
        if (toast != null) {
            toast.cancel();
        }
        updateStepUi();
    }

    /**
     * Moves one step forward. Going from 5 to 6 first needs the phone to be off the camera's
     * Wi-Fi, on a connected network and able to reach the internet. Each failure shows a toast and
     * sets the step back to 5 with the dialog still open.
     */
    void onComparisonConfirm(View view) {
        step++;
        if (step == 6) {

            if (isSmartCameraConnected(context)) {
                showToast("Please disconnect Lumora smart camera's Wi-Fi & connect with your mobile data/Wi-Fi.");
                step--;
                return;
            } else if (!isNetworkAvailable(context)) {
                showToast("Please connect with your mobile data/Wi-Fi.");
                step--;
                return;
            } else {
                // For this manufacturer the internet check runs as a WifiCheckTask, and the method
                // returns with step at 6 and the dialog open. WifiCheckCallback then completes or
                // undoes the step. After 2.5 s the task is cancelled unless backPressed was set.
                if (Build.MANUFACTURER != null && Build.MANUFACTURER.equals("OnePlus")) {
                    WifiCheckTask wifiAsyncTask = new WifiCheckTask(context, new WifiCheckCallback(this));

                    wifiAsyncTask.execute();
                    new Handler().postDelayed(() -> cancelCheckTask(wifiAsyncTask), 2500);
                    return;
                } else if (!hasInternetAccess(context)) {
                    showToast("Please connect with internet.");
                    step--;
                    return;
                }
            }
        }
        comparisonDialog.dismiss();
        // At step 4 the scalp pick has just been confirmed, so its label is tracked before the
        // hair list is drawn.
        if (step == 4) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("screenName", "Scalp Analysis");
                jsonObject.put("subScreenName", "Scalp Analysis");
                jsonObject.put("clickText", "Confirm");
                if (scalpCapture != null && scalpCapture.getLabel() != null) {
                    jsonObject.put("scalpImageCategory", scalpCapture.getLabel());
                }
                sendReactEvent("smartCamExploreActivity", jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        updateStepUi();
    }

    /**
     * Skipped once backPressed is true. WifiCheckCallback sets it when a result arrives, and any
     * earlier Back press also sets it.
     */
    private void cancelCheckTask(WifiCheckTask wifiAsyncTask) {
        if (backPressed) return;
        wifiAsyncTask.cancel(true);
    }

    /**
     * Asks SmartCameraManager whether the phone is joined to the network named by
     * cameraNetworkName.
     */
    private Boolean isSmartCameraConnected(Context context) {
        return SmartCameraManager.getInstance(context).isConnectedTo(cameraNetworkName);
    }

    /**
     * Does nothing without a scalp capture. Otherwise it marks every step done with the result dot
     * current and emits the scalp and hair labels to React as "eventName". It then shows a
     * non-cancelable wait dialog before finishToRecommendation.
     */
    private void sendResultToReact() {
        try {
            if (scalpCapture == null) return;

            binding.layoutAnalysis.setVisibility(View.VISIBLE);
            binding.ivStep1.setImageResource(R.drawable.blue_check);
            binding.ivStep2.setImageResource(R.drawable.blue_check);
            binding.ivStep3.setImageResource(R.drawable.blue_check);
            binding.ivStep4.setImageResource(R.drawable.blue_check);
            binding.ivStep5.setImageResource(R.drawable.circle_selected);
            binding.tvStep1.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep2.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep3.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep4.setTextColor(Color.parseColor("#B2B2B2"));
            binding.tvStep5.setTextColor(Color.parseColor("#032A56"));
            binding.btnCapture.setVisibility(View.GONE);
            binding.btnNext.setVisibility(View.GONE);
            binding.btnRetake.setVisibility(View.GONE);
            binding.tvTitle.setText("Result");
            binding.lineStep1.setBackgroundResource(R.color.app_blue);
            binding.lineStep2.setBackgroundResource(R.color.app_blue);
            binding.lineStep3.setBackgroundResource(R.color.app_blue);
            binding.lineStep4.setBackgroundResource(R.color.app_blue);
            WritableMap params = Arguments.createMap();

            params.putString("scalp", scalpCapture.getLabel());
            params.putString("hair", hairCapture.getLabel());
            Log.e("afsdfasf", new Gson().toJson(hairCapture));
            Log.e("afsdfasf", new Gson().toJson(scalpCapture));
            Log.e("afsdfasf", params.toString());
            ReactInstanceManager instanceManager = ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
            ReactContext reactContext = instanceManager.getCurrentReactContext();

            // If no React context exists yet, the listener emits the same map once the instance
            // manager creates one, so the result is not dropped.
            if (reactContext != null) {

                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("eventName", params);

            } else {

                // Emit once the React context has been created
                instanceManager.addReactInstanceEventListener(initializedContext -> emitResultEvent(initializedContext, params, initializedContext));

            }

            // Also held in resultDialog so that onDestroy can dismiss it if the activity goes away
            // during the wait.
            ProgressDialog progressDialog = new ProgressDialog(context);
            resultDialog = progressDialog;
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The 5 s delay happens before the recommendation screen opens and this activity
            // finishes; a destroy before then removes the dialog and the pending step.
            resultHandler.postDelayed(() -> {
                finishToRecommendation(progressDialog);
            }, 5000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calling finish() after startActivity removes this screen, so Back from the recommendations
     * does not return to the wizard.
     */
    private void finishToRecommendation(ProgressDialog progressDialog) {
        progressDialog.dismiss();
        Log.e("handle event scalp", "Finish hua he");
        startActivity(new Intent(context, RecomendationActivity.class));
        finish();
    }

    private static void emitResultEvent(ReactContext reactContext,
                                        WritableMap params,
                                        ReactContext reactContext1) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("eventName", params);
    }

    /**
     * Blocks the calling thread for up to the 1.5 s connect and 1.5 s read timeouts. Only an HTTP
     * 200 response counts as online.
     */
    private Boolean hasInternetAccess(Context context) {
        try {
            if (isNetworkAvailable(context)) {
                try {
                    // The probe URL can be replaced through the buyume.internet.check.url system
                    // property; any other status than 200, redirects included, counts as offline.
                    HttpURLConnection urlc = (HttpURLConnection) (new URL(System.getProperty("buyume.internet.check.url", "https://www.google.com")).openConnection());
                    urlc.setRequestProperty("User-Agent", "Test");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(1500);
                    urlc.setReadTimeout(1500);
                    urlc.connect();
                    Log.d("classTag", "hasInternetConnected: ${(connection.responseCode == 200)}");

                    boolean online = urlc.getResponseCode() == 200;
                    urlc.disconnect();
                    return online;

                } catch (IOException e) {
                    // A timeout or refused connection lands here, and the method then returns
                    // false.
                    Log.e("classTag", "Error checking internet connection", e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * With no active network it returns false; otherwise the active network's connected flag
     * decides.
     */
    private Boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        Log.d("classTag", "hasNetworkAvailable: ${(network != null)}");
        if (network == null)
            return false;
        else
            return network.isConnected();
    }

    /**
     * The sub-screen follows the capture step: 0 reports the scalp image and any other step the
     * hair image. The platform is "App" for the on-screen button and "SmartCam" for a camera
     * press.
     */
    private void trackCaptureClick(String platform) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("screenName", "Scalp Analysis");
            if (step == 0)
                jsonObject.put("subScreenName", "Scalp Image");
            else
                jsonObject.put("subScreenName", "Hair Image");

            jsonObject.put("clickText", "Capture");
            jsonObject.put("platform", platform);
            sendReactEvent("smartCamExploreActivity", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the Next and Re-take handlers; any failure is printed and the click goes on
     * unaffected.
     */
    private void trackScreenClick(String subScreenName, String clickText) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("screenName", "Scalp Analysis");
            jsonObject.put("subScreenName", subScreenName);
            jsonObject.put("clickText", clickText);
            sendReactEvent("smartCamExploreActivity", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wraps the JSON as a string under "parameters", together with the event name, and emits it as
     * "HairEvent". It uses the current React context directly, without the wait that
     * sendResultToReact has. Every caller in this class wraps the call in a catch for Exception.
     */
    public void sendReactEvent(String eventName, JSONObject jsonObject) {
        WritableMap params = Arguments.createMap();
        params.putString("parameters", jsonObject.toString());
        params.putString("eventName", eventName);
        ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("HairEvent", params);

    }

    /**
     * Public and taking a View, which is the form a layout's onClick attribute needs; it behaves
     * like the back arrow.
     */
    public void backPress(View view) {
        onBackPressed();
    }
}
