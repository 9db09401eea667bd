/*
 * Lists skin files and lets the user switch or remove them through SkinManager. Each file's name
 * without its extension is compared with SkinManager's current skin to place the check mark, so
 * rows and the active skin are linked only by that name. Deleting posts a SkinDeletedEvent on the
 * app's event bus.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.event.SkinDeletedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.skin.core.SkinManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The skins on this device, named after their files; the one in use is checked. A tap applies a
 * skin, a long press deletes it (the default skin comes back if it was in use).
 */
public class SkinAdapter extends RecyclerView.Adapter<SkinAdapter.ViewHolder> {

    private final Context context;
    private final List<SkinDetailData> skins = new ArrayList<>();

    public SkinAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the whole list; data must not be null, as addAll is called on it directly.
     */
    public void a(List<SkinDetailData> data) {
        skins.clear();
        skins.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_skin_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position < 0) return;
                SkinManager.getInstance().loadSkin(skins.get(position).getLocalPath());
                // Every row is redrawn because the check mark moves from the old skin's row to the
                // new one.
                notifyDataSetChanged();
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (position < 0) return false;
                // The row leaves the list first, so the later notifyItemRemoved matches the list's
                // new size.
                File file = new File(skins.remove(position).getLocalPath());
                // Tested before restoring the default, which changes the current skin name and
                // would make this test false.
                if (isApplied(file)) {
                    SkinManager.getInstance().restoreDefaultSkin();
                }
                file.delete();
                notifyItemRemoved(position);
                JZApp.getEBus().post(new SkinDeletedEvent());
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        File file = new File(skins.get(position).getLocalPath());
        holder.name.setText(skinName(file));
        holder.applied.setVisibility(isApplied(file) ? View.VISIBLE : View.INVISIBLE);
    }

    private static String skinName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Strips the last extension: "night.skin" gives "night"; a name with no dot, or only a
        // leading dot such as ".skin", is kept whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * A skin file names its skin ("package" in skin.properties) after itself.
     */
    private static boolean isApplied(File file) {
        return skinName(file).equals(SkinManager.getInstance().getCurrentSkin());
    }

    @Override
    public int getItemCount() {
        return skins.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View applied;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.skin_name);
            applied = itemView.findViewById(R.id.skin_applied);
        }
    }
}
