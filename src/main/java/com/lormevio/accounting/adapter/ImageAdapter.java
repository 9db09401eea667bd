/*
 * Shows up to four record images, loaded by Picasso from URIs that CameraUtils builds, plus one
 * add cell at the end while there are fewer than four. Taps go to the ImageAdapterListener: the
 * position for an image, or an add request for the last cell. Images and the add cell share one
 * view type and layout, so a recycled view can switch roles, and onBindViewHolder handles that.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.CameraUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The images attached to a record, then a cell that adds one while there are fewer than four.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    /**
     * This limits only the add cell; setData can still take more images, and then all of them show
     * with no add cell.
     */
    private static final int MAX_IMAGE_COUNT = 4;

    public interface ImageAdapterListener {

        void onPhotoClick(int position);

        void onAddPhotoClick();
    }

    private final Context context;
    private final ImageAdapterListener listener;
    private final List<UserImages> images = new ArrayList<>();

    public ImageAdapter(Context context, ImageAdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setData(List<UserImages> data, boolean append) {
        if (!append) {
            images.clear();
        }
        if (data != null) {
            images.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_image_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Negative while the adapter position is not settled; the tap is dropped then.
                if (position < 0) return;
                // Positions below the image count are images; the one after them is the add cell.
                if (position < images.size()) {
                    listener.onPhotoClick(position);
                } else {
                    listener.onAddPhotoClick();
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The add tile keeps its icon's size; pictures fill the cell.
        holder.image.setScaleType(position < images.size() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER);
        if (position < images.size()) {
            Picasso.with(context).load(CameraUtils.getImageUri(context, images.get(position).getImageUrl())).into(holder.image);
        } else {
            // Cancels any load still pending for this view from its time as an image cell, so that
            // load cannot later replace the add icon.
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.ic_add);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 2 images give 3 cells, the last of which adds; 4 images give exactly 4 cells.
        return images.size() < MAX_IMAGE_COUNT ? images.size() + 1 : images.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }
}
