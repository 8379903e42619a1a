/*
 * Shows a live camera stream inside a WebView, saves screenshots of it as JPEG files and lets the
 * user compare a chosen capture against a fixed set of hair or scalp reference conditions.
 * onCreate wires up the views and calls loadStream. Once storage permission is held, loadStream
 * creates the image folder, loads an HTML page that embeds the stream and starts a SignalThread.
 * The web client and the SignalThread callbacks then decide whether the camera counts as connected
 * by checking that the WiFi gateway address contains 10.10.1. Captures come from the capture
 * buttons or from messages delivered to the SignalThread handler, and all of them go through
 * captureAndSave, which appends to capturedImages and stores that list as JSON in DiagnosisPrefs.
 * The comparing flag switches between the capture layout and the compare layout, and the lifecycle
 * methods stop the listener on pause and restart it, or retry a failed load, on resume.
 */
package com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenbelix.buyume.R;
import com.google.gson.reflect.TypeToken;

import app.diagnosis.CompareItem;
import app.diagnosis.DiagnosisImageAdapter;
import app.diagnosis.DiagnosisPrefs;
import app.diagnosis.ImageItem;
import app.diagnosis.ImagePreviewAdapter;
import app.diagnosis.SignalThread;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HairAnalysisActivity extends AppCompatActivity implements SignalThread.Callback {

    private WebView webView;
    Button retryButton;
    /**
     * Built fresh by startConnection each time, and the web client and handler call isRunning on
     * it, so startConnection must have run before any stream check or capture message.
     */
    public SignalThread connectionManager;
    /**
     * Folder that the JPEG captures are written to. It is set only once storage permission is
     * held, by loadStream or onRequestPermissionsResult, so captureAndSave relies on one of them
     * having run.
     */
    private File imageDir;
    ImageButton captureButton;
    RecyclerView imagesRecyclerView;
    LinearLayout addImageLayout;
    TextView initialHintLabel;
    LinearLayout captureLayout;
    TextView liveLabel;
    TextView noConnectionLabel;
    ProgressBar progressBar;
    ImagePreviewAdapter imageAdapter;
    Dialog progressDialog;
    public static final String TYPE_EXTRA = HairAnalysisActivity.class.getSimpleName() + ".type";

    //lets store the images
    private List<ImageItem> capturedImages = new ArrayList<>();
    private DiagnosisImageAdapter diagnosisAdapter;
    /**
     * Four reference conditions built by setupCompareView; their positions 0 to 3 match the icon
     * choices in showDiagnosisItem.
     */
    private ArrayList<CompareItem> diagnosisItems;

    /**
     * Taken from the "type" intent extra. A value of 1 gives scalp titles; 0, the default, gives
     * hair titles and hair reference items.
     */
    int scanType = 0;
    /**
     * Set by the web client's error callbacks and cleared when a page starts loading.
     * onPageFinished reads it to decide whether to run the stream check, and onResume reads it to
     * trigger a retry.
     */
    boolean loadFailed = false;
    /**
     * True only after checkStreamUrl sees a running listener and a gateway on the camera subnet;
     * captureAndSave refuses to capture while it is false.
     */
    boolean cameraConnected = false;
    private static final String LOG_TAG = "HairAnalysisActivity";
    Handler timeoutHandler;
    Runnable timeoutRunnable;
    private ImageView previewImage;
    TextView diagnosisLabel;
    /**
     * True while the compare layout is showing. It makes new captures also go to the front of the
     * comparison list and makes Back return to the capture view.
     */
    boolean comparing = false;
    LinearLayout compare1Layout;
    LinearLayout compare2Layout;
    /**
     * Newest-first copy of capturedImages shown in the comparison list; it is rebuilt each time
     * compare mode is entered.
     */
    private List<ImageItem> comparisonImages = new ArrayList<>();
    ImagePreviewAdapter comparisonAdapter;
    Context context;
    LinearLayout addButtonLayout;
    TextView scalpLabel;
    TextView yourScalpLabel;
    ImageView compareImage1;
    ImageView compareImage2;
    TextView scalpContentLabel;
    RecyclerView comparisonRecyclerView1;
    RecyclerView diagnosisRecyclerView;
    LinearLayout imagesLayout;
    TextView titleLabel;
    LinearLayout analysisLayout;
    LinearLayout comparisonLayout;


    /**
     * Screenshots the WebView that shows the stream, writes it as a JPEG into imageDir, records it
     * and refreshes the lists. It needs both cameraConnected and a running SignalThread, and any
     * unexpected exception is only printed, so a failed capture shows no toast.
     */
    private void captureAndSave(){
        try{
            if(!cameraConnected){
                Toast.makeText(this, "No camera connected!",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if(connectionManager.isRunning()){
                Log.i(LOG_TAG, "in the captureAndSave");

                //use this code in playing to take a screenshot
                webView.setDrawingCacheEnabled(true);
                // createBitmap copies the cached drawing, so the cache can be switched off on the
                // next line while b stays usable.
                Bitmap b = Bitmap.createBitmap(webView.getDrawingCache());
                webView.setDrawingCacheEnabled(false);

                // These settings change only how the WebView renders afterwards; the screenshot
                // has already been taken by this point.
                WebSettings settings = webView.getSettings();
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                settings.setBuiltInZoomControls(false);
                settings.setPluginState(WebSettings.PluginState.ON);
                // The millisecond timestamp keeps file names apart between captures; for example,
                // a capture at millisecond 123456 becomes "<app name>_123456_type.jpg".
                String imageName = this.getString(R.string.app_name) + "_" +
                        System.currentTimeMillis() + "_type.jpg";

                String filePath = imageDir.getAbsolutePath()+"/"+imageName;

                OutputStream fOut;
                try {
                    fOut = new FileOutputStream(filePath);
                    // Quality 100 is the highest JPEG setting. recycle frees the bitmap's pixels,
                    // so b must not be used after it.
                    b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    b.recycle();
                    fOut.close();
                }catch (IOException e){
                    // An image that could not be written is neither listed nor reported.
                    e.printStackTrace();
                    return;
                }

                final Uri fileUri = Uri.fromFile(new File(filePath));
                ImageItem item = new ImageItem(filePath);
                item.setTotal(0);
                // The new item is appended, so capturedImages stays in capture order, oldest
                // first.
                capturedImages.add(item);

                // The whole list is serialised again on every capture, so the stored JSON keeps
                // matching capturedImages.
                DiagnosisPrefs.saveDiagnosisImages(new Gson().toJson(capturedImages));

                // In compare mode the comparison list runs newest first, so the capture goes to
                // index 0, becomes the selection and appears in the left compare image at once.
                if(comparing){
                    comparisonImages.add(0, item);
                    comparisonAdapter.selectedPosition = 0;
                    comparisonAdapter.notifyDataSetChanged();
                    Glide.with(context).load(filePath).into(compareImage1);
                    comparisonRecyclerView1.scrollToPosition(comparisonAdapter.selectedPosition);
                }

                imageAdapter.notifyDataSetChanged();
                // Scrolls to the last index, where the new capture was appended.
                imagesRecyclerView
                        .scrollToPosition(capturedImages.size() - 1);

                // The first capture swaps the empty-state hint and the add prompt for the image
                // strip; later captures find the strip already visible.
                if(imagesLayout.getVisibility() == View.GONE){
                    imagesRecyclerView.setVisibility(View.VISIBLE);
                    imagesLayout.setVisibility(View.VISIBLE);
                    addImageLayout.setVisibility(View.GONE);
                    initialHintLabel.setVisibility(View.GONE);
                }

                Toast.makeText(this, "Image Captured!",
                        Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this, "No camera connected!",
                        Toast.LENGTH_SHORT).show();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * WebView callbacks that track whether the stream page loaded and, after each finished load,
     * decide whether the camera counts as connected. Each one updates the live label, the
     * no-connection label and the retry button to match.
     */
    public class HairWebViewClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Cleared at the start of each load, so an error from an earlier attempt does not
            // block the connection check for this one.
            loadFailed = false;
        }

        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            Log.e("onPageFinished",url);
            retryButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            String ip = getGatewayIp();
            if(ip!=null){
                Log.e("dfsaf", ip);
            }
            // loadFailed, set by the error callbacks during this load, decides whether the stream
            // check is scheduled at all.
            if(loadFailed){
                dismissDialogFromOuter(HairAnalysisActivity.this);
                liveLabel.setVisibility(View.GONE);
            }else{
                final String finalIp = ip;
                // The check runs one second later on this thread's looper. finalIp holds the
                // gateway read when the page finished, not the one at check time.
                new Handler().postDelayed(() -> checkStreamUrl(finalIp), 1000);
            }
        }

        @Override
        public void onReceivedError(WebView view,
                                    WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
            // WebResourceError.getDescription exists only from API 23, so older versions skip the
            // log.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                Log.e("onReceivedError", error.getDescription().toString());
            }
            dismissDialogFromOuter(HairAnalysisActivity.this);
            // Marking the load as failed makes onPageFinished skip the stream check and makes
            // onResume trigger a retry.
            loadFailed = true;
            cameraConnected = false;
            liveLabel.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            noConnectionLabel.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.e("onReceivedHttpError", errorResponse.toString());
            // Unlike onReceivedError, this leaves the progress dialog open; onPageFinished
            // dismisses it when it sees loadFailed.
            loadFailed = true;
            cameraConnected = false;
            liveLabel.setVisibility(View.GONE);
            noConnectionLabel.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The progress bar shown here is hidden again in onPageFinished. super returns false,
            // so the WebView still loads the URL itself.
            progressBar.setVisibility(View.VISIBLE);
            Log.e("OverrideUrlLoading",url);
            return super.shouldOverrideUrlLoading(view,url);
        }

        private void checkStreamUrl(String ip){
            dismissDialogFromOuter(HairAnalysisActivity.this);
            if(!connectionManager.isRunning() || (ip==null)){
                cameraConnected = false;
                liveLabel.setVisibility(View.GONE);
                noConnectionLabel.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
            }else if(ip.contains("10.10.1")){
                liveLabel.setVisibility(View.VISIBLE);
                noConnectionLabel.setVisibility(View.GONE);
                cameraConnected = true;
                captureButton.setEnabled(true);
            }else{
                cameraConnected = false;
                liveLabel.setVisibility(View.GONE);
                noConnectionLabel.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Write and read external storage must both be granted; if either is missing the result is
     * false, and callers then request both together.
     */
    private boolean hasStoragePermission(){
        //check read storage permission
        int permissionStorage = ContextCompat
                .checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionReadStorage = ContextCompat
                .checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);

        return (permissionStorage == PackageManager.PERMISSION_GRANTED) &&
                (permissionReadStorage == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Leaves compare mode: it clears comparing so that Back exits the activity again, restores the
     * mode title and shows the analysis layout.
     */
    private void showCaptureView(){
        comparing = false;
        if(scanType==1){
            titleLabel.setText("Scalp Diagnosis");
        }else{
            titleLabel.setText("Hair Diagnosis");
        }
        comparisonLayout.setVisibility(View.GONE);
        analysisLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // In compare mode Back only returns to the capture view; otherwise any pending timeout is
        // cancelled before the activity finishes.
        if(comparing){
            showCaptureView();
        }else{
            if (timeoutHandler != null){
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }
            super.onBackPressed();
        }
    }

    /**
     * Dismisses whatever dialog showProgressDialog last created, and does nothing before the first
     * one exists.
     */
    private void dismissProgressDialog(){
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
    }

    /**
     * Rebuilds the compare screen each time compare mode is entered. It fills the left list with
     * captures, newest first, and the right list with four reference conditions for the scan type,
     * then shows the newest capture and the first condition. It reads comparisonImages.get(0), so
     * it relies on onCompareClick having checked that at least one image exists.
     */
    private void setupCompareView(){
        if(scanType==1){
            titleLabel.setText("Scalp Diagnosis Compare");
        }else{
            titleLabel.setText("Hair Diagnosis Compare");
        }
        diagnosisItems = new ArrayList<>();
        addButtonLayout = findViewById(R.id.ib_add);
        addButtonLayout.setOnClickListener(this::onBackToAnalysisClick);
        compareImage1 = findViewById(R.id.iv_compare1);
        diagnosisLabel = findViewById(R.id.tv_diagonosis);
        yourScalpLabel = findViewById(R.id.tv_your_scalp);
        compare1Layout = findViewById(R.id.ll_compare1);
        comparisonRecyclerView1 = findViewById(R.id.rv_comparison1);
        // Either way the list starts empty. When saved images exist it is filled from
        // capturedImages and then reversed, so index 0 is the latest capture; for example,
        // captures A, B, C appear as C, B, A.
        if(DiagnosisPrefs.getDiagnosisImages()==null){
            comparisonImages = new ArrayList<>();
        }else{
            comparisonImages = new ArrayList<>();
            Type type = new TypeToken<ArrayList<ImageItem>>(){}.getType();
            comparisonImages.addAll(capturedImages);
            comparisonRecyclerView1.setVisibility(View.VISIBLE);
            Collections.reverse(comparisonImages);
        }
        comparisonAdapter = new ImagePreviewAdapter(this, comparisonImages);
        comparisonAdapter.setOnItemClickListener(this::loadComparePhoto);
        comparisonRecyclerView1.setAdapter(comparisonAdapter);
        // circleCrop makes Glide crop the image to a circle before showing it.
        BaseRequestOptions<RequestOptions> circleCropTransform = new RequestOptions();
        circleCropTransform.circleCrop();
        Glide.with(context)
                .load(new File(comparisonImages.get(0).getPath()))
                .apply(circleCropTransform)
                .into(compareImage1);

        //comparing layout for selected diagnosis
        compareImage2 = findViewById(R.id.iv_compare2);
        compare2Layout = findViewById(R.id.ll_compare2);
        scalpLabel = findViewById(R.id.tv_scalp);
        scalpContentLabel = findViewById(R.id.tv_scalp_content);
        diagnosisRecyclerView = findViewById(R.id.rv_comparison2);
        // The order of the four items matters, because showDiagnosisItem picks an icon by position
        // 0 to 3 in the same order.
        if(scanType == 0){
            diagnosisItems.add(new
                    CompareItem(
                    R.drawable.healthy,
                    "Healthy",
                    "Shiny hair with a smooth texture and clean-cut ends or tapered tips is generally perceived to be healthy."));
            diagnosisItems.add(new
                    CompareItem(
                    R.drawable.dry_hair,
                    "Dry",
                    "Dry hair is hair that does not have enough moisture and oil to maintain its normal sheen and texture."));
            diagnosisItems.add(new
                    CompareItem(
                    R.drawable.dull_hair,
                    "Dull",
                    "Dull hair tends to have certain characteristics: " +
                            "It typically lacks luster, has a rough or coarse feeling, and might look frizzy or feel heavy."));
            diagnosisItems.add(new
                    CompareItem(
                    R.drawable.damaged_hair,
                    "Damaged",
                    "Hair damage is more than just split ends. Extremely damaged hair develops cracks in the outside layer (cuticle)."));
        }else{
            diagnosisItems.add(new
                    CompareItem(
                            R.drawable.dandruf,
                    "Dandruff",
                    "Dandruff is a common scalp condition that that causes flaky skin and an itchy scalp."));
            diagnosisItems.add(new
                    CompareItem(
                            R.drawable.oily,
                    "Oily",
                    "The oily scalp can definitely lead to hair loss in a lot of cases."));
            diagnosisItems.add(new
                    CompareItem(
                            R.drawable.sensitive,
                    "Sensitive",
                    "Common symptoms of sensitive scalp are burning, stinging, dry scalp, vague discomfort in the scalp, and sometimes, the trichodynia."));
            diagnosisItems.add(new
                    CompareItem(
                            R.drawable.hail_loss,
                    "Hair loss",
                    "Hair loss (alopecia) can affect just your scalp or your entire body, and it can be temporary or permanent."));
        }
        diagnosisAdapter = new DiagnosisImageAdapter(context, diagnosisItems);
        diagnosisAdapter.setOnItemClickListener(this::showDiagnosisItem);
        diagnosisRecyclerView.setAdapter(diagnosisAdapter);
        compare2Layout.setVisibility(View.VISIBLE);
        // The right-hand panel opens on item 0, Healthy or Dandruff, with its matching mode icon.
        if(scanType == 0){
            diagnosisLabel.setText("Your Diagnosis");
            compareImage2.setImageResource(R.drawable.ic_hair_health);
            scalpContentLabel.setText(diagnosisItems.get(0).getTitle());
        }else{
            diagnosisLabel.setText("Your Scalp");
            compareImage2.setImageResource(R.drawable.ic_scalp_dandruff);
            scalpContentLabel.setText(diagnosisItems.get(0).getTitle());
        }

    }

    /**
     * Shows the tapped capture, circle-cropped, in the left compare image. The 0.3 thumbnail loads
     * a version at 30 percent size first, so something appears before the full image is decoded.
     */
    private void loadComparePhoto(int position){
        BaseRequestOptions<RequestOptions> circleCropTransform = new RequestOptions();
        circleCropTransform.circleCrop();

        Glide.with(context)
                .load(new File(comparisonImages.get(position).getPath()))
                .apply(circleCropTransform)
                .thumbnail(0.3f)
                .into(compareImage1);
    }

    /**
     * Shows the tapped reference condition on the right. The image set from the item is then
     * replaced by a mode icon for positions 0 to 3, and any other position keeps the item's own
     * image.
     */
    private void showDiagnosisItem(int position){
        compare2Layout.setVisibility(View.VISIBLE);
        compareImage2.setImageResource(diagnosisItems.get(position).getImageResource());
        yourScalpLabel.setText(diagnosisItems.get(position).getTitle());
        scalpContentLabel.setText(diagnosisItems.get(position).getTitle());
        if(scanType == 0){
            scalpLabel.setText(diagnosisItems.get(position).getDescription());
            if(position == 0 ){
                compareImage2.setImageResource(R.drawable.ic_hair_health);
            }else if(position ==1){
                compareImage2.setImageResource(R.drawable.ic_hair_dry);
            }else if(position == 2){
                compareImage2.setImageResource(R.drawable.ic_hair_dull);
            }else if(position == 3){
                compareImage2.setImageResource(R.drawable.ic_hair_damaged);
            }
        }else{
            // For scalp scans the description is followed by the word Scalp.
            scalpLabel.setText(diagnosisItems.get(position).getDescription()+" Scalp");
            if(position == 0 ){
                compareImage2.setImageResource(R.drawable.ic_scalp_dandruff);
            }else if(position ==1){
                compareImage2.setImageResource(R.drawable.ic_scalp_oily);
            }else if(position == 2){
                compareImage2.setImageResource(R.drawable.ic_scalp_sensitive);
            }else if(position == 3){
                compareImage2.setImageResource(R.drawable.ic_scalp_hairloss);
            }
        }
    }

    private void onBackToAnalysisClick(View view){
        showCaptureView();
    }

    /**
     * Suppressed because the WebView touch listener consumes events without calling performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hair_analysis);
        // Remote debugging of WebView content is switched on only when the app is built as
        // debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        context = this;
        // A missing extra gives 0, which is hair mode.
        scanType = getIntent().getIntExtra("type", 0);

        titleLabel = findViewById(R.id.tv_title);
        // The dialog stays up until the web client or checkConnection dismisses it.
        showProgressDialog();
        if(scanType==1){
            titleLabel.setText("Scalp Diagnosis");
        }

        //analysis views and layout
        comparisonLayout = findViewById(R.id.comparisonView);
        analysisLayout = findViewById(R.id.ll_analysis);
        analysisLayout.setVisibility(View.VISIBLE);
        addImageLayout = findViewById(R.id.ll_add_image);
        initialHintLabel = findViewById(R.id.tv_initial_hint);
        imagesLayout = findViewById(R.id.ll_images);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progress);
        previewImage = findViewById(R.id.iv_image);
        imagesRecyclerView = findViewById(R.id.rv_images);
        retryButton = findViewById(R.id.btn_retry);
        captureButton = findViewById(R.id.ib_capture);
        captureLayout = findViewById(R.id.ll_capture);
        compareButton = findViewById(R.id.btn_compare);
        liveLabel = findViewById(R.id.tv_live);
        noConnectionLabel = findViewById(R.id.tv_no_connection);

        // The stored image list is reset here, before it is read back a few lines below.
        DiagnosisPrefs.saveDiagnosisImages(null);

        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Returning true for move events consumes them, so the stream page cannot be scrolled or
        // dragged; taps and other events still reach the WebView.
        webView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        webView.setWebViewClient(new HairWebViewClient());
        if(DiagnosisPrefs.getDiagnosisImages()==null){
            capturedImages = new ArrayList<>();
        }else{
            // Stored JSON is parsed back into ImageItem objects through a TypeToken, because a
            // generic list type cannot be named with a plain class literal.
            Type type = new TypeToken<ArrayList<ImageItem>>(){}.getType();
            capturedImages = new Gson()
                    .fromJson(DiagnosisPrefs.getDiagnosisImages(),
                            type);
            imagesRecyclerView.setVisibility(View.VISIBLE);
        }
        // The adapter is given capturedImages itself, so notifyDataSetChanged after an add is
        // enough to show new captures; reassigning the field would leave the adapter on the old
        // list.
        imageAdapter = new ImagePreviewAdapter(this, capturedImages);
        imagesRecyclerView.setAdapter(imageAdapter);

        retryButton.setOnClickListener(this::onRetryClick);

        //capture scalp or hair
        captureButton.setEnabled(true);
        captureButton.setOnClickListener(this::onAddButtonClick);
        addImageLayout.setOnClickListener(this::onAddImageClick);
        captureLayout.setOnClickListener(this::onCaptureClick);
        compareButton.setOnClickListener(this::onCompareClick);
        // The initial hint disappears after three seconds even if nothing has been captured.
        new Handler().postDelayed(this::hideInitialHint, 3000);
        // Runs last because it may start the listener, whose messages and callbacks touch the
        // views and listeners set up above.
        loadStream();
    }

    /**
     * Retry clears any pending timeout and always builds a fresh SignalThread, stopping the old
     * one, rather than reusing it.
     */
    private void onRetryClick(View view){
        if (timeoutHandler != null){
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        //start the connection
        startConnection();
        // Listening must start after startConnection, because that call replaces
        // connectionManager.
        connectionManager.startListening();
        // Reloading runs the web client callbacks again, so loadFailed is cleared and the
        // connection check repeats.
        webView.reload();
        retryButton.setVisibility(View.GONE);
        showProgressDialog();
    }

    /**
     * Capture request from the capture button. Before API 23 storage permissions are granted at
     * install, so it captures directly; otherwise it first asks for permission, and after a grant
     * the user must tap again to capture.
     */
    private void onAddButtonClick(View view){
        Log.e("fdsafsd", "Add click");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(hasStoragePermission()){
                captureAndSave();
            }else{
                requestStoragePermission();
            }
        }else{
            captureAndSave();
        }

    }

    /**
     * Same permission gating as onAddButtonClick, used for the add-image prompt shown before the
     * first capture.
     */
    private void onAddImageClick(View view){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(hasStoragePermission()){
                captureAndSave();
            }else{
                requestStoragePermission();
            }
        }else{
            captureAndSave();
        }
    }

    /**
     * Same permission gating again, used for the capture layout.
     */
    private void onCaptureClick(View view){
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(hasStoragePermission()){
                captureAndSave();
            }else{
                requestStoragePermission();
            }
        }else{
            captureAndSave();
        }

    }

    /**
     * Compare mode is entered only when at least one capture exists, which setupCompareView needs
     * for its first image.
     */
    private void onCompareClick(View view){
        if(capturedImages != null && capturedImages.size()>0){
            showCompareView();
        }else{
            Toast.makeText(this, "No image found to compare",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs once, three seconds after onCreate.
     */
    private void hideInitialHint(){
        initialHintLabel.setVisibility(View.GONE);

    }

    /**
     * Called when the SignalThread reports an error. It switches to the no-connection state only
     * when the WiFi gateway is missing or off the camera subnet, and otherwise leaves the screen
     * as it is.
     */
    private void checkConnection(){
        String ip = getGatewayIp();
        if(ip!=null){
            Log.e("dfsaf", ip);
        }
        if((ip==null) || !(ip.contains("10.10.1"))){
            dismissProgressDialog();
            progressBar.setVisibility(View.GONE);
            cameraConnected = false;
            retryButton.setVisibility(View.VISIBLE);
            liveLabel.setVisibility(View.GONE);
            noConnectionLabel.setVisibility(View.VISIBLE);
            return;
        }
    }

    private void hideRetryButton(){
        retryButton.setVisibility(View.GONE);
    }

    /**
     * The rationale case is only logged; both paths go on to the same permission request.
     */
    private void requestStoragePermission() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i(LOG_TAG, "Displaying permission rationale to provide additional context.");
        } else {
            Log.i(LOG_TAG, "Requesting permission");
        }
        requestPermissions();
        return;
    }

    /**
     * Replaces connectionManager with a new SignalThread that owns a handler on the calling
     * thread's looper; callers start listening themselves afterwards.
     */
    private void startConnection(){
        // The thread being replaced stops listening, so only the new one reacts to the button.
        if (connectionManager != null) {
            connectionManager.stopListening();
        }
        // Handler(Callback) binds to the looper of the thread that creates it, so messages are
        // handled on the main thread when this runs from the activity's UI callbacks.
        Handler msgHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Each message that arrives while the listener is running triggers a capture
                // attempt, with a storage permission check first from API 23 on. Returning false
                // lets the Handler run its own handleMessage as well.
                if(connectionManager.isRunning()){
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                        HairAnalysisActivity.captureFromOuter(HairAnalysisActivity.this);
                    }else if(HairAnalysisActivity.hasPermissionFromOuter(HairAnalysisActivity.this)){
                        HairAnalysisActivity.captureFromOuter(HairAnalysisActivity.this);
                    }else{
                        HairAnalysisActivity.requestPermissionFromOuter(HairAnalysisActivity.this);
                    }
                }
                Log.e("handler", msg.toString());
                return false;
            }
        });
        connectionManager = new SignalThread(msgHandler, this);
    }

    /**
     * Sets up the image folder, loads the stream page and starts the listener once storage
     * permission is held. From API 23, without permission, it only requests it, and
     * onRequestPermissionsResult repeats the same setup after a grant.
     */
    private void loadStream(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //ask for permission then load the user interface
            if(hasStoragePermission()){
                //check if app dir does not exist then create it
                imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                        this.getString(R.string.app_name)+"/images");
                // Stored entries hold paths inside this folder, so when the folder has to be
                // created the saved list is cleared too.
                if(!imageDir.exists()){
                    DiagnosisPrefs.saveDiagnosisImages(null);
                    imageDir.mkdirs();
                }
                String data = "<html><body><img style='-webkit-user-select: none;" +
                        "max-width: 100%;margin-top:-10px;margin-left:-10px;height:90%' src='http://" + System.getProperty("buyume.camera.host", "10.10.1.1") + ":8196/videostream.asf'></body></html>";
                webView.loadData(data, "text/html", "UTF-8");
                webView.getSettings().setUseWideViewPort(true);
                //start the connection
                startConnection();
                connectionManager.startListening();
            }else{
                requestStoragePermission();
            }
        } else {
            //check if app dir does not exist then create it
            imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                    this.getString(R.string.app_name)+"/images");
            if(!imageDir.exists()){
                DiagnosisPrefs.saveDiagnosisImages(null);
                imageDir.mkdirs();
            }
            String data = "<html><body><img style='-webkit-user-select: none;" +
                    "max-width: 100%;margin-top:-10px;margin-left:-10px;height:100%' src='http://" + System.getProperty("buyume.camera.host", "10.10.1.1") + ":8196/videostream.asf'></body></html>";
            webView.loadData(data, "text/html", "UTF-8");
            webView.getSettings().setUseWideViewPort(true);
            //start the connection
            startConnection();
            connectionManager.startListening();
        }
    }

    /**
     * Dismisses any earlier dialog first, so only one progress dialog is on screen. The
     * transparent window background leaves only the custom layout visible.
     */
    private void showProgressDialog(){
        dismissProgressDialog();
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.getWindow()
                .setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.show();
    }

    /**
     * comparing is set before setupCompareView, so captures made from now on also feed the
     * comparison list.
     */
    private void showCompareView(){
        comparing = true;
        comparisonLayout.setVisibility(View.VISIBLE);
        analysisLayout.setVisibility(View.GONE);
        setupCompareView();
    }
    /**
     * Bound in onCreate; tapping it opens compare mode.
     */
    Button compareButton;

    /**
     * Requests the write and read external storage permissions.
     */
    private void requestPermissions() {
        // Request the permission. The result will be received in onRequestPermissionResult().
        Log.i(LOG_TAG, "Requesting permission startSmsPermissionRequest");
        // The code 1995 is the one onRequestPermissionsResult matches, and both permissions are
        // asked for in a single dialog.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                1995);
        return;
    }

    /**
     * Looks up the gateway of the current WiFi connection.
     * @return the gateway IP address as a String, or "null" if it cannot be resolved
     */
    public String getGatewayIp() {
        WifiManager myWifiManager =
                (WifiManager)getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
        // DhcpInfo.gateway holds the address with the first octet in the lowest byte.
        int ipAsInt = myWifiManager.getDhcpInfo().gateway;

        // Convert little-endian to big-endianif needed
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAsInt = Integer.reverseBytes(ipAsInt);
        }

        // toByteArray gives the minimal two's-complement bytes, here 0A 0A 01 01, which
        // getByAddress turns into 10.10.1.1.
        byte[] ipByteArray = BigInteger.valueOf(ipAsInt).toByteArray();

        String ipAddressString;
        try {
            ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            Log.e("Wifi Class", "Error getting Hotspot IP address ", ex);
            ipAddressString = "null";
        }

        return ipAddressString;
    }

    /**
     * Public with a View parameter so it can serve as a click handler; it takes the same path as
     * the system Back key, including leaving compare mode first.
     */
    public void backPress(View view) {
        onBackPressed();
    }

    @Override
    public void onError() {
        // SignalThread callbacks use runOnUiThread, which moves the view changes onto the main
        // thread whatever thread reports them.
        runOnUiThread(this::checkConnection);
    }

    @Override
    public void onSuccess() {
        // A success report only hides the retry button; cameraConnected is still decided by
        // checkStreamUrl.
        runOnUiThread(this::hideRetryButton);
    }

    //take photo handler
    static void captureFromOuter(HairAnalysisActivity thisActivity) {
        // Static helpers called from the handler in startConnection; each one forwards to the
        // given activity's private method.
        thisActivity.captureAndSave();
    }

    static boolean hasPermissionFromOuter(HairAnalysisActivity thisActivity) {
        return thisActivity.hasStoragePermission();
    }

    static void dismissDialogFromOuter(HairAnalysisActivity thisActivity)
    {
        thisActivity.dismissProgressDialog();
    }

    static void requestPermissionFromOuter(HairAnalysisActivity thisActivity) {
        thisActivity.requestStoragePermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listening stops whenever the activity pauses; onResume starts a new listener if the
        // current one is not running.
        if(connectionManager !=null){
            connectionManager.stopListening();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code sent by requestPermissions is handled, and only the first result,
        // write storage, decides the outcome.
        if (requestCode == 1995) {
            // Request for storage permission.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(LOG_TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG, "on permission granted");
                //check if app dir does not exist then create it
                imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                        this.getString(R.string.app_name)+"/images");
                if(!imageDir.exists()){
                    DiagnosisPrefs.saveDiagnosisImages(null);
                    imageDir.mkdirs();
                }

                // Same page as loadStream builds, loaded here after the grant because loadStream
                // returned without loading it.
                String data = "<html><body><img style='-webkit-user-select: none;" +
                        "max-width: 100%;margin-top:-10px;margin-left:-10px;height:100%' src='http://" + System.getProperty("buyume.camera.host", "10.10.1.1") + ":8196/videostream.asf'></body></html>";
                webView.loadData(data, "text/html", "UTF-8");
                webView.getSettings().setUseWideViewPort(true);

                //start the connection
                startConnection();
                connectionManager.startListening();
            } else {
                // Permission request was denied.
                Log.i(LOG_TAG, "on permission denied");
            }
        }
    }

    @Override
    public void onResume() {
        // Cancels pending timeouts, replaces a stopped listener, then retries if the last page
        // load failed.
        super.onResume();

        // Stop any pending connection attempts before trying to reconnect!
        if (timeoutHandler != null){
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }

        if ((connectionManager!=null) && !(connectionManager.isRunning())){
            startConnection();
            connectionManager.startListening();
        }
        
        if(loadFailed){
            // performClick runs onRetryClick, which builds yet another listener and reloads the
            // page.
            retryButton.performClick();
        }
    }
}
