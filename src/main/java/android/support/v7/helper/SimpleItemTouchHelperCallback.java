/*
 * Connects ItemTouchHelper to an ItemTouchHelperAdapter and to rows that implement
 * ItemTouchHelperViewHolder. getMovementFlags picks the allowed directions from the layout
 * manager, and onMove and onSwiped pass adapter positions on to the adapter. onSelectedChanged and
 * clearView bracket each gesture on the row. Swiping can be switched off at runtime through
 * swipeEnable, which isItemViewSwipeEnabled returns.
 */
package android.support.v7.helper;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drags rows on a long press and swipes them sideways, forwarding both to the adapter.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter adapter;
    /**
     * Starts as true, so rows can be swiped unless setSwipeEnable(false) is called.
     */
    private boolean swipeEnable = true;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnable;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // A grid drags in all four directions, a list only up and down.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags |= ItemTouchHelper.START | ItemTouchHelper.END;
        }
        // Swipes go sideways in both layouts; START and END follow the layout direction, so they
        // are mirrored in right-to-left locales.
        return makeMovementFlags(dragFlags, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The adapter's answer goes back to ItemTouchHelper, which treats true as meaning the row
        // has moved to the target's place.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state is skipped because it marks the end of a gesture, and that end is handled
        // in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The default clear runs first, so the holder's onItemClear styling is applied after it
        // and is not overwritten.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
