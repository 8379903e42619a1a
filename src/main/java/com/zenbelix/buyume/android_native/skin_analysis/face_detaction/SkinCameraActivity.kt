/*
 * Runs a face-guided skin photo capture screen. Camera frames go through a FrameProcessor that
 * reports faces to onFaceDetected, which keeps the latest frame and grades face position, head
 * straightness and lighting as green, yellow or red labels. Tapping the capture icon freezes the
 * shown frame and runs a five-second countdown. The frame is then saved as a JPEG and uploaded as
 * multipart data, and a successful response is passed to PerformanceActivity through its static
 * fields before that screen opens. The visibility of ll_image is the shared switch: while it is
 * shown, frame grading stops, and retake hides it again to resume.
 */
package com.zenbelix.buyume.android_native.skin_analysis.face_detaction

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import api.ApiClient
import com.zenbelix.buyume.R
import com.zenbelix.buyume.android_native.skin_analysis.PerformanceActivity
import com.zenbelix.buyume.android_native.skin_analysis.face_detaction.UIComponents.CameraPreview
import com.zenbelix.buyume.android_native.skin_analysis.face_detaction.UIComponents.GraphicsOverlay
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import analysis.FaceResult
import base.BaseActivity
import base.PermissionHelper
import camera.CameraFacingHelper
import camera.CameraSource
import camera.FaceInfo
import listener.CameraListener
import listener.FaceDetectionListener
import detection.DetectionError
import facedetector.Face
import processor.FrameProcessor
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Random

/**
 * Implements both detection listener interfaces itself, so startCameraSource can register this
 * activity directly on the FrameProcessor.
 */
class SkinCameraActivity : BaseActivity(), FaceDetectionListener, CameraListener {

    private var cameraSource: CameraSource? = null
    private var cameraPreview: CameraPreview? = null
    private var graphicsOverlay: GraphicsOverlay? = null
    private var testImage: ImageView? = null
    lateinit var iv_camera: ImageView
    lateinit var iv_image: ImageView
    lateinit var btnRetake: Button
    lateinit var tv_lighting: TextView
    lateinit var tv_staright: TextView
    lateinit var tv_face_position: TextView
    lateinit var tv_keep_face: TextView
    lateinit var tv_count_down: TextView
    lateinit var ll_lighting: LinearLayout
    lateinit var ll_face_position: LinearLayout
    lateinit var ll_staright: LinearLayout
    lateinit var ll_image: LinearLayout
    private var takePhotoImageView: ImageView? = null
    private var takePhotoButton: Button? = null
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Mean of (R+G+B)/3 over the last analysed frame, from 0 to 255. It is written only by
     * hasEnoughDarkPixels and read by the lighting grade in onFaceDetected.
     */
    private var avgBrightness = 0
    /**
     * Mean luma of the last analysed frame, set alongside avgBrightness.
     */
    private var avgGray: Double = 0.0
    /**
     * The three grade flags are set by the grading in onFaceDetected and cleared by retake;
     * countingDown is set by startCountdown and cleared by retake.
     */
    private var lightingOk = false
    private var straightOk = false
    private var facePositionOk = false
    private var countingDown = false
    /**
     * Most recent camera frame from onFaceDetected. It stops changing once ll_image is shown, so
     * the countdown uploads the frame that was on screen when it started.
     */
    var capturedBitmap: Bitmap? = null
        private set
    /**
     * Next number the countdown label shows; it is decremented on each tick and reset to 5 by
     * startCountdown.
     */
    var countDownSeconds = 5
    /**
     * Created on the first countdown, so retake and onDestroy check isInitialized before
     * cancelling.
     */
    lateinit var countDownTimer: CountDownTimer

