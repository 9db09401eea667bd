/*
 * Checks that AutoLayoutView wraps its children into rows no wider than its exact width, centres
 * each row horizontally, and centres each child vertically within its row.
 */
package com.lormevio.accounting.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AutoLayoutViewTest extends AppTestCase {

    /**
     * Both side margins are 10, so each child takes its width plus 20 in a row.
     */
    private static View child(AutoLayoutView parent, int width, int height) {
        View view = new View(parent.getContext());
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(width, height);
        lp.leftMargin = lp.rightMargin = 10;
        parent.addView(view, lp);
        return view;
    }

    @Test
    public void childrenWrapIntoCentredRowsAtTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoLayoutView layout = new AutoLayoutView(activity);
        activity.setContentView(layout);
        // Widths with margins 120, 120, 120, 100: two fit in 300px, the third starts a row.
        View a = child(layout, 100, 40);
        View b = child(layout, 100, 60);
        View c = child(layout, 100, 40);
        View d = child(layout, 80, 20);
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The rows are as tall as their tallest child: a and b give 60, c and d give 40.
        assertEquals(60 + 40, layout.getMeasuredHeight());
        layout.layout(0, 0, 300, layout.getMeasuredHeight());

        // Each row is centred across the width, each child within its row's height.
        int[][] expected = {{40, 10}, {160, 0}, {50, 60}, {170, 70}};
        View[] views = {a, b, c, d};
        for (int i = 0; i < views.length; i++) {
            assertEquals("left of " + i, expected[i][0], views[i].getLeft());
            assertEquals("top of " + i, expected[i][1], views[i].getTop());
        }
    }
}
