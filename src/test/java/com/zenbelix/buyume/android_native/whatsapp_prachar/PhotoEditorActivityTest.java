/*
 * Tests the template photo editor against a local test backend. Setup stores a token, opens the
 * editor on a template id and image url, and waits for its two text fields. The tests reach into
 * binding, editTexts and textItems to check that changes to a field (touch, style, size, colour)
 * are mirrored into its text item. They also cover saving, sharing, permissions and a failed load.
 * Anything that arrives later is waited for with TestBackend.await.
 */
package com.zenbelix.buyume.android_native.whatsapp_prachar;

import static com.zenbelix.buyume.android_native.whatsapp_prachar.TestBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import api.ApiClient;

import backend.BackendServer;

import com.zenbelix.buyume.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import model.EditorData;
import model.TextItem;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorActivityTest {
    private BackendServer backend;
    private PhotoEditorActivity activity;

    @Before
    public void openEditor() throws Exception {
        backend = TestBackend.start("stubs/backend/backend-data.json");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // commit writes the preference synchronously, so the token is readable as soon as the
        // editor starts.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString("token", "token-1").commit();
        Intent intent = new Intent(app, PhotoEditorActivity.class)
                .putExtra("data", new EditorData("festive-1", backend.url() + "files/festive-1.png"));
        activity = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        await(() -> activity.editTexts.size() == 2);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Sends one event with equal down and event times and no meta state, at x and y in the view's
     * own coordinates.
     */
    private static void touch(EditText view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void placesTextsByPercentAndDragsThemBackToPercent() {
        int width = activity.binding.editorFrame.getWidth();
        int height = activity.binding.editorFrame.getHeight();
        EditText title = activity.editTexts.get(0);
        assertEquals("Festive sale", title.getText().toString());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
        // Positions are percentages offset by one: the margin is (percent - 1) percent of the
        // frame, so x 11 on a 1000 pixel frame gives 100.
        assertEquals((11 - 1) * width / 100, params.leftMargin);
        assertEquals((9 - 1) * height / 100, params.topMargin);

        touch(title, MotionEvent.ACTION_DOWN, 10, 10);
        // The finger moves exactly the distance from the current margin to half the width and a
        // quarter of the height. params was read before the drag, so the drag must edit that same
        // LayoutParams.
        touch(title, MotionEvent.ACTION_MOVE, 10 + width / 2 - params.leftMargin, 10 + height / 4 - params.topMargin);
        assertEquals(width / 2, params.leftMargin);
        // Converting back is margin * 100 / size + 1 with integer division, so 360 of 720 gives
        // 51.
        assertEquals(100 * (width / 2) / width + 1, activity.textItems.get(0).getX());
        assertEquals(100 * (height / 4) / height + 1, activity.textItems.get(0).getY());
    }

    @Test
    public void boldFollowsTheLabelAndSizeAndColourGoToTheActiveText() {
        EditText line = activity.editTexts.get(1);
        // The click makes this the active text. The label names the style the button will apply
        // next.
        line.performClick();
        assertEquals("Bold", activity.binding.boldLabel.getText().toString());
        activity.binding.boldButton.performClick();
        assertEquals("Normal", activity.binding.boldLabel.getText().toString());
        assertSame(Typeface.DEFAULT_BOLD, line.getTypeface());
        assertEquals("Bold", activity.textItems.get(1).getFontStyle());
        activity.binding.boldButton.performClick();
        assertSame(Typeface.DEFAULT, line.getTypeface());
        assertEquals("Normal", activity.textItems.get(1).getFontStyle());

        activity.binding.textSizeButton.performClick();
        // Progress 61 gives a size of 30, which is applied to the view in dp.
        activity.binding.textSizeSeekBar.setProgress(61);
        assertEquals(30f, activity.textItems.get(1).getFontSize(), 0);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                activity.getResources().getDisplayMetrics()), line.getTextSize(), 0.01);

        activity.binding.colorButton.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The swatch row is the first child of the picker's custom view, and the third swatch must
        // give themeColors[2].
        ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        swatches.getChildAt(2).performClick();
        int red = activity.getResources().getIntArray(R.array.themeColors)[2];
        assertEquals(red, line.getCurrentTextColor());
        // Stored as #RRGGBB in upper-case hex with alpha masked off, so 0xFFAB12CD gives #AB12CD.
        assertEquals(String.format("#%06X", red & 0xFFFFFF), activity.textItems.get(1).getColor());
    }

    @Test
    public void saveWritesThePicturePostsTheTextsAndOffersAViewer() throws Exception {
        activity.editTexts.get(1).setText("Call 12345");
        activity.binding.saveButton.performClick();
        File editorDir = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name) + "/Editor");
        // The picture exists as soon as the click returns. The chooser starts only later and is
        // awaited.
        assertEquals(1, editorDir.listFiles().length);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(PhotoEditorActivity.isSaving);

        // Reading the details back with the same token shows that the edited text reached the
        // backend.
        TextItem saved = ApiClient.getService().getEditorDetails("token-1", "festive-1", "").execute()
                .body().getData().getTextItems().get(1);
        assertEquals("Call 12345", saved.getText());
    }

    @Test
    public void shareWithoutTheMessengerInstalledToasts() throws Exception {
        // With checkActivities on, an intent that nothing resolves fails instead of being
        // recorded, so the editor shows its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.binding.shareButton.performClick();
        await(() -> "Whatsapp have not been installed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theTokenIsNotLogged() {
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("token-1")));
    }

    @Test
    public void aDeniedPermissionIsNotRequestedAgainUntilAButtonIsPressed() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Both permissions come back denied for request code 1995, and the editor must not ask
        // again.
        activity.onRequestPermissionsResult(1995, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aTemplateThatFailsToLoadClosesTheDialog() throws Exception {
        Intent intent = new Intent(activity, PhotoEditorActivity.class)
                .putExtra("data", new EditorData("festive-1", backend.url() + "files/missing.png"));
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        await(() -> "Image not found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.progressDialog.isShowing());
    }

    @Test
    public void theSizeBarOpensAtTheActiveTextsSize() {
        activity.binding.textSizeButton.performClick();
        // With no text chosen, the bar opens at 56 for the first text's size of 28.
        assertEquals(56, activity.binding.textSizeSeekBar.getProgress());
        assertEquals(28f, activity.textItems.get(0).getFontSize(), 0);
    }
}
