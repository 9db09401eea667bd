/*
 * Holds the members and the mode that decides whether every row's edit mark shows.
 * onBindViewHolder sets the mark from mode, so a mode change needs the rows rebound, and setMode
 * rebinds all rows but one. The long-press handler shows the pressed row's mark itself and passes
 * that row's position, so setMode skips it. Rows are inflated with the RecyclerView's own Context.
 */
package com.lormevio.accounting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.event.MemberChangeEvent;
import com.lormevio.accounting.jz.JZApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's members, one row each. Mode 0 is normal and mode 1 is edit mode, in which every row
 * shows its edit mark. A long press enters edit mode and posts MemberChangeEvent(3).
 */
public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.ViewHolder> {

    /**
     * Used here only for the Context that rows are inflated with.
     */
    private final RecyclerView recyclerView;
    private final List<Member> members = new ArrayList<>();
    private int mode;

    public MemberAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Appends the members, or replaces the list when append is false.
     */
    public void setData(List<Member> data, boolean append) {
        if (!append) {
            members.clear();
        }
        if (data != null) {
            members.addAll(data);
        }
        notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }

    /**
     * Rebinds every row but the one at position (-1 for none), which already shows the new mode.
     */
    public void setMode(int mode, int position) {
        // Setting the same mode does nothing, so no row is rebound.
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        // Example: with 4 members and position 2, rows 0, 1 and 3 are rebound.
        for (int i = 0; i < members.size(); i++) {
            if (i != position) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.list_member_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                // Returning false when already in edit mode, or when the row has no position,
                // leaves the press unconsumed and posts nothing.
                if (mode == 1 || position < 0) {
                    return false;
                }
                // Shown directly because setMode skips this row.
                holder.editMark.setVisibility(View.VISIBLE);
                setMode(1, position);
                // Posted after the mode change, so a listener that reads getMode sees 1.
                JZApp.getEBus().post(new MemberChangeEvent(3));
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.nameView.setText(members.get(position).getName());
        holder.editMark.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final View editMark;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.member_name);
            editMark = itemView.findViewById(R.id.member_edit_mark);
        }
    }
}
