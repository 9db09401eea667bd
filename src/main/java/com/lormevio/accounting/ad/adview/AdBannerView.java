/*
 * A vertical RecyclerView that lists banner ads, using one of two row layouts per item. setAds
 * stores the position key, hides the view when there are no ads, and otherwise sorts the ads by
 * ascending order before passing them to BannerAdapter. The adapter keeps its own copy of the list
 * and chooses a layout per item: a card with text and amounts when the image URL is empty, or an
 * image row that resizes to the picture's aspect ratio. All Picasso loads are tagged with the
 * adapter, so onDetachedFromWindow can cancel them in one call. The shared adPos drives both the
 * analytics event on click and the "service" colour scheme.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdManager;
import com.lormevio.accounting.ad.AdView2;
import com.lormevio.accounting.ad.template.AdItem;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.MoneyUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Banner广告列表
 *
 */
public class AdBannerView extends RecyclerView implements AdView2<AdItem> {

    //数据适配器
    private BannerAdapter adapter;


    public AdBannerView(Context context) {
        super(context);
        initLayout(context);
    }

    public AdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public AdBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    private void initLayout(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
        adapter = new BannerAdapter(context);
        setAdapter(adapter);
    }

    /**
     * The position is set before the empty check, so an empty call still updates adPos. For empty
     * input the list is nulled, and adapter.setItems ignores null, so the earlier rows stay in the
     * adapter while the view is hidden.
     */
    @Override
    public void setAds(List<AdItem> adItems, String pos) {
        setAdPos(pos);
        if (adItems == null || adItems.size() == 0) {
            setVisibility(GONE);
            adItems = null;
        } else {
            // The sort changes the caller's list in place. Orders 3 and 1 compare as 3 - 1 = 2, so
            // the item with order 1 comes first.
            Collections.sort(adItems, new Comparator<AdItem>() {
                @Override
                public int compare(AdItem lhs, AdItem rhs) {
                    return compareByOrder(lhs, rhs);
                }

                public int compareByOrder(AdItem lhs, AdItem rhs) {
                    return lhs.getOrder() - rhs.getOrder();
                }
            });
            setVisibility(View.VISIBLE);
        }
        adapter.setItems(adItems);
    }

    @Override
    public void setAdPos(String pos) {
        adapter.setPos(pos);
    }

    @Override
    protected void onDetachedFromWindow() {
        // This tag is the same object that the adapter passes as tag(this) on every load, so every
        // image request still in flight for the rows is dropped when the view leaves the window.
        Picasso.with(getContext()).cancelTag(adapter);
        super.onDetachedFromWindow();
    }

    private static class BannerAdapter extends RecyclerView.Adapter {

        private static final int TYPE_CUSTOM = 0;
        private static final int TYPE_IMAGE = 1;

        /**
         * Owned by the adapter and filled only by copying in setItems, so later changes to the
         * caller's list do not reach the rows without another setItems call.
         */
        private List<AdItem> items = new ArrayList<>(4);
        private Context context;
        private String adPos;

        BannerAdapter(Context context) {
            this.context = context;
        }

        void setPos(String pos) {
            adPos = pos;
        }

        /**
         * A null or empty list leaves the current rows and the display as they are. Only a
         * non-empty list replaces the contents and triggers a full refresh.
         */
        void setItems(List<AdItem> items) {
            if (items == null) {
                return;
            }
            if (!items.isEmpty()) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // TextUtils.isEmpty treats both null and "" as empty, so either one gives the custom
            // card layout.
            return TextUtils.isEmpty(items.get(position).getImageUrl()) ? TYPE_CUSTOM : TYPE_IMAGE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            final RecyclerView.ViewHolder viewHolder;
            if (viewType == TYPE_CUSTOM) {
                View view = LayoutInflater.from(context).inflate(R.layout.ad_banner_custom, parent, false);
                viewHolder = new CustomViewHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.ad_banner_image, parent, false);
                viewHolder = new ImageViewHolder(view);
            }
            // The listener is attached once, when the holder is created, and the item is looked up
            // only at click time. getAdapterPosition returns -1 while an update is pending, which
            // the bounds check rejects, so a click during a refresh does nothing.
            viewHolder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = viewHolder.getAdapterPosition();
                    if (position < 0 || position >= items.size()) {
                        return;
                    }
                    AdItem adItem = items.get(position);
                    AnalyticsUtils.trackEvent(context, adPos, "Banner广告", "url", adItem.getUrl());
                    AdManager.openAd(context, adItem);
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is worked out again from the same item, so the cast matches the holder that
            // onCreateViewHolder built for this view type.
            if (getItemViewType(position) == TYPE_CUSTOM) {
                bindCustom((CustomViewHolder) holder, position);
            } else {
                bindImage((ImageViewHolder) holder, position);
            }
        }

