/*
 * Tests RecomendationActivity, which shows a ProgressDialog on start and finishes itself after
 * about four seconds, along with its static bundleToString helper. The timing tests advance the
 * main looper clock with idleFor instead of sleeping, so the delayed finish runs exactly when the
 * clock passes it.
 */
package com.zenbelix.buyume.android_native.hair_analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecomendationActivityTest {
    @Test
    public void waitsFourSecondsThenFinishes() {
        RecomendationActivity activity = Robolectric.setupActivity(RecomendationActivity.class);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // 3900 ms is just short of the delay, and 200 ms more brings it to 4100 ms, just past it,
        // so the two checks bracket four seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDestroyWithinFourSecondsClosesTheDialogAndFinishesNothing() {
        ActivityController<RecomendationActivity> screen = Robolectric.buildActivity(RecomendationActivity.class).setup();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Destroying the activity before the delay must close the dialog. The pending finish must
        // not take effect either, even after idling past 4100 ms.
        screen.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void bundleToStringListsEveryKey() {
        assertNull(RecomendationActivity.bundleToString(null));
        // Each key is written as "key => value; " between the "Bundle{ " and "}Bundle" markers, so
        // an empty bundle gives just the markers and a null bundle gives null.
        assertEquals("Bundle{ }Bundle", RecomendationActivity.bundleToString(new Bundle()));
        Bundle bundle = new Bundle();
        bundle.putString("a", "1");
        assertEquals("Bundle{ a => 1; }Bundle", RecomendationActivity.bundleToString(bundle));
    }
}
