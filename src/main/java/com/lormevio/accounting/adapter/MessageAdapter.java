/*
 * Shows messages in a RecyclerView and tracks which ids are read. setData or addData fill the
 * list, and setReadIds supplies the read ids. onBindViewHolder shows the unread dot for any item
 * whose id is not in that set. A tap records the item through MessageManager, adds its id to the
 * same set and redraws only that row.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.data.MessageListResponse;
import com.lormevio.accounting.util.MessageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The messages, each with a dot while it is unread; a tap marks it read.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    private final Context context;
    private final List<MessageListResponse.MessageItem> messages = new ArrayList<>();
    /**
     * Starts empty, so every message shows its dot until setReadIds is called; after that it is
     * the caller's own set, not a copy, and taps add to it.
     */
    private Set<String> readIds = new HashSet<>();

    public MessageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Passing null leaves the list empty, since addData skips null but still redraws.
     */
    public void setData(List<MessageListResponse.MessageItem> data) {
        messages.clear();
        addData(data);
    }

    public void addData(List<MessageListResponse.MessageItem> data) {
        if (data != null) {
            messages.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void setReadIds(Set<String> ids) {
        readIds = ids;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_message_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set once per holder, so the row's position is looked up on each
                // tap; it is negative while the row is being removed or laid out, and the tap is
                // then ignored.
                int position = holder.getAdapterPosition();
                if (position < 0) return;
                String id = messages.get(position).getId();
                MessageManager.getInstance().markRead(context, id);
                readIds.add(id);
                notifyItemChanged(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MessageListResponse.MessageItem item = messages.get(position);
        holder.title.setText(item.getTitle());
        holder.content.setText(item.getContent());
        // INVISIBLE rather than GONE keeps the dot's space, so the row does not shift when a
        // message is read.
        holder.unreadDot.setVisibility(readIds.contains(item.getId()) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView content;
        final View unreadDot;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.message_title);
            content = (TextView) itemView.findViewById(R.id.message_content);
            unreadDot = itemView.findViewById(R.id.message_unread_dot);
        }
    }
}
