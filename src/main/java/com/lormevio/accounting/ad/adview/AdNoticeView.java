/*
 * Shows a single notice ad as a horizontal row with an icon and a title, and is forced to 40dp
 * tall unless its parent sets an exact height. setAds records the position, takes the first item
 * of the list and hides the whole view when the list is null or empty, the title is empty or the
 * item reports itself invalid. Otherwise it loads the icon, sets the text and colours, and wires a
 * click that logs an analytics event before handing the item to AdManager.openAd.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdManager;
import com.lormevio.accounting.ad.AdView2;
import com.lormevio.accounting.ad.template.NoticeAdItem;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.MoneyUtils;
import com.skin.core.SkinManager;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdNoticeView extends LinearLayout implements AdView2<NoticeAdItem> {

    /**
     * Kept from init so updateTextColor can resolve colour resources.
     */
    private Context context;
    private ImageView iconView;
    private TextView textView;
    private String adPos;

    public AdNoticeView(Context context) {
        super(context);
        init(context);
    }

    public AdNoticeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdNoticeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors end here; the layout is attached to this view, so its children can be
     * found by id straight away.
     */
    private void init(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setBackgroundDrawable(SkinManager.getInstance().getSkinResources().getDrawable("skin_bg_view_selector"));
        LayoutInflater.from(context).inflate(R.layout.ad_notice_view, this, true);
        iconView = findViewById(R.id.ad_notice_icon);
        textView = findViewById(R.id.ad_notice_text);
    }

    @Override
    public void setAds(List<NoticeAdItem> alist, final String pos) {
        // Stored before the early returns, so the position is recorded even when the view ends up
        // hidden; updateTextColor reads it further down.
        setAdPos(pos);
        if (alist == null || alist.size() == 0) {
            setVisibility(GONE);
            return;
        }

        // Only the first item is shown, and any further items are ignored.
        final NoticeAdItem item = alist.get(0);
        if (TextUtils.isEmpty(item.getTitle())) {
            setVisibility(GONE);
            return;
        }

        if (!item.isValid()) {
            setVisibility(GONE);
            return;
        }

        // With no icon URL nothing is loaded, so iconView keeps whatever image it already had.
        // Tagging the request with this view groups it under this view in Picasso.
        if (!TextUtils.isEmpty(item.getIconUrl()))
            Picasso.with(getContext()).load(MoneyUtils.formatImageUrl(item.getIconUrl())).tag(this).fit().into(iconView);
        setVisibility(VISIBLE);
        textView.setText(item.getTitle());
        updateTextColor();
        // The listener captures this call's item and pos, and a later setAds call replaces it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(getContext(), pos, "通知广告", "url", item.getUrl());
                AdManager.openAd(getContext(), item);
            }
        });
    }

    @Override
    public void setAdPos(String pos) {
        adPos = pos;
    }

    /**
     * Wrap_content or unspecified heights (AT_MOST, UNSPECIFIED) become an exact 40dp converted to
     * pixels; an exact height from the parent and any width spec pass through unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MoneyUtils.dip2px(getContext(), 40.0F), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only the "service" position changes anything: primary text colour and the selector
     * background; other positions keep the colours already set.
     */
    private void updateTextColor() {
        if (TextUtils.equals(adPos, "service")) {
            int color1 = ContextCompat.getColor(context, R.color.text_primary);
            int color2 = ContextCompat.getColor(context, R.color.text_second);
            int color3 = ContextCompat.getColor(context, R.color.text_third);
            textView.setTextColor(color1);
            setBackgroundResource(R.drawable.skin_bg_view_selector);
        }
    }
}
