/*
 * Checks the results screen, which reads its photo, analysis result and retake flag from static
 * fields set before it is created. Each detail label must swap the image view to that result's
 * picture. The two buttons must open the recommendations, or set the retake flag and finish.
 * Result pictures are small one-colour PNGs in a temp folder, so one pixel tells which picture is
 * shown.
 */
package com.zenbelix.buyume.android_native.skin_analysis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.zenbelix.buyume.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import analysis.FaceResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerformanceActivityTest {

    /**
     * Writes an 8 by 8 PNG of one colour at quality 100 and returns its path, for use as a result
     * image location.
     */
    private static String image(File folder, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void showsThePhotoThenEachDetailsResultImage() throws Exception {
        File folder = Files.createTempDirectory("results").toFile();
        // Gson's fromJson reads leniently, so it accepts the single-quoted values and bare field
        // names here.
        PerformanceActivity.analysisResult = new Gson().fromJson("{darkCircle:'" + image(folder, "dark.png", Color.RED)
                + "',acne:'" + image(folder, "acne.png", Color.GREEN) + "',wrinkles:'" + image(folder, "wrinkles.png", Color.BLUE)
                + "',pigmentation:'" + image(folder, "pigmentation.png", Color.YELLOW) + "'}", FaceResult.class);
        // Set before setup, because the activity must show this exact bitmap as soon as it is
        // created.
        PerformanceActivity.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        PerformanceActivity activity = Robolectric.setupActivity(PerformanceActivity.class);
        ImageView imageView = activity.findViewById(R.id.iv_image);
        assertSame(PerformanceActivity.bitmap, ((BitmapDrawable) imageView.getDrawable()).getBitmap());

        int[] details = {R.id.tv_dark, R.id.tv_acness, R.id.tv_wrinkles1, R.id.tv_pigmentation};
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < details.length; i++) {
            Drawable before = imageView.getDrawable();
            activity.findViewById(details[i]).performClick();
            // Waits up to 100 rounds of 50 ms, about five seconds, for a new non-null drawable.
            // Each round drains the main looper so work posted back to it can run.
            for (int wait = 0; wait < 100 && (imageView.getDrawable() == before || imageView.getDrawable() == null); wait++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Pixel (4, 4) lies inside the 8 by 8 image, so its colour shows which file was
            // loaded.
            assertEquals(colors[i], ((BitmapDrawable) imageView.getDrawable()).getBitmap().getPixel(4, 4));
        }
    }

    @Test
    public void retakeAsksTheCameraToResetAndRecommendedOpensProducts() {
        // The flag is static, so it is cleared first; the true asserted later can then only come
        // from the retake click.
        PerformanceActivity.retakeRequested = false;
        PerformanceActivity activity = Robolectric.setupActivity(PerformanceActivity.class);
        activity.findViewById(R.id.tv_choose_recommended).performClick();
        assertEquals(RecommendedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_retake).performClick();
        assertTrue(PerformanceActivity.retakeRequested);
        assertTrue(activity.isFinishing());
    }
}
