/*
 * Tests three screens under Robolectric. PreviewImageActivity loads the file path it is given,
 * then pans and zooms through its image matrix in response to drag and pinch touches.
 * HairComparisonActivity's back button finishes the screen. RecommendedActivity fills two product
 * lists. touch builds multi-pointer MotionEvents on a private clock, and value reads single
 * entries of the image matrix.
 */
package com.zenbelix.buyume.android_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenbelix.buyume.R;
import com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis.HairComparisonActivity;
import com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis.PreviewImageActivity;
import com.zenbelix.buyume.android_native.skin_analysis.RecommendedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    /**
     * Event clock shared by all touches. Each event adds 20 ms, so timestamps strictly increase
     * within a gesture.
     */
    private long time = SystemClock.uptimeMillis();

    private static MotionEvent.PointerCoords at(float x, float y) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        return coords;
    }

    /**
     * Pointer ids equal their positions in coords, so pointer 1 keeps its id across the pinch's
     * down and move events. Down time and event time are both set to the current clock.
     */
    private void touch(ImageView view, int action, MotionEvent.PointerCoords... coords) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[coords.length];
        for (int i = 0; i < coords.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        time += 20;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, coords.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * getValues fills the 3×3 matrix row by row, and Matrix.MTRANS_X and its siblings index into
     * that array.
     */
    private static float value(ImageView view, int index) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[index];
    }

    @Test
    public void previewShowsThePassedFileAndPansAndZoomsIt() throws Exception {
        File file = File.createTempFile("capture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40×40 PNG is enough; the test checks placement, not content.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewImageActivity.class)
                .putExtra("data", file.getPath());
        PreviewImageActivity activity = Robolectric.buildActivity(PreviewImageActivity.class, intent).setup().get();
        ImageView image = activity.findViewById(R.id.iv_image);
        // The drawable appears asynchronously, so poll up to 100 times, 20 ms apart, running
        // main-looper tasks in between.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());

        float x = value(image, Matrix.MTRANS_X);
        float y = value(image, Matrix.MTRANS_Y);
        // A one-finger drag by (60, 30) must shift the translation by exactly that amount and
        // switch the view to matrix scaling.
        touch(image, MotionEvent.ACTION_DOWN, at(100, 100));
        touch(image, MotionEvent.ACTION_MOVE, at(160, 130));
        touch(image, MotionEvent.ACTION_UP, at(160, 130));
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        assertEquals(x + 60, value(image, Matrix.MTRANS_X), 0.01);
        assertEquals(y + 30, value(image, Matrix.MTRANS_Y), 0.01);

        float scale = value(image, Matrix.MSCALE_X);
        touch(image, MotionEvent.ACTION_DOWN, at(200, 300));
        // The pointer index shift marks the second finger, at index 1, as the one going down.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at(200, 300), at(500, 300));
        // The fingers spread from 300 px apart to 400, 500 and then 600. The test only requires
        // the scale to grow by more than 1.2×.
        touch(image, MotionEvent.ACTION_MOVE, at(150, 300), at(550, 300));
        touch(image, MotionEvent.ACTION_MOVE, at(100, 300), at(600, 300));
        touch(image, MotionEvent.ACTION_MOVE, at(50, 300), at(650, 300));
        assertTrue(value(image, Matrix.MSCALE_X) > scale * 1.2f);
    }

    @Test
    public void comparisonBackControlGoesBack() {
        HairComparisonActivity activity = Robolectric.setupActivity(HairComparisonActivity.class);
        assertEquals("Hair Comparison", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recommendedShowsBothProductLists() {
        RecommendedActivity activity = Robolectric.setupActivity(RecommendedActivity.class);
        RecyclerView first = activity.findViewById(R.id.rv_recommended1);
        RecyclerView second = activity.findViewById(R.id.rv_recommended2);
        // The two lists hold four and three items.
        assertEquals(4, first.getAdapter().getItemCount());
        assertEquals(3, second.getAdapter().getItemCount());
        assertNotNull(first.getLayoutManager());
        // Lets the RecyclerView lay out its rows, so getChildAt returns a bound row view.
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = second.getChildAt(1).findViewById(R.id.tv_product_name);
        assertEquals("Mamaearth Aloe Turmeric Gel for Skin", name.getText().toString());
    }
}
