/*
 * Robolectric tests for the diagnosis lists and saved images. show places an adapter in a
 * horizontal RecyclerView as the activity's content and drains the main looper so rows are bound.
 * The tests click rows and check the listener positions collected in clicks, the selection
 * styling, started intents, and file deletion through DiagnosisPrefs.
 */
package app.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zenbelix.buyume.R;
import com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis.PreviewImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisListsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Holds the positions that the adapters' item-click listeners report, in click order.
     */
    private final List<Integer> clicks = new ArrayList<>();

    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Layout and binding run on the main looper, so without this no view holders would exist
        // yet.
        idle();
        return list;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(RecyclerView list, int position) {
        // Returns a NullPointerException for a position that has not been laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void singleSelectListHighlightsTheClickedCardAndReportsIt() {
        ArrayList<CompareItem> items = new ArrayList<>(Arrays.asList(
                new CompareItem(R.drawable.product1, "Healthy", "Shiny"),
                new CompareItem(R.drawable.product2, "Dry")));
        DiagnosisImageAdapter adapter = new DiagnosisImageAdapter(activity, items);
        adapter.setOnItemClickListener(clicks::add);
        RecyclerView list = show(adapter);
        assertEquals("Dry", ((TextView) row(list, 1).findViewById(R.id.tv_title)).getText().toString());

        // Clicking row 1 and then row 0 must move the highlight. Only the last click stays
        // selected.
        row(list, 1).performClick();
        idle();
        row(list, 0).performClick();
        idle();
        assertEquals(Arrays.asList(1, 0), clicks);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_select).getVisibility());
        Drawable selected = row(list, 0).findViewById(R.id.ll_card).getBackground();
        assertEquals(R.drawable.selected_card, shadowOf(selected).getCreatedFromResId());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.iv_select).getVisibility());
        // The unselected card has no background drawable at all, not merely a different one.
        assertNull(row(list, 1).findViewById(R.id.ll_card).getBackground());
    }

    @Test
    public void imageStripOpensThePreviewWithoutListenerAndSelectsWithOne() {
        List<ImageItem> files = Arrays.asList(new ImageItem("/data/a.jpg"), new ImageItem("/data/b.jpg"));
        ImagePreviewAdapter adapter = new ImagePreviewAdapter(activity, files);
        RecyclerView list = show(adapter);
        // The name shown is the 1-based position, so row 1 reads "Image 2".
        assertEquals("Image 2", ((TextView) row(list, 1).findViewById(R.id.tv_image_name)).getText().toString());
        // With no listener set, a click opens PreviewImageActivity and passes the file path in the
        // "data" extra.
        row(list, 1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/data/b.jpg", started.getStringExtra("data"));

        adapter.setOnItemClickListener(clicks::add);
        row(list, 1).performClick();
        idle();
        // Once a listener is set, a click selects the row instead of starting an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(1), clicks);
        assertEquals(1, adapter.selectedPosition);
        // The selected image gets a 5-pixel border and the other images get none. The delta of 0
        // requires exact values.
        assertEquals(5.0f, ((RoundedImageView) row(list, 1).findViewById(R.id.iv_image)).getBorderWidth(), 0);
        assertEquals(0.0f, ((RoundedImageView) row(list, 0).findViewById(R.id.iv_image)).getBorderWidth(), 0);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.tv_image_name).getVisibility());
    }

    @Test
    public void clearingTheSavedImageListDeletesItsFiles() throws Exception {
        // Prefs must be initialised before saving.
        DiagnosisPrefs.initPrefs(activity);
        File first = File.createTempFile("capture", ".jpg");
        File second = File.createTempFile("capture", ".jpg");
        String saved = new Gson().toJson(Arrays.asList(new ImageItem(first.getPath()), new ImageItem(second.getPath())));
        DiagnosisPrefs.saveDiagnosisImages(saved);

        // Saving null must clear the stored list and delete every file named in the previous
        // value.
        DiagnosisPrefs.saveDiagnosisImages(null);
        assertNull(DiagnosisPrefs.getDiagnosisImages());
        assertFalse(first.exists());
        assertFalse(second.exists());
    }
}
