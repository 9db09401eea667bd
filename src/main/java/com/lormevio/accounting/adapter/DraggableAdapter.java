/*
 * Serves as a base adapter for lists whose rows can be dragged to a new order or swiped away. The
 * constructor attaches an ItemTouchHelper to the given RecyclerView, built with a
 * SimpleItemTouchHelperCallback that receives this adapter as its ItemTouchHelperAdapter.
 * onItemMove and onItemDismiss then edit the shared items list and notify the view. Subclasses
 * supply the view holders and read their rows from items.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.helper.ItemTouchHelperViewHolder;
import android.support.v7.helper.SimpleItemTouchHelperCallback;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public abstract class DraggableAdapter<T, VH extends DraggableAdapter.DraggableViewHolder>
        extends RecyclerView.Adapter<VH>
        implements ItemTouchHelperAdapter {

    protected final List<T> items = new LinkedList<>();
    private ItemTouchHelper touchHelper;
    private SimpleItemTouchHelperCallback touchCallback;
    private Context context;
    protected RecyclerView recyclerView;

    public DraggableAdapter(RecyclerView recyclerView) {
        context = recyclerView.getContext();
        touchCallback = new SimpleItemTouchHelperCallback(this);
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * With append, the new rows are reported as a range inserted at the old size; for example, 5
     * rows plus 3 notifies positions 5 to 7. Replacing the list, or passing null, redraws
     * everything, and null with append false leaves the list empty.
     */
    public void updateItems(List<T> data, boolean append) {
        int originPos = items.size();
        if (!append)
            items.clear();

        if (data != null) {
            items.addAll(data);
            if (append) {
                notifyItemRangeInserted(originPos, data.size());
            } else {
                notifyDataSetChanged();
            }
        } else {
            notifyDataSetChanged();
        }
    }

    public Context getContext() {
        return context;
    }

    public ItemTouchHelper getTouchHelper() {
        return touchHelper;
    }

    /**
     * Returns the live list, so a caller's edits change what the adapter shows without any notify
     * call.
     */
    public List<T> getItems() {
        return items;
    }

    public SimpleItemTouchHelperCallback getTouchCallback() {
        return touchCallback;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Both positions are clamped into 0..size-1; with 4 rows, a move from 6 to 1 becomes a
        // move from 3 to 1.
        int min = 0;
        int max = items.size() - 1;
        fromPosition = Math.max(min, Math.min(max, fromPosition));
        toPosition = Math.max(min, Math.min(max, toPosition));
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemDismiss(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public static class DraggableViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        protected DraggableAdapter owner;

        public DraggableViewHolder(DraggableAdapter owner, View itemView) {
            super(itemView);
            this.owner = owner;
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
            // Rebinds this row only while it still has an adapter position; any exception from the
            // notify call is ignored.
            int position = getAdapterPosition();
            try {
                if (position >= 0)
                    owner.notifyItemChanged(getAdapterPosition());
            } catch (Exception e) {
            }
        }
    }
}
