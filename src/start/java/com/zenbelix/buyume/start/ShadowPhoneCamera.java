/*
 * Fakes two cameras on top of Robolectric's camera shadow and adds two helpers. open enables
 * autofocus and continuous focus and records the opened camera in static fields. showSurfaces
 * walks the activity's views and fires the surface callbacks that start a preview. feedFrame then
 * uses the recorded camera and its id to rotate and scale an image into an NV21 frame. That frame
 * goes to the camera's preview callback, so feedFrame and hasOpenCamera rely on open having been
 * called first.
 */
package com.zenbelix.buyume.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the phone's cameras (a device), on Robolectric's camera shadow: a back camera (id 0,
 * sensor turned 90 degrees) and a front one (id 1, 270) with continuous focus. A run or a test shows
 * the activity's surfaces (Robolectric makes none) and feeds the open camera preview frames made
 * from an image, as the camera would see that scene.
 */
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {

    /**
     * These fields are shared across tests and are set only by open. They are never cleared, so a
     * released camera stays recorded until the next open replaces it.
     */
    private static Camera openCamera;
    private static int openCameraId;

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        ((ShadowParameters) Shadow.extract(parameters)).setSupportedFocusModes(
                Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        // Writes the edited parameters back to the camera, so later reads see both focus modes.
        camera.setParameters(parameters);
        openCamera = camera;
        openCameraId = cameraId;
        return camera;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        // Any id other than 1 counts as the back camera.
        info.facing = cameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = cameraId == 1 ? 270 : 90;
    }

    /** Tells every surface of the activity that it now exists, with the size of its view. */
    public static void showSurfaces(Activity activity) {
        showSurfaces(activity.getWindow().getDecorView());
    }

    /**
     * Recurses depth-first through view groups and stops at each SurfaceView. Views of any other
     * kind are ignored.
     */
    private static void showSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
            Surface surface = Shadow.newInstanceOf(Surface.class);
            // The proxy answers getSurface with a fresh Surface, which the fake holder cannot
            // supply, and forwards every other call to the fake holder.
            SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
                            method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
            // The callbacks are copied to an array first, so a callback that adds or removes
            // holder callbacks does not disturb this loop.
            for (SurfaceHolder.Callback callback : fake.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                callback.surfaceCreated(holder);
                // A view that has not been laid out reports 1 x 1 instead of 0 x 0.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Whether a camera is open (not released) to take frames. */
    public static boolean hasOpenCamera() {
        return openCamera != null && !((ShadowCamera) Shadow.extract(openCamera)).isReleased();
    }

    /** Hands the open camera's preview callback a frame (NV21, the preview size) of that upright scene. */
    public static void feedFrame(Bitmap scene) {
        // Throws NullPointerException if no camera was ever opened.
        Camera.Size size = openCamera.getParameters().getPreviewSize();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(openCameraId, info);
        boolean turned = info.orientation % 180 != 0;
        // For example, a 640 x 480 preview on the back camera (90 degrees) scales the scene to an
        // upright 480 x 640. Rotating it by 270 then gives a 640 x 480 frame, which is the
        // sensor's sideways view.
        Bitmap upright = Bitmap.createScaledBitmap(scene, turned ? size.height : size.width, turned ? size.width : size.height, true);
        Matrix matrix = new Matrix();
        matrix.postRotate(360 - info.orientation);
        Bitmap frame = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), matrix, true);
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        // NV21 holds a full-size Y plane followed by interleaved V and U bytes at a quarter of the
        // resolution. For 640 x 480 that is 307200 + 153600 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);
                // Integer BT.601 luma: 16 for black and 235 for white.
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    // One V/U pair is written per 2 x 2 block, taken from its top-left pixel. The
                    // pair for row y lands in chroma row y/2, at the block's even column.
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        ((ShadowCamera) Shadow.extract(openCamera)).invokePreviewCallback(nv21);
    }
}
