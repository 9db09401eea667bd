/*
 * A RecyclerView that lists ad cards, with a one-pixel divider between rows and nested scrolling
 * turned off. setAds stores the position on both the view and the adapter, hides the view when the
 * list is empty, and otherwise copies the items into BcmsAdapter. Binding fills the text fields
 * and hides each part whose content is empty. It then sets the row height from whether the name is
 * shown and the left margin of the text block from whether the icon is shown. When the position is
 * "service", fixed text colours and a selector background are applied, and skin colours are used
 * otherwise. A click on a row's content opens the ad through AdManager and then records an
 * analytics event under the current position.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdManager;
import com.lormevio.accounting.ad.AdView2;
import com.lormevio.accounting.ad.template.BcmsAdItem;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.ui.DividerDecoration;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AdBcmsView extends RecyclerView implements AdView2<BcmsAdItem> {

    /**
     * 不显示名称时的item高度(dp)
     */
    public static final int ITEM_HEIGHT_SMALL = 90;
    /**
     * 显示名称时的item高度(dp)
     */
    public static final int ITEM_HEIGHT_LARGE = 120;
    private BcmsAdapter adapter;
    private String adPos;

    public AdBcmsView(Context context) {
        super(context);
        initLayout(context);
    }

    public AdBcmsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public AdBcmsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    private void initLayout(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
        // Turned off so this list, presumably placed inside a scrolling parent, does not take part
        // in the parent's nested scrolling.
        setNestedScrollingEnabled(false);

        // The divider drawable is one pixel high in the divider colour. DividerDecoration receives
        // it together with 14dp converted to pixels.
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(ContextCompat.getColor(context, R.color.divider));
        final int height = 1;
        divider.setSize(1073741824, height);
        DividerDecoration decoration = new DividerDecoration(divider, MoneyUtils.dpToPx(context, 14));
        addItemDecoration(decoration);

        // The adapter starts with position "service" until setAdPos replaces it. setAds always
        // calls setAdPos first.
        adapter = new BcmsAdapter(context, "service");
        setAdapter(adapter);

    }


    @Override
    public void setAds(List<BcmsAdItem> items, String pos) {
        setAdPos(pos);
        // Returns before touching the adapter, so an empty call only hides the view and keeps the
        // previous rows.
        if (items == null || items.isEmpty()) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        adapter.setItems(items);
    }

    @Override
    public void setAdPos(String pos) {
        adPos = pos;
        // The adapter's private field is written directly, which is allowed because the adapter is
        // a nested class. The new value takes effect at the next bind or click.
        adapter.adPos = pos;
    }

    @Override
    protected void onDetachedFromWindow() {
        Picasso.with(getContext()).cancelTag(this);
        super.onDetachedFromWindow();
    }

    static class BcmsViewHolder extends RecyclerView.ViewHolder {
        AdThemeTitle themeTitle;
        LinearLayout content;
        ImageView icon;
        LinearLayout adLayout;
        TextView name;
        TextView num;
        TextView numExplain;
        LinearLayout opiTopBelowLayout;
        LinearLayout opiLeftRightLayout;
        TextView opiTop;
        TextView opiBelow;
        TextView opiLeft;
        TextView opiRight;
        TextView btn;

        public BcmsViewHolder(View itemView) {
            super(itemView);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            content = (LinearLayout) itemView.findViewById(R.id.content);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            adLayout = (LinearLayout) itemView.findViewById(R.id.ad_layout);
            name = (TextView) itemView.findViewById(R.id.name);
            num = (TextView) itemView.findViewById(R.id.num);
            numExplain = (TextView) itemView.findViewById(R.id.num_explain);
            opiTopBelowLayout = (LinearLayout) itemView.findViewById(R.id.opi_top_below_layout);
            opiLeftRightLayout = (LinearLayout) itemView.findViewById(R.id.opi_left_right_layout);
            opiTop = (TextView) itemView.findViewById(R.id.opi_top);
            opiBelow = (TextView) itemView.findViewById(R.id.opi_below);
            opiLeft = (TextView) itemView.findViewById(R.id.opi_left);
            opiRight = (TextView) itemView.findViewById(R.id.opi_right);
            btn = (TextView) itemView.findViewById(R.id.btn);
        }
    }


    static class BcmsAdapter extends RecyclerView.Adapter {

        private List<BcmsAdItem> items = new ArrayList<>();
        private Context context;
        private String adPos;

        BcmsAdapter(Context context, String pos) {
            this.context = context;
            adPos = pos;
        }

        /**
         * As with the banner adapter, null or empty input is ignored, and only a non-empty list
         * replaces the rows and refreshes them.
         */
        private void setItems(List<BcmsAdItem> items) {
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
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((BcmsViewHolder) holder, position);
        }

        public BcmsViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.ad_bcms_view, parent, false);
            final BcmsViewHolder holder = new BcmsViewHolder(view);
            // The listener sits on the content layout, not on the whole item view, so only taps on
            // that area open the ad. The position is read at click time and checked against the
            // bounds, because it is -1 while an update is pending.
            holder.content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    if (position < 0 || position >= items.size()) {
                        return;
                    }
                    BcmsAdItem item = items.get(position);
                    //点击广告
                    AdManager.openAd(context,item);
                    AnalyticsUtils.trackEvent(context,adPos,"贷款广告","url",item.getUrl());
                }
            });
            return holder;
        }

        public void bindHolder(BcmsViewHolder bcmsViewHolder, int position) {
            BcmsAdItem item = items.get(position);
            bcmsViewHolder.themeTitle.bindAd(item,adPos);
            Picasso.with(context).load(MoneyUtils.buildImageUrl(item.getIcon()))
                    .placeholder(R.drawable.ic_image_holder)
                    .error(R.drawable.ic_image_holder)
                    .tag(this).into(bcmsViewHolder.icon);
            bcmsViewHolder.name.setText(item.getName());
            bcmsViewHolder.num.setText(item.getNum());
            bcmsViewHolder.numExplain.setText(item.getNumExplain());
            bcmsViewHolder.opiTop.setText(item.getOpiTop());
            bcmsViewHolder.opiBelow.setText(item.getOpiBelow());
            bcmsViewHolder.opiLeft.setText(item.getOpiLeft());
            bcmsViewHolder.opiRight.setText(item.getOpiRight());
            bcmsViewHolder.btn.setText(item.getBtn());
            applyTheme(bcmsViewHolder);

            // The opiTop colour depends on both the position and the highlight flag: fixed theme
            // colours for "service", and MoneyUtils.getSkinColor otherwise. It is set on every
            // bind so recycled rows do not keep an earlier item's colour.
            if (TextUtils.equals(adPos, "service")) {
                bcmsViewHolder.opiTop.setTextColor(ContextCompat.getColor(context, item.isHighlight() ? R.color.text_primary : R.color.text_second));
            } else {
                bcmsViewHolder.opiTop.setTextColor(MoneyUtils.getSkinColor(context, item.isHighlight() ? R.color.skin_color_text_primary : R.color.skin_color_text_second));
            }
            // The current typeface is passed as the base, so only the style changes, bold when the
            // item is highlighted.
            bcmsViewHolder.opiTop.setTypeface(bcmsViewHolder.opiTop.getTypeface(), item.isHighlight() ? Typeface.BOLD : Typeface.NORMAL);

            // Visibility is recalculated from each item's own fields on every bind, so a recycled
            // holder never keeps parts that were hidden or shown for an earlier item.
            bcmsViewHolder.icon.setVisibility(TextUtils.isEmpty(item.getIcon()) ? View.GONE : View.VISIBLE);
            bcmsViewHolder.name.setVisibility(TextUtils.isEmpty(item.getName()) ? View.GONE : View.VISIBLE);
            bcmsViewHolder.btn.setVisibility(TextUtils.isEmpty(item.getBtn()) ? View.GONE : View.VISIBLE);

            // Each pair of fields shares one layout, which is hidden only when both of its texts
            // are empty.
            if (TextUtils.isEmpty(item.getOpiTop()) && TextUtils.isEmpty(item.getOpiBelow())) {
                bcmsViewHolder.opiTopBelowLayout.setVisibility(View.GONE);
            } else {
                bcmsViewHolder.opiTopBelowLayout.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(item.getOpiLeft()) && TextUtils.isEmpty(item.getOpiRight())) {
                bcmsViewHolder.opiLeftRightLayout.setVisibility(View.GONE);
            } else {
                bcmsViewHolder.opiLeftRightLayout.setVisibility(View.VISIBLE);
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The height is replaced straight away,
            // so in effect only the width stays MATCH_PARENT.
            android.support.v7.widget.RecyclerView.LayoutParams params = new android.support.v7.widget.RecyclerView.LayoutParams(-1, -2);
            //动态设置Item的高度
            int i = bcmsViewHolder.name.getVisibility() == View.VISIBLE ? ITEM_HEIGHT_LARGE : ITEM_HEIGHT_SMALL;
            params.height = MoneyUtils.dpToPx(context, i);
            bcmsViewHolder.itemView.setLayoutParams(params);

            LinearLayout.LayoutParams adLayoutParams = (LinearLayout.LayoutParams) bcmsViewHolder.adLayout.getLayoutParams();
            // Reads the icon visibility set earlier in this bind: 15dp when the icon is hidden,
            // 10dp when it is shown. The cast requires the parent of adLayout in ad_bcms_view to
            // be a LinearLayout.
            adLayoutParams.leftMargin = MoneyUtils.dpToPx(context, bcmsViewHolder.icon.getVisibility() == View.GONE ? 15 : 10);
            bcmsViewHolder.adLayout.setLayoutParams(adLayoutParams);
            applyTheme(bcmsViewHolder);

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Changes colours and the background only for "service". For other positions the layout's
         * defaults, or the skin colour set on opiTop, are left in place.
         */
        private void applyTheme(final BcmsViewHolder holder) {
            if (TextUtils.equals(adPos, "service")) {
                int primary = ContextCompat.getColor(context, R.color.text_primary);
                int secondColor = ContextCompat.getColor(context, R.color.text_second);
                int thirdTextColor = ContextCompat.getColor(context, R.color.text_third);

                holder.name.setTextColor(primary);
                holder.num.setTextColor(thirdTextColor);
                holder.numExplain.setTextColor(secondColor);
                holder.opiBelow.setTextColor(secondColor);
                holder.content.setBackgroundResource(R.drawable.skin_bg_view_selector);
            }
        }
    }

}
