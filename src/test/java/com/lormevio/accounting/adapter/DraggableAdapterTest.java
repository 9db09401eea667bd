/*
 * Tests DraggableAdapter's touch callback with a real RecyclerView inside a Robolectric Activity.
 * A drag moves a row to the target slot, a swipe removes a row from both the screen and getItems,
 * and onItemMove puts a target past the end in the last slot. shown measures and lays out the list
 * by hand, because no frame is drawn.
 */
package com.lormevio.accounting.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.AppTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DraggableAdapterTest extends AppTestCase {

    /**
     * The smallest concrete adapter: plain TextView rows bound to the string at their position.
     */
    static class Rows extends DraggableAdapter<String, DraggableAdapter.DraggableViewHolder> {

        Rows(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public DraggableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            // Rows of 50 pixels in a 600 pixel list leave room for twelve, so all four rows are
            // laid out and shown sees every one.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            return new DraggableViewHolder(this, row);
        }

        @Override
        public void onBindViewHolder(DraggableViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position));
        }
    }

    /** The rows the list shows after a layout pass. */
    private static List<String> shown(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 600);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    @Test
    public void dragMovesAndSwipeRemovesRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // With no animator, moves and removals take effect on the next layout, and no disappearing
        // views remain among the children that shown reads.
        list.setItemAnimator(null);
        Rows rows = new Rows(list);
        list.setAdapter(rows);
        activity.setContentView(list);
        rows.updateItems(Arrays.asList("a", "b", "c", "d"), false);
        assertEquals(Arrays.asList("a", "b", "c", "d"), shown(list));

        ItemTouchHelper.Callback callback = rows.getTouchCallback();
        assertTrue(callback.onMove(list, list.findViewHolderForAdapterPosition(0),
                list.findViewHolderForAdapterPosition(2)));
        // Moving position 0 to position 2 takes a out and inserts it where c was, so a b c d
        // becomes b c a d.
        assertEquals(Arrays.asList("b", "c", "a", "d"), shown(list));
        // Position 1 now holds c, which the swipe removes.
        callback.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.START);
        assertEquals(Arrays.asList("b", "a", "d"), shown(list));
        assertEquals(Arrays.asList("b", "a", "d"), rows.getItems());

        // A target past the end moves the row to the last slot.
        rows.onItemMove(0, 9);
        // In b a d, moving index 0 to index 9 puts b at index 2, the last slot.
        assertEquals(Arrays.asList("a", "d", "b"), shown(list));
    }
}
