/*
 * Runs a camera screen that watches for one face, checks that the face sits in a target window and
 * that the frame is lit well enough, and once all checks pass, counts down and uploads the frame
 * for skin analysis. The surface callbacks open, size and release the camera. While no other frame
 * is in progress, each preview frame goes to a new FaceDetectionThread, which decodes, scales and
 * turns it, runs the platform face detector and matches the face to the previous frame's id. From
 * the second sighting of an id on, that thread sets the position flags, and updateStatus sets the
 * lighting flag on the main thread. When all three flags hold and capture is unlocked, a
 * CaptureCountdownTimer is armed and shown a second later; when it finishes, it calls
 * uploadBitmap, which passes the server's answer to PerformanceActivity through static fields. The
 * check flags, the capture lock and the countdown value are static, so they outlive one instance
 * and are used from both threads.
 */
package com.zenbelix.buyume.android_native.skin_analysis;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;

import com.zenbelix.buyume.R;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import facedetection.CameraErrorCallback;
import facedetection.CameraUtils;
import facedetection.FaceOverlayView;
import facedetection.FaceResult;
import facedetection.ImageUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Random;


/**
 * Serves as the SurfaceHolder callback, which opens, configures and releases the camera, and as
 * the preview callback, which receives each NV21 frame. Instance fields hold the camera and view
 * state of one screen. The static fields are shared by every instance, by the analysis thread and
 * by the countdown timer.
 */
public final class FaceDetectActivity extends AppCompatActivity implements  SurfaceHolder.Callback, Camera.PreviewCallback {

    Button retakeButton;
    TextView lightingText,  straightText,positionText , keepFaceText , countdownText;
    ImageView capturedImage;
    LinearLayout lightingLayout , positionLayout , straightLayout;
    /**
     * Mean of the red, green and blue channels over the last frame passed to isMostlyDark, in the
     * range 0..255. updateStatus grades the lighting from this value.
     */
    private static int rgbAverage = 0;
    /**
     * Mean weighted intensity of the same frame, also set by isMostlyDark. In this class it is
     * only written to the log.
     */
    private static double luminance = 0 ;
    /**
     * The three check flags are static. A countdown starts only when lightingOk, positionOk and
     * straightOk are all true and captureLocked is false.
     */
    private static boolean lightingOk = false;


    /**
     * positionOk and straightOk are always set together, from the one window test in run.
     */
    private static boolean positionOk = false;
    private static boolean straightOk = false;
    /**
     * True while a countdown runs. It keeps a second countdown from starting and makes run stop
     * right after id matching. It is cleared when the countdown finishes, by a retake and in
     * onDestroy.
     */
    private static boolean captureLocked = false;
    /**
     * The number each tick shows. It is reset to 5 when the countdown is shown and lowered by one
     * per tick.
     */
    private static int countdownSeconds = 5;
    /**
     * startTime is taken on the frame where frameCount is 0. Each finished analysis raises
     * frameCount and recomputes fps for the overlay.
     */
    long startTime;
    double fps;
    long lastFrameTime;
    int frameCount ;
    /**
     * updateStatus replaces this timer each time all checks pass while capture is unlocked.
     * showCaptureReady starts it and resetCapture cancels it.
     */
    CountDownTimer countDownTimer;
    Dialog processingDialog;
    private static Bitmap lastCapture = null;

