/*
 * Starts DemoKotlin under Robolectric and checks that its layout shows the app_name string in its
 * first TextView.
 */
package com.zenbelix.buyume;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoKotlinTest {
    @Test
    public void showsItsLayout() {
        DemoKotlin activity = Robolectric.setupActivity(DemoKotlin.class);
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame holds the inflated layout as child 0, and the TextView is expected as
        // that layout's first child.
        android.view.ViewGroup root = (android.view.ViewGroup) content.getChildAt(0);
        assertEquals(activity.getString(R.string.app_name), ((TextView) root.getChildAt(0)).getText().toString());
    }
}