    /**
     * Shows the progress dialog and writes the bitmap as a JPEG to a subfolder named after the app
     * under the public Pictures folder, then posts it to uploadFace. The dialog is dismissed on a
     * write failure, on a network failure that carries a throwable, and on any response.
     */
    private fun saveAndUpload(bitmap: Bitmap) {
        showProgressDialog()
        val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
        val myDir = File(root + "/" + this.getString(R.string.app_name))
        myDir.mkdirs()
        val generator = Random()
        val n = 10000
        // Random suffix from 0 to 9999, so a name can repeat; an existing file with that name is
        // deleted and replaced, e.g. a second Image-42.jpg overwrites the first.
        val parts = generator.nextInt(n)
        val fname = "Image-$parts.jpg"
        val file = File(myDir, fname)
        if (file.exists()) file.delete()
        try {
            val out = FileOutputStream(file)
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
            // Without the file there is nothing to upload.
            progressDialog!!.dismiss()
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            return
        }

        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        MediaScannerConnection.scanFile(
            this, arrayOf(
                file.toString()
            ), null
        ) { path, uri ->
            Log.i("ExternalStorage", "Scanned $path:")
            Log.i("ExternalStorage", "-> uri=$uri")
        }
        // The part carries the saved JPEG's bytes under a multipart/form-data media type.
        val requestFile = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), file)

        // MultipartBody.Part is used to send also the actual file name
        val body = MultipartBody.Part.createFormData("file", file.name, requestFile)

        // Retrofit on Android runs enqueue off the main thread and delivers the callbacks back on
        // it, which is why they can touch the dialog and start activities.
        val call = ApiClient.getService().uploadFace(body)
        call.enqueue(object : Callback<FaceResult> {
            override fun onFailure(call: Call<FaceResult>?, t: Throwable?) {
                Log.e("dfasf", t.toString())
                if (t != null) {
                    progressDialog!!.dismiss()
                    Toast.makeText(this@SkinCameraActivity, t.message, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call<FaceResult>?, response: Response<FaceResult>) {
                progressDialog!!.dismiss()
                if (response.isSuccessful && response.body() != null) {
                    // The result and the uploaded frame are passed through PerformanceActivity's
                    // static fields, not the Intent, so both are set before startActivity.
                    PerformanceActivity.analysisResult = response.body()
                    PerformanceActivity.bitmap = bitmap

                    startActivity(Intent(this@SkinCameraActivity, PerformanceActivity::class.java))
                } else {
                    // Covers non-2xx codes and a 2xx response with an empty body alike.
                    Toast.makeText(this@SkinCameraActivity, "Something went wrong", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Builds the CameraSource once, using the facing stored by CameraFacingHelper, and attaches a
     * new FrameProcessor that reports faces and camera events to this activity. graphicsOverlay
     * must already be bound by onCreate. The preview itself is started later by startCameraPreview
     * from onResume.
     */
    private fun startCameraSource() {
        if (cameraSource == null) {
            cameraSource = CameraSource(this@SkinCameraActivity, graphicsOverlay!!, CameraFacingHelper().getFacing(this))
        }
        try {
            val frameProcessor = FrameProcessor(resources)
            frameProcessor.setFaceDetectionListener(this)
            frameProcessor.setCameraListener(this)

            cameraSource!!.setFrameProcessor(frameProcessor)
            Log.e("MLKitTAG", "camera source created")
        } catch (e: Exception) {
            Log.e("MLKitTAG", "Can not create image processor : Face Detection", e)
            Toast.makeText(applicationContext, "Can not create image processor: " + e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs a 5-second timer with 1-second ticks that counts the label down, then shows and uploads
     * capturedBitmap. Showing ll_image here makes onFaceDetected return early, which freezes
     * capturedBitmap for the whole countdown.
     */
    private fun startCountdown() {
        countDownTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The post-decrement shows the current value and then lowers it: the first tick
                // shows "05", the next "04".
                tv_count_down.text = "0" + countDownSeconds--
            }

            override fun onFinish() {
                tv_count_down.visibility = View.GONE
                Log.e("dfasdf", "You can capture now")
                iv_image.setImageBitmap(capturedBitmap)
                // capturedBitmap can still be null if no face was reported before capture; then
                // nothing is uploaded and no dialog appears.
                if (capturedBitmap != null) saveAndUpload(capturedBitmap!!)
            }
        }
        countDownTimer.start()
        countingDown = true
        // Resetting after start() works because CountDownTimer posts its first tick through a
        // Handler, so that tick runs after this method returns.
        countDownSeconds = 5
        tv_count_down.visibility = View.VISIBLE
        iv_image.setImageBitmap(capturedBitmap)
        ll_image.visibility = View.VISIBLE
        takePhotoButton!!.visibility = View.GONE
        takePhotoImageView!!.visibility = View.GONE
    }

    /**
     * While the progress dialog is showing, Back only dismisses it and the activity stays open;
     * the upload call keeps running.
     */
    override fun onBackPressed() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            } else super.onBackPressed()
        } else super.onBackPressed()
    }

    /**
     * Counts the pixels whose luma is below 150 and returns whether they make up at least 45% of
     * the frame. As a side effect it stores the frame's average luma and average channel value.
     * onFaceDetected ignores the returned value and uses only avgBrightness.
     */
    private fun hasEnoughDarkPixels(bitmap: Bitmap): Boolean {
        // Example: a 100x100 frame needs 4500 dark pixels to return true.
        val threshold = bitmap.width * bitmap.height * 0.45f
        // Holds one packed ARGB Int per pixel, filled row by row by getPixels, so memory grows
        // with frame size.
        val allPixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(allPixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        var darkPixels = 0
        var graySum = 0.0
        // This is a Long because three channels at 255 over a large frame can exceed Int's
        // maximum, e.g. 765 times 3 million pixels is about 2.3 billion.
        var rgbSum = 0L
        for (pixel in allPixels) {
            val red = Color.red(pixel)
            val green = Color.green(pixel)
            val blue = Color.blue(pixel)

            // Calculate measure of darkness of pixel from 0 to 255, with 0 being black.
            val darkness = 0.299 * red + 0.587 * green + 0.114 * blue
            if (darkness < 150) {
                darkPixels++
            }
            graySum += darkness
            rgbSum += red + green + blue
        }
        // Both fields get the frame's averages. Example: a frame all (200,100,50) gives avgGray
        // 124.2 and avgBrightness 350/3 = 116 by integer division.
        avgGray = graySum / allPixels.size
        avgBrightness = (rgbSum / 3 / allPixels.size).toInt()
        return darkPixels >= threshold
    }

    /**
     * Shared by showProgressDialog, the upload callbacks and onBackPressed; only this class can
     * replace it.
     */
    var progressDialog: Dialog? = null
        private set

    /**
     * Creates a full-screen, titleless dialog on first use and reuses it afterwards; a reused
     * dialog that is already showing is dismissed first and then shown again.
     */
    private fun showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = Dialog(this, R.style.DialogTheme)
            progressDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            progressDialog!!.setContentView(R.layout.layout_process_image_loader)
            val lp = progressDialog!!.window!!.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.MATCH_PARENT
            progressDialog!!.window!!.attributes = lp
            progressDialog!!.window!!.statusBarColor = resources.getColor(R.color.black)
        } else {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
        progressDialog!!.show()
    }

    /**
     * Called by the FrameProcessor with a frame and a detected face. It does nothing while the
     * captured image is on screen; otherwise it keeps the frame and regrades the three conditions.
     */
    override fun onFaceDetected(bitmap: Bitmap?, face: Face?, faceInfo: FaceInfo?, graphicOverlay: GraphicsOverlay?) {
        if (ll_image.visibility == View.VISIBLE) return
        capturedBitmap = bitmap
        // Throws NullPointerException on a null face; after this line Kotlin smart-casts face to
        // non-null.
        face!!

        // Eye Detection
        if (face.rightEyeOpenProbability < 0.4) {
            findViewById<View>(R.id.rightEyeStatus).visibility = View.INVISIBLE
        } else {
            findViewById<View>(R.id.rightEyeStatus).visibility = View.INVISIBLE
        }
        if (face.leftEyeOpenProbability < 0.4) {
            findViewById<View>(R.id.leftEyeStatus).visibility = View.INVISIBLE
        } else {
            findViewById<View>(R.id.leftEyeStatus).visibility = View.INVISIBLE
        }

        if (face.getContour(1).points.size > 0) {
            Log.e(
                "FacePoints", "Size : " + face.getContour(1).points.size + "X : " + face.getContour(1).points[0].x
            )
        }
        val centerX = face.boundingBox.centerX()
        val centerY = face.boundingBox.centerY()
        val exactCenterX = face.boundingBox.exactCenterX()
        val exactCenterY = face.boundingBox.exactCenterY()
        val left = face.boundingBox.left
        val right = face.boundingBox.right
        val bottom = face.boundingBox.bottom
        val top = face.boundingBox.top
        val width = face.boundingBox.width()
        val height = face.boundingBox.height()

        // face focus strict condition
        if (width in 200..259 && height >= 200 && height < 260 && centerX > 70 && centerX < 170 && centerY < 300 && centerY > 120 && face.headEulerAngleZ > -4.0f && face.headEulerAngleZ < 4.0f && face.headEulerAngleY > -4.0f && face.headEulerAngleY < 4.0f) {
            facePositionOk = true
            tv_face_position.text = "Good"
            ll_face_position.setBackgroundResource(R.drawable.btn_bg_green)
        } else if (width in 170..199 && height >= 170 && height < 200 && centerX > 50 && centerX < 200 && centerY < 350 && centerY > 100 && face.headEulerAngleZ > -7.0f && face.headEulerAngleZ < 7.0f && face.headEulerAngleY > -7.0f && face.headEulerAngleY < 7.0f) {
            facePositionOk = true
            tv_face_position.text = "Okay"
            ll_face_position.setBackgroundResource(R.drawable.btn_bg_yellow)
        } else {
            facePositionOk = false
            // Boxes 111 to 169 on both sides ask the user to come closer. Anything else, including
            // large, off-centre or tilted faces, is Not Good; e.g. 150x150 gives Come to Close and
            // 300x300 gives Not Good.
            if (width < 170 && width > 110 && height < 170 && height > 110) {
                tv_face_position.text = "Come to Close"
            } else {
                tv_face_position.text = "Not Good"
            }
            ll_face_position.setBackgroundResource(R.drawable.btn_bg_red)
        }
        if (capturedBitmap != null) {
            // Runs before the lighting grade because that grade reads avgBrightness; the boolean
            // result is discarded.
            hasEnoughDarkPixels(capturedBitmap!!)
        }

        // Straight condition
        if (face.headEulerAngleY <= 2.5 && face.headEulerAngleY >= -2.5 && face.headEulerAngleZ <= 2.5 && face.headEulerAngleZ >= -2.5) {
            straightOk = true
            tv_staright.text = "Good"
            ll_staright.setBackgroundResource(R.drawable.btn_bg_green)
        } else if (face.headEulerAngleY <= 3.5 && face.headEulerAngleY >= -3.5 && face.headEulerAngleZ <= 3.5 && face.headEulerAngleZ >= -3.5) {
            straightOk = true
            tv_staright.text = "Okay"
            ll_staright.setBackgroundResource(R.drawable.btn_bg_yellow)
        } else {
            straightOk = false
            tv_staright.text = "Not Good"
            ll_staright.setBackgroundResource(R.drawable.btn_bg_red)
        }

        Log.e("fdasf", "AvgRBG : $avgBrightness")
        // Thresholds on the 0 to 255 average: 140 and up is Good, 60 to 139 is Okay, below 60 is
        // Not Good. The frame giving 116 in hasEnoughDarkPixels would be Okay. If capturedBitmap
        // was null, the previous frame's value is used.
        if (avgBrightness >= 140) {
            lightingOk = true
            tv_lighting.text = "Good"
            ll_lighting.setBackgroundResource(R.drawable.btn_bg_green)
        } else {
            if (avgBrightness >= 60 && avgBrightness < 140) {
                lightingOk = true
                tv_lighting.text = "Okay"
                ll_lighting.setBackgroundResource(R.drawable.btn_bg_yellow)
            } else {
                lightingOk = false
                tv_lighting.text = "Not Good"
                ll_lighting.setBackgroundResource(R.drawable.btn_bg_red)
            }
        }
    }

    /**
     * Starts the preview only if a camera source exists. On an IOException the source is released
     * and cleared, so later onResume calls skip the preview until startCameraSource builds a new
     * one.
     */
    private fun startCameraPreview() {
        if (cameraSource != null) {
            try {
                cameraPreview!!.start(cameraSource, graphicsOverlay)
            } catch (e: IOException) {
                Log.e("MLKitTAG", "Unable to start camera source.", e)
                cameraSource!!.release()
                cameraSource = null
            }
        }
    }

    /**
     * Hides both capture controls and the test image, then starts the countdown.
     */
    private fun prepareCapture() {
        takePhotoButton!!.visibility = View.GONE
        takePhotoImageView!!.visibility = View.GONE
        testImage!!.visibility = View.GONE
        startCountdown()
    }

    override fun onSuccess() {}

    override fun onError(error: DetectionError?) {}

    /**
     * Binds all views and starts the camera source when camera permission is already granted,
     * checked through PermissionHelper or directly; otherwise it asks for permission. It then
     * wires the capture, retake and camera-switch controls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_skin_camera)
        testImage = findViewById(R.id.test)
        cameraPreview = findViewById(R.id.preview)
        iv_camera = findViewById(R.id.iv_camera)
        iv_image = findViewById(R.id.iv_image)
        btnRetake = findViewById(R.id.btnRetake)
        tv_lighting = findViewById(R.id.tv_lighting)
        tv_staright = findViewById(R.id.tv_straight)
        tv_face_position = findViewById(R.id.tv_face_position)
        tv_keep_face = findViewById(R.id.tv_keep_face)
        tv_count_down = findViewById(R.id.tv_count_down)
        ll_lighting = findViewById(R.id.ll_lighting)
        ll_face_position = findViewById(R.id.ll_face_position)
        ll_staright = findViewById(R.id.ll_staright)
        ll_image = findViewById(R.id.ll_image)
        takePhotoImageView = findViewById(R.id.ivTakePhoto)
        takePhotoButton = findViewById(R.id.takePhoto)
        graphicsOverlay = findViewById(R.id.overlay)
        screenWidth = windowManager.defaultDisplay.width
        screenHeight = windowManager.defaultDisplay.height
        Log.e("MLKitTAG", "Width : $screenWidth\nHeight : $screenHeight")
        if (PermissionHelper.isGranted(this)) {
            Log.e("MLKitTAG", "permission granted")
            startCameraSource()
        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startCameraSource()
        } else {
            PermissionHelper.requestPermission(this)
        }
        // The takePhoto button only animates; capture starts from ivTakePhoto.
        takePhotoButton!!.setOnClickListener { v ->
            val myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce)
            takePhotoButton!!.startAnimation(myAnim)
        }
        takePhotoImageView!!.setOnClickListener { v ->
            val myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce)
            takePhotoImageView!!.startAnimation(myAnim)
            prepareCapture()
        }
        tv_keep_face.visibility = View.GONE
        // Retake restores the pre-capture state: all three grades go back to red Not Good, the
        // countdown is stopped and hidden, and ll_image is hidden so onFaceDetected resumes
        // grading new frames.
        btnRetake.setOnClickListener { v ->
            countingDown = false
            // No countdown may have run yet, e.g. when a retake is asked right after a restart.
            if (::countDownTimer.isInitialized) countDownTimer.cancel()
            lightingOk = false
            facePositionOk = false
            straightOk = false
            tv_lighting.text = "Not Good"
            ll_lighting.setBackgroundResource(R.drawable.btn_bg_red)
            tv_face_position.text = "Not Good"
            tv_staright.text = "Not Good"
            ll_face_position.setBackgroundResource(R.drawable.btn_bg_red)
            ll_staright.setBackgroundResource(R.drawable.btn_bg_red)
            tv_keep_face.visibility = View.GONE
            takePhotoButton!!.visibility = View.GONE
            takePhotoImageView!!.visibility = View.VISIBLE
            tv_count_down.visibility = View.GONE
            ll_image.visibility = View.GONE
        }
        // Flips the stored facing and recreates the activity, because startCameraSource reads the
        // facing only when it builds the CameraSource.
        iv_camera.setOnClickListener { v ->
            if (CameraFacingHelper().getFacing(this) == CameraSource.facing.front()) {
                CameraFacingHelper().setFacing(this, CameraSource.facing.back())
            } else {
                CameraFacingHelper().setFacing(this, CameraSource.facing.front())
            }
            recreate()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A countdown still running would upload from a screen that is gone.
        if (::countDownTimer.isInitialized) countDownTimer.cancel()
        // Release errors are only logged so that teardown finishes.
        try {
            cameraSource?.release()
        } catch (e: Exception) {
            Log.e("MLKitTAG", e.toString())
        }
    }

    /**
     * Stops the preview on pause; onResume starts it again.
     */
    override fun onPause() {
        super.onPause()
        cameraPreview!!.stop()
    }

    /**
     * Builds the camera source once permission is in place; the preview is started from onResume,
     * which does so only when cameraSource exists.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (PermissionHelper.isGranted(this)) {
            startCameraSource()
        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startCameraSource()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        startCameraPreview()
        // PerformanceActivity.retakeRequested is checked on each return to this screen and resets
        // the capture state through the retake button's handler; it is cleared first so it acts
        // only once.
        if (PerformanceActivity.retakeRequested) {
            PerformanceActivity.retakeRequested = false
            btnRetake.performClick()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    companion object
}