    private int cameraCount;
    /**
     * Stays -1 until surfaceCreated picks a camera. onSaveInstanceState stores it, so a recreate
     * keeps the same camera.
     */
    private int cameraIndex = -1;
    private final CameraErrorCallback cameraErrorCallback = new CameraErrorCallback();
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private SurfaceView surfaceView;
    private FaceOverlayView faceOverlay;
    /**
     * True from the moment a frame is handed to an analysis thread until that thread's final post
     * clears it on the main thread. Frames that arrive in between are dropped.
     */
    private boolean previewBusy = false;
    private FaceDetectionThread analysisThread = null;
    /**
     * The next unused face id. A face that matches no recent face takes this value, and the value
     * is then raised by one.
     */
    private int faceCount = 0;
    private String cameraKey = "camera";
    /**
     * For each face id, the number of frames it has been seen after its first sighting, capped at
     * 5.
     */
    private HashMap<Integer, Integer> faceCounts = new HashMap<>();
    private int displayOrientation;
    private int screenRotation;
    private Handler mainHandler;
    /**
     * Width of the downscaled frame given to the detector, chosen in configurePreview. run derives
     * the matching height from the preview's aspect ratio.
     */
    private int detectorWidth;
    private int detectorHeight;
    private FaceDetector faceDetector;
    private FaceResult[] faceStates;
    private FaceResult[] previousFaceStates;
    String [] permissions = new String [] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };


    /**
     * Request code for the camera permission. onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private final int permissionRequestCode = 100;


    private RecyclerView resultList ;
    /**
     * Display size in pixels, read in onCreate. run maps face midpoints onto it to test the target
     * window.
     */
    int screenWidth = 0, screenHeight =0;

    public static final String TAG = FaceDetectActivity.class.getSimpleName();

    /**
     * Shows the loading dialog and saves the bitmap as a quality-100 JPEG in an app-named folder
     * under the public Pictures directory. It then asks the media scanner to index the file and
     * uploads it as the multipart part "file". On a successful response with a body, the result
     * and bitmap go into PerformanceActivity's static fields and that screen is started. Any other
     * outcome closes the dialog and shows a toast.
     */
    private void uploadBitmap(Bitmap bitmap) {
        showLoadingDialog();
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        File myDir = new File(root + "/" + getString(R.string.app_name));
        myDir.mkdirs();
        Random generator = new Random();
        int n = 10000;
        // The file name runs from Image-0.jpg to Image-9999.jpg. An existing file with the same
        // number is deleted first and then written anew.
        n = generator.nextInt(n);
        String fname = "Image-"+ n +".jpg";
        File fileB = new File(myDir, fname);
        if (fileB.exists ()) fileB.delete ();
        try {
            FileOutputStream out = new FileOutputStream(fileB);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Without the file there is nothing to upload.
            processingDialog.dismiss();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The scan runs in the background and only logs. The upload below does not wait for it.
        MediaScannerConnection.scanFile(this, new String[] { fileB.toString() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });

        RequestBody requestFile =
                RequestBody.create(
                        MediaType.parse("multipart/form-data"), fileB);

// The multipart part also carries the file name
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("file", fileB.getName(), requestFile);

        // enqueue sends the request asynchronously, and Retrofit on Android delivers these
        // callbacks on the main thread, so the dialog and toasts are touched directly.
        Call<analysis.FaceResult> faceResultCall = ApiClient.getService().uploadImage(body);
        faceResultCall.enqueue(new Callback<analysis.FaceResult>() {
            @Override
            public void onFailure(Call<analysis.FaceResult> call, Throwable t) {
                Log.e("dfasf",t.toString());
                processingDialog.dismiss();
                Toast.makeText(FaceDetectActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<analysis.FaceResult> call, Response<analysis.FaceResult> response) {
                processingDialog.dismiss();
                if(response.isSuccessful() && response.body()!=null){
                    // PerformanceActivity reads its input from these static fields, so they must
                    // be set before startActivity.
                    PerformanceActivity.analysisResult = response.body();
                    PerformanceActivity.bitmap = bitmap;
                    startActivity(new Intent(FaceDetectActivity.this , PerformanceActivity.class));


                }else{
                    // Reached on a non-2xx status or an empty body.
                    Toast.makeText(FaceDetectActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });




    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Reads the current parameters, picks the preview and detector sizes, turns on continuous
     * focus where supported, and writes everything back in one setParameters call. surfaceChanged
     * stops the preview before calling this.
     */
    private void configureCamera(int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        configurePreview(parameters, width, height);
        enableContinuousFocus(parameters);
        camera.setParameters(parameters);
    }
    /**
     * Returns true when at least 45% of the pixels have a weighted intensity below 150. The
     * weights 0.299, 0.587 and 0.114 are the usual luma weights for red, green and blue. As a side
     * effect it stores the frame's mean weighted intensity in luminance and its mean channel value
     * in rgbAverage, which is the only part run uses.
     */
    public static boolean isMostlyDark(Bitmap bitmap) {
        // Configuration
        final int THRESHOLD_INTENSITY = 150; // Intensity threshold for dark pixels
        final float THRESHOLD_PERCENTAGE = 0.45f; // Share of image area considered "mostly dark"
        // For a 160x120 bitmap this gives 19200 * 0.45 = 8640, so 8640 or more dark pixels count
        // as mostly dark.
        float threshold = bitmap.getWidth() * bitmap.getHeight() * THRESHOLD_PERCENTAGE;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int totalPixels = width * height;

        // Get pixel data as an integer array
        int[] pixels = new int[totalPixels];
        // Fills the array row by row with stride width. Color.red, green and blue unpack each
        // packed ARGB int.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int darkPixelCount = 0;
        double luminanceSum = 0;
        long rgbSum = 0;

        // Calculate the weighted intensity of each pixel and count dark pixels
        for (int pixel : pixels) {
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);
            double averageIntensity = 0;


            // A pure white pixel scores 255 * (0.299 + 0.587 + 0.114) = 255, so values stay in the
            // range 0..255.
            averageIntensity += red * 0.299 + green * 0.587 + blue * 0.114;


            if (averageIntensity < THRESHOLD_INTENSITY) {
                darkPixelCount++;
            }

            luminanceSum += averageIntensity;
            // Each pixel adds up to 765, so a 1920x1080 frame can reach 1,586,304,000. The long
            // keeps sums for larger frames from overflowing.
            rgbSum += red + green + blue;


        }
        // The statics get the whole frame's averages. updateStatus judges lighting from
        // rgbAverage, and from nothing else.
        luminance = luminanceSum / totalPixels;
        // Dividing by 3 before dividing by the pixel count gives the mean channel value, and the
        // integer division truncates. For an all-grey frame with every channel at 100, this is
        // 300N / 3 / N = 100.
        rgbAverage = (int) (rgbSum / 3 / totalPixels);



        // The test is >=, so exactly 45% dark pixels already counts as mostly dark.
        return darkPixelCount >= threshold;
    }


    /**
     * The answer arrives in onRequestPermissionsResult, which recreates the activity when the
     * permission is granted.
     */
    private void requestCameraPermission() {
        Log.i(TAG, "Requesting permission startSmsPermissionRequest");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
    }

    private void enableContinuousFocus(Camera.Parameters parameters) {
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }

    /**
     * Computes the rotation that the preview needs for the current screen rotation and the chosen
     * camera, and applies it to the preview and the overlay. Both values are kept because run uses
     * them to turn each frame before detection.
     */
    private void applyDisplayOrientation() {
        screenRotation = CameraUtils.getDisplayRotation(this);
        displayOrientation = CameraUtils.getDisplayOrientation(screenRotation, cameraIndex);
        camera.setDisplayOrientation(displayOrientation);
        if (faceOverlay != null) {
            faceOverlay.setDisplayOrientation(displayOrientation);
        }
    }

    private void attachErrorCallback() {
        camera.setErrorCallback(cameraErrorCallback);
    }

    /**
     * Takes the supported preview size that CameraUtils picks for the surface's aspect ratio. The
     * detector width is chosen from previewWidth / 4: above 360 gives 360, above 320 gives 320,
     * above 240 gives 240, and anything else gives 160. For a 1920-wide preview, 480 > 360 gives
     * 360. For a 1280-wide preview, 320 is not above 320 but is above 240, so it gives 240.
     */
    private void configurePreview(Camera.Parameters parameters, int width, int height) {
        Camera.Size previewSize = CameraUtils.getOptimalPreviewSize(this, parameters.getSupportedPreviewSizes(),
                (float) width / height);
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        Log.e(TAG, "previewWidth" + previewWidth
        );
        Log.e(TAG, "previewHeight" + previewHeight
        );

        if (previewWidth / 4 > 360) {
            detectorWidth = 360;
            detectorHeight = 270;
        } else if (previewWidth / 4 > 320) {
            detectorWidth = 320;
            detectorHeight = 240;
        } else if (previewWidth / 4 > 240) {
            detectorWidth = 240;
            detectorHeight = 160;
        } else {
            detectorWidth = 160;
            detectorHeight = 120;
        }

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // The overlay is given the frame size the camera will deliver, which is the same space run
        // scales face positions into.
        faceOverlay.setPreviewWidth(previewWidth);
        faceOverlay.setPreviewHeight(previewHeight);
    }


    /**
     * Builds the full-screen loading dialog on first use and reuses it later. A dialog that is
     * already showing is dismissed and shown again, so repeated calls leave a single dialog on
     * screen.
     */
    private void showLoadingDialog() {
        if (( processingDialog == null)) {
            processingDialog = new Dialog(this, R.style.DialogTheme);
            processingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            processingDialog.setContentView(R.layout.layout_process_image_loader);
            WindowManager.LayoutParams lp = processingDialog.getWindow().getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            processingDialog.getWindow().setAttributes(lp);
            processingDialog.getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        } else if (processingDialog.isShowing()) {
            processingDialog.dismiss();
        }
        processingDialog.show();
    }






    /**
     * Does nothing while no camera is open, that is, before surfaceCreated or after
     * surfaceDestroyed. Clearing previewBusy and frameCount lets the next frame start an analysis
     * and a new frame-rate window.
     */
    private void startPreview() {
        if (camera != null) {
            previewBusy = false;
            camera.startPreview();
            // Frames arrive in onPreviewFrame on the main thread, because surfaceCreated opened
            // the camera there.
            camera.setPreviewCallback(this);
            frameCount = 0;
        }
    }

    /**
     * Blocks the caller until the previous analysis thread ends. The field is set to null only
     * after a live thread has been joined. A thread that has already finished stays in the field
     * until the caller replaces it.
     */
    private void joinAnalysisThread() {
        if (analysisThread == null) return;

        if (analysisThread.isAlive()) {
            try {
                analysisThread.join();
                analysisThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.switchCam) {
            if (cameraCount == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Switch Camera")
                        .setMessage("Your device have one camera")
                        .setNeutralButton("Close", null);
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Steps to the next camera and wraps around, so with 2 cameras index 1 becomes 0.
                // recreate saves the index in onSaveInstanceState and onCreate restores it, so
                // surfaceCreated opens that camera.
                cameraIndex = (cameraIndex + 1) % cameraCount;
                recreate();
            }
            return true;
        } else if (itemId == android.R.id.home) {
            // Calls the superclass directly, which skips the dialog check in this class's
            // onBackPressed.
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera, menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running countdown would upload from a screen that is gone. Its lock is static, so it
        // is released for the next screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            setCaptureLocked(false);
        }



    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");

        // Only the preview stops here. The camera stays open until surfaceDestroyed releases it.
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * The surface view is null when onCreate returned early for the permission request. In that
     * case no surface callback is registered and no camera is opened.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (surfaceView != null) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setFormat(ImageFormat.NV21);
        }
    }


    /**
     * Without the camera permission, it only requests the permission and returns, leaving every
     * view field null. A grant recreates the activity, and this method then runs in full.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detect);



        if (!hasCameraPermission()) {
            requestCameraPermission();
            return;
        }

        surfaceView = findViewById(R.id.surfaceview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        faceOverlay = new FaceOverlayView(this);
        // The overlay is laid over the inflated layout and fills the window, so face boxes draw on
        // top of the preview.
        addContentView(faceOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        capturedImage = findViewById(R.id.iv_image);
        retakeButton = findViewById(R.id.btnRetake);


        lightingText = findViewById(R.id.tv_lighting);
        straightText = findViewById(R.id.tv_straight);
        positionText = findViewById(R.id.tv_face_position);
        keepFaceText = findViewById(R.id.tv_keep_face);
        countdownText = findViewById(R.id.tv_count_down);
        lightingLayout = findViewById(R.id.ll_lighting);
        positionLayout = findViewById(R.id.ll_face_position);
        straightLayout  = findViewById(R.id.ll_staright);

        resultList = findViewById(R.id.recycler_view);

        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());

        resultList.setLayoutManager(llm);
        resultList.setItemAnimator(new DefaultItemAnimator());



        Log.e(TAG, "Width : " + screenWidth +"\nHeight : " + screenHeight);
        // Created on the main thread, so runnables that the analysis thread posts through it run
        // on the main thread.
        mainHandler = new Handler();
        // The arrays have size 1 because the detector looks for at most one face. faceStates holds
        // the current frame and previousFaceStates the previous one, which is used for id matching.
        faceStates = new FaceResult[1];
        previousFaceStates = new FaceResult[1];

        for (int i = 0; i < 1; ++i) {
            faceStates[i] = new FaceResult();
            previousFaceStates[i] = new FaceResult();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_24);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#032a56")));
        actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>Skin Analysis </font>"));
        getWindow().setStatusBarColor(getResources().getColor(R.color.black));


        // Restores the camera picked before a recreate. Without saved state, the index stays -1
        // and surfaceCreated chooses a camera.
        if (savedInstanceState != null) {
            cameraIndex = savedInstanceState.getInt(cameraKey, 0);
        }
    }

    /**
     * startPreview clears previewBusy here, so analysis resumes after returning from another
     * screen. A retake request left by PerformanceActivity is consumed by clicking the retake
     * button, which runs resetCapture if updateStatus has attached it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        startPreview();
        if (PerformanceActivity.retakeRequested) {
            PerformanceActivity.retakeRequested = false;
            retakeButton.performClick();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(cameraKey, cameraIndex);
    }


    @Override
    public void onBackPressed() {
        // While the loading dialog shows, Back only closes it and the screen stays open.
        if (processingDialog!= null && processingDialog.isShowing()){
            processingDialog.dismiss();
            return;
        }
        super.onBackPressed();

    }



    /**
     * Starts a new FaceDetectionThread for a frame only when no earlier frame is still being
     * analysed; otherwise the frame is dropped.
     */
    @Override
    public void onPreviewFrame(byte[] _data, Camera _camera) {
        if (previewBusy) {
            return;
        }

        // frameCount is 0 after startPreview or after the wrap-around in run, so this marks the
        // start of a frame-rate window.
        if(frameCount == 0){
            startTime = System.currentTimeMillis();
        }

        previewBusy = true;

        // Waits for the previous thread to end, so two analyses never run at the same time.
        joinAnalysisThread();

        analysisThread = new FaceDetectionThread(mainHandler, this);
        analysisThread.setFrameData(_data);
        analysisThread.start();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != permissionRequestCode) {
            return;
        }

        if (grantResults.length <= 0) {
            Log.i(TAG, "User interaction was cancelled.");
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "on permission granted");
            recreate();
        } else {
            Log.i(TAG, "on permission denied");
        }
    }





    /**
     * Stops any running preview, ignoring errors from that call, and reconfigures size, focus,
     * orientation and the error callback for the new surface. It then builds a detector for the
     * scaled frame and restarts the preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (holder.getSurface() == null) {
            return;
        }

        try {
            camera.stopPreview();
        } catch (Exception e) {
        }

        configureCamera(w, h);
        applyDisplayOrientation();
        attachErrorCallback();
        // For a 1280x720 preview with detectorWidth 240, ratio is 0.5625 and the detector is
        // 240x135.
        float ratio = (float) previewHeight / previewWidth;

        faceDetector = new FaceDetector(detectorWidth, (int) (detectorWidth * ratio), 1 );

        startPreview();
    }

    /**
     * Counts the cameras, chooses one, opens it and binds it to the surface. The preview itself
     * starts later, in surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);

            // Index -1 means "no choice yet" and is replaced by the first back-facing camera, or
            // by camera 0 when there is none.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && cameraIndex == -1) {
                cameraIndex = i;
            }
        }
        if (cameraIndex == -1) cameraIndex = 0;

        camera = Camera.open(cameraIndex);
        Camera.getCameraInfo(cameraIndex, cameraInfo);

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            faceOverlay.setFront(true);
        }

        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (Exception e) {
            Log.e(TAG, "Could not preview the image.", e);
        }
    }

    /**
     * Detaches the callbacks and releases the camera. Setting camera to null makes startPreview do
     * nothing until a new surface opens a camera again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        camera.setPreviewCallbackWithBuffer(null);
        camera.setErrorCallback(null);
        camera.release();
        camera = null;
    }




    /**
     * Analyses one preview frame off the main thread; a new instance is made for each frame. It
     * reads and writes the activity's fields directly and posts the overlay and frame-rate update
     * back through the handler it is given.
     */
    class FaceDetectionThread extends Thread {
        private byte[] frameData = null;
        private Context context;
        private Handler handler;
        private Bitmap resultBitmap;

        public FaceDetectionThread(Handler _handler, Context _context) {
            context = _context;
            handler = _handler;
        }

        /**
         * Must be called before start, because run reads the bytes as an NV21 frame of the current
         * preview size.
         */
        public void setFrameData(byte[] _data) {
            frameData = _data;
        }
        /**
         * Runs on the main thread one second after updateStatus armed a timer. It checks the flags
         * again, because a frame in between may have cleared them or locked capture. It then
         * starts the countdown, locks capture, resets the count to 5, and swaps the live preview
         * for the still frame with a retake button.
         */
        private void showCaptureReady(Bitmap bitmap) {
            if (FaceDetectActivity.isStraightOk() && FaceDetectActivity.isPositionOk() && FaceDetectActivity.isLightingOk() && !FaceDetectActivity.isCaptureLocked()  ) {
                // start is called before the count is reset to 5. The first onTick arrives through
                // the main looper after this method returns, so it still shows "05".
                countDownTimer.start();
                setCaptureLocked(true);
                setCountdownSeconds(5);

                countdownText.setVisibility(View.VISIBLE);
                retakeButton.setVisibility(View.VISIBLE);
                capturedImage.setImageBitmap(bitmap);
                // Hiding the SurfaceView destroys its surface, so surfaceDestroyed releases the
                // camera. resetCapture shows the view again, and the new surface reopens the
                // camera through surfaceCreated and surfaceChanged.
                getSurfaceView(FaceDetectActivity.this).setVisibility(View.GONE);
                capturedImage.setVisibility(View.VISIBLE);
            }
        }
        /**
         * Handler for the retake button. It releases the static lock, cancels the countdown,
         * clears all three flags and paints them red, and brings back the live preview.
         */
        private void resetCapture(View view) {
            setCaptureLocked(false);
            countDownTimer.cancel();
            FaceDetectActivity.setLightingOk(false);
            FaceDetectActivity.setStraightOk(false);
            FaceDetectActivity.setPositionOk(false);
            lightingText.setText("Not Good");
            lightingLayout.setBackgroundResource(R.drawable.btn_bg_red);
            positionText.setText("Not Good");
            straightText.setText("Not Good");
            positionLayout.setBackgroundResource(R.drawable.btn_bg_red);
            straightLayout.setBackgroundResource(R.drawable.btn_bg_red);
            keepFaceText.setVisibility(View.VISIBLE);
            retakeButton.setVisibility(View.GONE);
            countdownText.setVisibility(View.GONE);
            capturedImage.setVisibility(View.GONE);
            getSurfaceView(FaceDetectActivity.this).setVisibility(View.VISIBLE);
        }
        /**
         * Runs on the main thread for each analysed frame of a known face. An rgbAverage of
         * 120..220 is "Good" and 80..119 is "Okay", and both pass. Below 80 or above 220 fails, so
         * 100 passes as Okay and 230 fails. When all checks pass and capture is unlocked, it makes
         * a timer for this frame and schedules showCaptureReady one second later.
         */
        private void updateStatus(Bitmap bitmap) {

            Log.e("fdsafaf", "luminance : " + getLuminance());
            Log.e("RGBValue" , "" + getRgbAverage());

            if (getRgbAverage() >= 120 && getRgbAverage() <= 220){
                  FaceDetectActivity.setLightingOk(true);
                  lightingText.setText("Good");
                  lightingLayout.setBackgroundResource(R.drawable.btn_bg_green);
            }
            else if (getRgbAverage() >= 80 && getRgbAverage() < 120){
                 FaceDetectActivity.setLightingOk(true);
                lightingText.setText("Okay");
                lightingLayout.setBackgroundResource(R.drawable.btn_bg_yellow);
            }
            else{
                FaceDetectActivity.setLightingOk(false);
                lightingText.setText("Not Good");
                lightingLayout.setBackgroundResource(R.drawable.btn_bg_red);
            }
            if (FaceDetectActivity.isStraightOk() && FaceDetectActivity.isPositionOk() && FaceDetectActivity.isLightingOk()  && !FaceDetectActivity.isCaptureLocked() ) {
                   // Runs 5000 ms with a tick every 1000 ms. The lock is set only when
                   // showCaptureReady runs, so until then later frames may replace countDownTimer
                   // and post their own calls. The first call to run starts the current timer and
                   // locks capture, and later calls find the lock set and do nothing.
                   countDownTimer = new CaptureCountdownTimer(FaceDetectActivity.this, 5 * 1000, 1000, bitmap);
                   new Handler().postDelayed(() -> showCaptureReady(bitmap), 1000);
                // The retake button gets its handler only once all checks have passed.
                retakeButton.setOnClickListener(this::resetCapture);
            }
        }
        // runs on another thread.
        @Override
        public void run() {



            // These scales map detector coordinates back to preview pixels. For a 1280x720 preview
            // with detectorWidth 240, ratio is 0.5625, the scaled frame is 240x135, and both
            // scales are 1280 / 240 = 720 / 135 ≈ 5.33.
            float ratio = (float) getPreviewHeight(FaceDetectActivity.this) / getPreviewWidth(FaceDetectActivity.this);

            int bitmapWidth = getDetectorWidth(FaceDetectActivity.this);
            int bitmapHeight = (int) (getDetectorWidth(FaceDetectActivity.this) * ratio);

            float bitmapScaleX = (float) getPreviewWidth(FaceDetectActivity.this) / getDetectorWidth(FaceDetectActivity.this);
            float bitmapScaleY = (float) getPreviewHeight(FaceDetectActivity.this) / bitmapHeight;

            //converting to bitmap
            final Bitmap myBitmap = Bitmap.createBitmap(getPreviewWidth(FaceDetectActivity.this), getPreviewHeight(FaceDetectActivity.this), Bitmap.Config.RGB_565);

            YuvImage yuvimage = new YuvImage(frameData, ImageFormat.NV21, myBitmap.getWidth(), myBitmap.getHeight(), null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, myBitmap.getWidth(), myBitmap.getHeight());
            // A failed compression is only logged. Decoding still runs on whatever the stream
            // holds.
            if (!yuvimage.compressToJpeg(rect, 100, baos)) {
                Log.e("CreateBitmap", "compressToJpeg failed");
            }
            BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();


            bitmapFatoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap _bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, bitmapFatoryOptions);

            // bmp is the downscaled copy for the detector. _bmp keeps full preview size for the
            // lighting check and the face crop.
            Bitmap bmp = Bitmap.createScaledBitmap(_bmp, bitmapWidth, bitmapHeight, false);

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(getCameraIndex(FaceDetectActivity.this), cameraInfo);
            int _displayOrientation = getDisplayOrientation(FaceDetectActivity.this);
            // For a front camera with the screen at rotation 0 or 180, the orientation is turned
            // by another 180 degrees. For example, 90 becomes 270, and 270 becomes 90 because 270
            // + 180 exceeds 360.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (getScreenRotation(FaceDetectActivity.this) % 180 == 0) {
                    if (_displayOrientation + 180 > 360) {
                        _displayOrientation -= 180;
                    } else {
                        _displayOrientation = _displayOrientation + 180;
                    }
                }
            }
            Log.e("Roation" , _displayOrientation +"\nRGBValue : " + getRgbAverage());
            {
                // Turns both bitmaps so faces are upright for the detector. At 90 and 270 the
                // sides swap, so the scales are recomputed against the swapped preview sides. At
                // 0, and at any value without a case, the frame and scales stay as they are.
                switch (_displayOrientation) {
                    case 90:
                        bmp = ImageUtils.rotate(bmp, 90);
                        _bmp = ImageUtils.rotate(_bmp, 90);
                        bitmapScaleX = (float) getPreviewHeight(FaceDetectActivity.this) / bmp.getWidth();
                        bitmapScaleY = (float) getPreviewWidth(FaceDetectActivity.this) / bmp.getHeight();
                        break;
                    case 180:
                        bmp = ImageUtils.rotate(bmp, 180);
                        _bmp = ImageUtils.rotate(_bmp, 180);
                        break;
                    case 270:
                        bmp = ImageUtils.rotate(bmp, 270);
                        _bmp = ImageUtils.rotate(_bmp, 270);
                        bitmapScaleX = (float) getPreviewHeight(FaceDetectActivity.this) / bitmapHeight;
                        bitmapScaleY = (float) getPreviewWidth(FaceDetectActivity.this) / getDetectorWidth(FaceDetectActivity.this);
                        break;
                }
            }




            // A new detector is built for each frame because the rotation may have swapped the
            // bitmap's sides; it finds at most one face. The platform detector works only on
            // RGB_565 bitmaps, which is why both decodes use that config.
            faceDetector = new FaceDetector(bmp.getWidth(), bmp.getHeight(), 1);

            FaceDetector.Face[] detectedFaces = new FaceDetector.Face[1];





            faceDetector.findFaces(bmp, detectedFaces);
            for (int i = 0; i < 1; ++i) {
                if (detectedFaces[i] == null) {
                    // With no face found, the slot is cleared and the final post draws no face.
                    faceStates[i].clear();
                } else {
                    PointF mid = new PointF();
                    detectedFaces[i].getMidPoint(mid);
                    // Scales the midpoint from detector pixels to preview pixels, the space that
                    // faceStates and the id matching use.
                    mid.x *= bitmapScaleX;
                    mid.y *= bitmapScaleY;

                    // Only the horizontal scale is applied, since eyesDistance is a horizontal
                    // length.
                    float eyesDistance = detectedFaces[i].eyesDistance() * bitmapScaleX;
                    float confidence = detectedFaces[i].confidence();
                    float pose = detectedFaces[i].pose(FaceDetector.Face.EULER_Y);
                    // Starts as the next unused id and is replaced below if the face matches the
                    // previous one.
                    int userId = getFaceCount(FaceDetectActivity.this);

                    Log.e("FaceAccuracy" , "Eye Distance : " + eyesDistance +"\nConfidence : "+confidence   +"\nPose : " + pose );
                    // The box extends 1.2 eye distances to each side, 0.55 above and 1.85 below
                    // the eye midpoint. With eyes 50 px apart it is about 120x120, an area of
                    // 14400, which passes the 10000 check. With 40 px it is about 96x96, or 9216,
                    // which fails.
                    int left = (int) (mid.x - 1.2f * eyesDistance);
                    int top = (int) (mid.y - 0.55f * eyesDistance);
                    int right= (int) (mid.x + 1.2f * eyesDistance);
                    int bottom = (int) (mid.y + 1.85f * eyesDistance);
                    Rect faceRect = new Rect(left
                            ,top
                            , right
                            , bottom);

                    // A smaller face leaves faceStates, previousFaceStates and the counts
                    // unchanged for this frame.
                    if (faceRect.height() * faceRect.width() > 10000) {

                        // Keeps the previous id when the new midpoint lies in a box around the
                        // previous face (1.5 eye distances to each side, 1.15 above, 1.85 below)
                        // and that face was stored less than 1000 ms ago.
                        for (int j = 0; j < 1; ++j) {
                            float eyeDistance = previousFaceStates[j].getEyesDistance();
                            PointF eyeMidPoint = new PointF();
                            previousFaceStates[j].getMidPoint(eyeMidPoint);

                            RectF eyeRect = new RectF(
                                    eyeMidPoint.x - 1.5f * eyeDistance,
                                    eyeMidPoint.y - 1.15f * eyeDistance,
                                    eyeMidPoint.x + 1.5f * eyeDistance,
                                    eyeMidPoint.y + 1.85f * eyeDistance
                            );

                            long lastFace = previousFaceStates[j].getTime();
                            long lastTime = System.currentTimeMillis() - lastFace;

                            if (eyeRect.contains(mid.x, mid.y) && lastTime < 1000) {
                                userId = previousFaceStates[j].getId();
                                break;
                            }
                        }

                        // Only an unmatched face consumes the id, so the counter moves on to a
                        // fresh value.
                        if (userId == getFaceCount(FaceDetectActivity.this)) {
                            setFaceCount(FaceDetectActivity.this, getFaceCount(FaceDetectActivity.this) + 1);
                        }

                        // Storing the face into previousFaceStates right away makes the next frame
                        // compare against this one.
                        faceStates[i].setFace(userId, mid, eyesDistance, confidence, pose, System.currentTimeMillis());
                        previousFaceStates[i].storeFace(faceStates[i].getId(), faceStates[i].getMidEye(), faceStates[i].getEyesDistance(), faceStates[i].getConfidence(),
                                faceStates[i].getPose(), faceStates[i].getTime());

                        // Returning here skips the final post, so previewBusy stays true and later
                        // frames are dropped until startPreview clears it, as onResume does.
                        if(isCaptureLocked()){
                            return;
                        }
                        // On a face's first sighting its count is set to 0 and all position and
                        // lighting checks are skipped for that frame. Later frames add 1, but only
                        // values up to 5 are stored. As a result, timesSeen equals 5 exactly
                        // once per id.
                        if(getFaceCounts(FaceDetectActivity.this).get(userId) == null){
                            getFaceCounts(FaceDetectActivity.this).put(userId,0);
                        }else {
                            int timesSeen = (Integer) getFaceCounts(FaceDetectActivity.this).get(userId);
                            timesSeen += 1;
                            if (timesSeen <=5){
                                getFaceCounts(FaceDetectActivity.this).put(userId,timesSeen);
                            }
                            // The target window is in screen pixels, so mid (in pixels of the
                            // turned frame) is scaled to the screen. For a 1080x1920 screen: x
                            // 375..570 and y 369..527.
                            float screenX = mid.x * screenWidth / _bmp.getWidth();
                            float screenY = mid.y * screenHeight / _bmp.getHeight();
                            int midX1  = screenWidth/3 + ((screenWidth/360)* 5);
                            int midX2  = screenWidth/2  + ((screenWidth/360)* 10);
                            Double midY1 = screenHeight/5.2;
                            Double midY2  = screenHeight/3.64;
                            int _midY1 = midY1.intValue();
                            int _midY2 = midY2.intValue();

                            Log.e("FacePosition" , "" +
                                    "midX : " + mid.x + "\nmidY : " +  mid.y +  "\n\n" +
                                    "minX: " + midX1 + "\nmaxX:" + midX2 + "\nminY:" + _midY1 + "\nmaxY:" + _midY2);

                            // updates luminance and rgbAverage from the full frame
                            isMostlyDark(_bmp);

                            // On a hit, the flags are set inside the UI runnable, so they become
                            // true only when it runs. On a miss, they are cleared at once on this
                            // thread, before the labels change.
                            if (screenX >= midX1
                                    && screenY >= _midY1
                                    && screenX <= midX2
                                    && screenY <= _midY2
                            ){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        positionText.setText("Good");
                                        straightText.setText("Good");
                                        keepFaceText.setVisibility(View.GONE);
                                        positionLayout.setBackgroundResource(R.drawable.btn_bg_green);
                                        straightLayout.setBackgroundResource(R.drawable.btn_bg_green);
                                        FaceDetectActivity.setPositionOk(true);
                                        FaceDetectActivity.setStraightOk(true);


                                    }
                                });
                            }
                            else{
                                FaceDetectActivity.setPositionOk(false);
                                FaceDetectActivity.setStraightOk(false);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        positionText.setText("Not Good");
                                        straightText.setText("Not Good");
                                        positionLayout.setBackgroundResource(R.drawable.btn_bg_red);
                                        straightLayout.setBackgroundResource(R.drawable.btn_bg_red);
                                        keepFaceText.setVisibility(View.VISIBLE);
                                    }
                                });
                            }


                            // These sizes are only logged. For a 1280x720 RGB_565 frame, 1,843,200
                            // bytes is 1800 KB and 1 MB after integer division. Under 1024 KB one
                            // decimal is kept, so 900 KB gives 9000 / 1024 = 8, which is 0.8.
                            int _kbCount = (_bmp.getByteCount()/ 1024);

                            double _mbCount = _kbCount/1024;

                            if (_kbCount < 1024){
                                _mbCount = ((_kbCount*10)/1024);
                                _mbCount =_mbCount/10;
                            }

                            // _bmp is reassigned in the rotation switch, so the lambda needs this
                            // final copy.
                            Bitmap finalBmp = _bmp;

                            Log.e("ByteCount" , _bmp.getByteCount()+"\nKbcount : "  +_kbCount  + "\nMbcount : " +  Math.round(_mbCount));
                            // The lighting and countdown logic must touch views, so it runs on the
                            // main thread. It reads rgbAverage, which isMostlyDark set above.
                            runOnUiThread(()->updateStatus(finalBmp));

                            if (timesSeen == 5){

                                // On the single frame where timesSeen is 5, the face is cropped
                                // from the full-size turned frame, using the state stored for this
                                // frame.
                                resultBitmap = ImageUtils.cropFace(getFaceStates(FaceDetectActivity.this)[i], _bmp, _displayOrientation  );
                                if (resultBitmap != null) {

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });

                                }
                            }
                        }

                    }


                }
            }

            // Runs on the main thread for every frame that reaches the end of run, including
            // frames with no face or a face that is too small. It redraws the overlay, updates the
            // frame rate and clears previewBusy so the next frame is accepted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getFaceOverlay(FaceDetectActivity.this).setFaces(getFaceStates(FaceDetectActivity.this));
                    lastFrameTime = System.currentTimeMillis();
                    frameCount++;
                    // Elapsed seconds. For example, 30 frames over 3000 ms gives timeDiff 3 and fps
                    // 10.
                    double timeDiff = (lastFrameTime-startTime)/1000.0;
                    if(timeDiff!=0) {
                        fps = frameCount/timeDiff;
                    }
                    getFaceOverlay(FaceDetectActivity.this).setFPS(fps);


                    // Resetting to 0 makes the next frame take a new startTime, which starts a new
                    // frame-rate window.
                    if (frameCount == 2147482647) frameCount = 0;
                    setPreviewBusy(FaceDetectActivity.this, false);


                }
            });
        }

    }
    /**
     * Static accessors through which the inner thread and the timer reach this activity. Those
     * with an activity parameter read or write that activity's field.
     */
    static int getFaceCount(FaceDetectActivity activity) {
        return activity.faceCount;
    }

    static int getCameraIndex(FaceDetectActivity activity) {
        return activity.cameraIndex;
    }

    static FaceResult[] getFaceStates(FaceDetectActivity activity) {
        return activity.faceStates;
    }

    /**
     * Returns a raw HashMap, so run casts the stored values back to Integer.
     */
    static HashMap getFaceCounts(FaceDetectActivity activity) {
        return activity.faceCounts;
    }

    static FaceResult[] getPreviousFaceStates(FaceDetectActivity activity) {
        return activity.previousFaceStates;
    }

    static FaceDetector getFaceDetector(FaceDetectActivity activity) {
        return activity.faceDetector;
    }

    static int getDisplayOrientation(FaceDetectActivity activity) {
        return activity.displayOrientation;
    }

    static int getScreenRotation(FaceDetectActivity activity) {
        return activity.screenRotation;
    }

    static FaceOverlayView getFaceOverlay(FaceDetectActivity activity) {
        return activity.faceOverlay;
    }

    static SurfaceView getSurfaceView(FaceDetectActivity activity) {
        return activity.surfaceView;
    }

    static int getDetectorWidth(FaceDetectActivity activity) {
        return activity.detectorWidth;
    }

    static int getPreviewHeight(FaceDetectActivity activity) {
        return activity.previewHeight;
    }

    static int getPreviewWidth(FaceDetectActivity activity) {
        return activity.previewWidth;
    }

    static void setFaceCount(FaceDetectActivity activity, int i) {
        activity.faceCount = i;
    }

    static void setFaceDetector(FaceDetectActivity activity, FaceDetector faceDetector) {
        activity.faceDetector = faceDetector;
    }

    static void setPreviewBusy(FaceDetectActivity activity, boolean previewBusy) {
        activity.previewBusy = previewBusy;
    }

    /**
     * Called from CaptureCountdownTimer.onFinish on the main thread, which uploadBitmap needs
     * because it shows the dialog.
     */
    static void uploadCapturedImage(FaceDetectActivity activity, Bitmap bitmap) {
        activity.uploadBitmap(bitmap);
    }

    /**
     * The accessors from here on use the static fields, which every instance shares and which both
     * the analysis thread and the main thread use.
     */
    static int getRgbAverage() {
        return rgbAverage;
    }

    static int getCountdownSeconds() {
        return countdownSeconds;
    }

    static double getLuminance() {
        return luminance;
    }

    static boolean isCaptureLocked() {
        return captureLocked;
    }

    static boolean isLightingOk() {
        return lightingOk;
    }

    static boolean isStraightOk() {
        return straightOk;
    }

    static boolean isPositionOk() {
        return positionOk;
    }

    static void setCountdownSeconds(int i) {
        countdownSeconds = i;
    }

    /**
     * Set by showCaptureReady, and cleared by the countdown's finish, by resetCapture and by
     * onDestroy.
     */
    static void setCaptureLocked(boolean z) {
        captureLocked = z;
    }

    static void setLightingOk(boolean lightingOk) {
        FaceDetectActivity.lightingOk = lightingOk;
    }

    static void setStraightOk(boolean straightOk) {
        FaceDetectActivity.straightOk = straightOk;
    }

    static void setPositionOk(boolean positionOk) {
        FaceDetectActivity.positionOk = positionOk;
    }
}
