/*
 * Owns a SurfaceView and starts the given CameraSource only once start has been called and the
 * surface exists, in whichever order those happen. start calls startIfReady at once, and
 * surfaceCreated calls it again, so either order opens the camera. startRequested is cleared only
 * after a successful start. So if the start from surfaceCreated fails, the next surfaceCreated
 * tries again.
 */
package com.zenbelix.buyume.android_native.skin_analysis.face_detaction.UIComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import camera.CameraSource;

/**
 * Shows the camera preview on a surface beneath its other children (the overlay). The camera
 * source starts once both the start was asked for and the surface exists.
 */
public class CameraPreview extends FrameLayout implements SurfaceHolder.Callback {

    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    private boolean startRequested;
    private boolean surfaceAvailable;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        // Index 0 places the surface beneath the children that come from the layout, such as the
        // overlay.
        addView(surfaceView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void start(CameraSource cameraSource, GraphicsOverlay graphicsOverlay) throws IOException {
        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        // All three must hold. The flag drops after a start, so a later surfaceCreated does not
        // start the same request again.
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            startRequested = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        try {
            startIfReady();
        } catch (IOException e) {
            Log.e("CameraPreview", "Could not start the camera source.", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes: the camera keeps running until stop is called, and a new surface
        // does not restart it without another start.
        surfaceAvailable = false;
    }
}