        private void bindCustom(CustomViewHolder holder, int position) {
            AdItem item = items.get(position);
            holder.themeTitle.bindAd(item,adPos);
            holder.title.setText(item.getTitle());
            // When there is no label, any pending label load is cancelled so a request from an
            // earlier binding of this recycled holder cannot show an image on the hidden view.
            if (TextUtils.isEmpty(item.getLabel())) {
                Picasso.with(context).cancelRequest(holder.label);
                holder.label.setVisibility(GONE);
            } else {
                // Clears the previous item's label before the new one loads, because this load
                // sets no placeholder.
                holder.label.setImageResource(0);
                holder.label.setVisibility(VISIBLE);
                Picasso.with(context).load(MoneyUtils.buildImageUrl(item.getLabel())).tag(this).into(holder.label);
            }
            Picasso.with(context).load(MoneyUtils.buildImageUrl(item.getBgImage()))
                    .placeholder(R.drawable.ic_image_holder).tag(this).into(holder.image);
            holder.money.setText(item.getMoney());
            holder.moneyDesc.setText(item.getMoneyDesc());
            holder.desc.setText(item.getDesc());
            holder.memo.setText(item.getMemo());
            holder.moneyUnit.setText(item.getMoneyUnit());

            // The service colours and background are set only in this branch and nothing resets
            // them. Because adPos is shared by the whole adapter, all rows get the same scheme.
            if (TextUtils.equals(adPos, "service")){
                //服务页的广告样式
                int primary = ContextCompat.getColor(context, R.color.text_primary);
                int secondColor = ContextCompat.getColor(context, R.color.text_second);
                int thirdTextColor = ContextCompat.getColor(context, R.color.text_third);
                holder.title.setTextColor(primary);
                holder.money.setTextColor(thirdTextColor);
                holder.moneyUnit.setTextColor(primary);
                holder.moneyDesc.setTextColor(secondColor);
                holder.desc.setTextColor(primary);
                holder.memo.setTextColor(secondColor);
                holder.itemView.setBackgroundResource(R.drawable.skin_bg_view_selector);
            }
        }

        private void bindImage(final ImageViewHolder holder, final int position) {
            AdItem item = items.get(position);
            holder.themeTitle.bindAd(item,adPos);
            // The divider appears only above rows after the first: it is hidden at position 0 and
            // shown at position 1 onward.
            holder.divider.setVisibility(position > 0 ? View.VISIBLE : GONE);
            // This is the same emptiness test that getItemViewType used to choose the image type
            // for this row.
            if (!TextUtils.isEmpty(item.getImageUrl())) {
                Picasso.with(context).load(Uri.parse(MoneyUtils.buildImageUrl(item.getImageUrl())))
                        .tag(this).into(holder.image, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The height is adjusted only after a successful load, because it needs
                        // the drawable's intrinsic size.
                        fitImageHeight(holder.image);
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }

        /**
         * Sets the view height to width × intrinsicHeight / intrinsicWidth. For example, a 300×150
         * drawable in a 720-pixel-wide view gives 150 / 300 × 720 = 360. The layout params are
         * written only when the result is positive and differs from the current height, which
         * avoids needless relayouts.
         */
        private void fitImageHeight(final ImageView image) {
            Drawable drawable = image.getDrawable();
            if (drawable == null) {
                return;
            }
            if (image.getWidth() > 0) {
                int targetHeight = (int) (drawable.getIntrinsicHeight()* 1f / drawable.getIntrinsicWidth()
                        * image.getWidth());
                ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                if (layoutParams.height != targetHeight && targetHeight > 0) {
                    layoutParams.height = targetHeight;
                    image.setLayoutParams(layoutParams);
                }
            } else {
                // A width of 0 means the view has not been laid out yet, so the same calculation
                // is posted to run later on the view's message queue. The width is not checked
                // again there: if it is still 0, the target is 0 and the size is left unchanged.
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        Drawable drawable = image.getDrawable();
                        if (drawable == null) {
                            return;
                        }
                        int targetHeight = (int) (drawable.getIntrinsicHeight()* 1f / drawable.getIntrinsicWidth()
                                * image.getWidth());
                        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                        if (layoutParams.height != targetHeight && targetHeight > 0) {
                            layoutParams.height = targetHeight;
                            image.setLayoutParams(layoutParams);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    /**
     * Caches the child views of ad_banner_custom once per holder, so binding avoids repeated
     * findViewById calls.
     */
    private static class CustomViewHolder extends RecyclerView.ViewHolder {

        final AdThemeTitle themeTitle;
        final TextView title;
        final ImageView label;
        final ImageView image;
        final TextView money;
        final TextView moneyDesc;
        final TextView desc;
        final TextView memo;
        final TextView moneyUnit;

        CustomViewHolder(View itemView) {
            super(itemView);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            title = (TextView) itemView.findViewById(R.id.banner_title);
            label = (ImageView) itemView.findViewById(R.id.banner_label);
            image = (ImageView) itemView.findViewById(R.id.banner_image);
            money = (TextView) itemView.findViewById(R.id.banner_money);
            moneyDesc = (TextView) itemView.findViewById(R.id.banner_money_desc);
            desc = (TextView) itemView.findViewById(R.id.banner_desc);
            memo = (TextView) itemView.findViewById(R.id.banner_memo);
            moneyUnit = (TextView) itemView.findViewById(R.id.banner_money_unit);
        }
    }

    /**
     * Caches the views of ad_banner_image. The divider and image are read again on every bind, and
     * the image is passed to fitImageHeight after it loads.
     */
    private static class ImageViewHolder extends RecyclerView.ViewHolder {

        final AdThemeTitle themeTitle;
        final ImageView image;
        final View divider;

        ImageViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.banner_divider);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            image = (ImageView) itemView.findViewById(R.id.banner_image);
        }
    }

}
