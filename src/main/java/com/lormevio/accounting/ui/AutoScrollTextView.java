/*
 * Single-line ticker that cycles through a list of strings with a slide-up animation, colouring a
 * leading bracketed tag in a different skin color. A Handler drives the cycle: each MSG_SCROLL
 * advances currentIndex, shows the matching string through the overridden setText, and reposts
 * itself after scrollInterval. MSG_STOP removes the pending scroll message. The two TextViews come
 * from makeView, and setText always fills the hidden one before showNext swaps it in. Clicks
 * report the index of the string currently shown.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lormevio.accounting.R;
import com.skin.core.SkinResources;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class AutoScrollTextView extends TextSwitcher implements ViewSwitcher.ViewFactory{

    private List<String> texts;
    private static final int MSG_SCROLL=1001;
    private static final int MSG_STOP=1002;
    private ItemClickListener itemClickListener;

    public interface ItemClickListener{
        void onItemClick(int index);
    }

    private Handler handler;
    private Context context;
    /**
     * -1 means nothing has been shown since the last setTextList. Other values grow without bound
     * and are reduced modulo the list size when used.
     */
    private int currentIndex=-1;
    private float textSize;
    private int textPadding;
    private int scrollInterval;
    private int animDuration;

    public AutoScrollTextView(Context context){
        this(context,null);
        this.context=context;
    }

    public AutoScrollTextView(Context context, AttributeSet attrs){
        super(context,attrs);
        // context and textSize must be set before initViews, because setFactory there calls
        // makeView, which reads both.
        this.context=context;

        TypedArray ta=context.obtainStyledAttributes(attrs,R.styleable.AutoScrollTextView);
        textSize=ta.getDimension(R.styleable.AutoScrollTextView_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,12f,context.getResources().getDisplayMetrics()));
        textPadding=(int)ta.getDimension(R.styleable.AutoScrollTextView_textPadding,20);
        // Defaults are 4000 ms between scrolls and 400 ms per animation.
        scrollInterval=ta.getInteger(R.styleable.AutoScrollTextView_scrollInterval,4000);
        animDuration=ta.getInteger(R.styleable.AutoScrollTextView_animDuration,400);
        ta.recycle();

        initViews();
    }

    private void initViews(){
        texts=new ArrayList<>();
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what){
                    case MSG_SCROLL:
                        if(texts.size()>0){
                            currentIndex++;
                            setText(texts.get(currentIndex% texts.size()));
                        }
                        // The next scroll is queued even when the list is empty, so the loop keeps
                        // running until MSG_STOP removes it.
                        handler.sendEmptyMessageDelayed(MSG_SCROLL,scrollInterval);
                        break;

                    case MSG_STOP:
                        handler.removeMessages(MSG_SCROLL);
                        break;
                }
            }
        };

        setFactory(this);//添加自定义的ViewFactory

        // The incoming view slides up from 300 px below, and the outgoing view leaves 300 px
        // upward, over animDuration.
        Animation showAnimation=new TranslateAnimation(0.0f,0.0f,300.0f,0.0f);
        showAnimation.setDuration(animDuration);
        showAnimation.setInterpolator(new DecelerateInterpolator());
        Animation hideAnimation=new TranslateAnimation(0.0f,0.0f,0.0f,-300.0f);
        hideAnimation.setDuration(animDuration);
        hideAnimation.setInterpolator(new AccelerateInterpolator());
        setInAnimation(showAnimation);
        setOutAnimation(hideAnimation);
    }

    public void setTextList(List<String> dataList){
        texts.clear();
        texts.addAll(dataList);
        // Reset so the next scroll increments to 0 and shows the first entry. With three entries,
        // successive scrolls show 0, 1, 2, 0.
        currentIndex=-1;
    }

    public void startScroll(){
        handler.sendEmptyMessage(MSG_SCROLL);
    }

    public void stopScroll(){
        handler.sendEmptyMessage(MSG_STOP);
    }

    @Override
    public View makeView()
    {
        TextView tv=new TextView(context);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setMaxLines(1);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignored until the first scroll has shown an entry, or while the list is empty.
                if(itemClickListener!=null && texts.size()>0 && currentIndex!=-1){
                    itemClickListener.onItemClick(currentIndex % texts.size());
                }
            }
        });
        return tv;
    }

    @Override
    public void setText(CharSequence text)
    {
        TextView tv = (TextView) getNextView();
        if(currentIndex!=-1){
            // Once scrolling has started, the argument is ignored and the entry for currentIndex
            // is shown. A list with one entry always shows entry 0.
            text=texts.size()<2?texts.get(0):texts.get(currentIndex%texts.size());
        }
        SkinResources skinResources=SkinManager.getInstance().getSkinResources();
        int thirdTextColor=skinResources.getColor("skin_color_text_third");
        int primaryTextColor=skinResources.getColor("skin_color_text_primary");

        //变换颜色显示
        if(!TextUtils.isEmpty(text) && text.toString().startsWith("【")){
            SpannableString spannable=new SpannableString(text);
            // Example "【A】bc": endIndex is 2, so the third color covers 0 to 3 ("【A】") and the
            // primary color covers 3 to 5.
            int endIndex=text.toString().indexOf("】");

            //管理文字颜色
            ForegroundColorSpan span1=new ForegroundColorSpan(thirdTextColor);
            spannable.setSpan(span1,0,endIndex+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan span2=new ForegroundColorSpan(primaryTextColor);
            spannable.setSpan(span2,endIndex+1,text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv.setText(spannable);
        }else{
            // Only this branch sets the view's base color; spanned text relies on its two spans
            // instead.
            tv.setTextColor(primaryTextColor);
            tv.setText(text);
        }

        // showNext brings in the view just filled from getNextView, so the two views alternate on
        // every call.
        showNext();//切换到下一个文字显示View

    }

    public void setOnItemClickListener(ItemClickListener itemClickListener){
        this.itemClickListener=itemClickListener;
    }

}
