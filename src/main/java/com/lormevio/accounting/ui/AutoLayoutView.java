/*
 * Flow-style ViewGroup that places children left to right and wraps them onto new lines when the
 * available width runs out. onMeasure measures every child and groups consecutive children into
 * line entries stored in lines, then sizes the view. onLayout walks those same entries to position
 * the children, so it depends on the line list from the latest measure pass. hGravity aligns each
 * line horizontally and vGravity aligns each child inside its line; both are read from XML and can
 * be changed later. Children must carry MarginLayoutParams, which the generateLayoutParams
 * overrides supply.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class AutoLayoutView extends ViewGroup
{

    @Retention(RetentionPolicy.SOURCE)
    @interface HGravity{
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface VGravity
    {
    }

    /**
     * Match the values read from the hAlign attribute. onLayout treats any value other than center
     * or end as start.
     */
    public static final int ALIGN_START=0;
    public static final int ALIGN_CENTER=1;
    public static final int ALIGN_END=2;

    /**
     * Match the values read from the vAlign attribute. onLayout treats any value other than top or
     * center as bottom.
     */
    public static final int VALIGN_TOP=0;
    public static final int VALIGN_CENTER=1;
    public static final int VALIGN_BOTTOM=2;

    /**
     * Rebuilt in onMeasure. Each entry holds the first child index, the last child index, and the
     * line width and height including margins.
     */
    private List<int[]> lines=new ArrayList<>();
    private @HGravity int hGravity = ALIGN_CENTER;
    private @VGravity int vGravity = VALIGN_CENTER;

    public AutoLayoutView(Context context){
        this(context,null);
    }

    public AutoLayoutView(Context context, AttributeSet attrs){
        super(context,attrs);
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.AutoLayoutView);
        hGravity = t.getInt(R.styleable.AutoLayoutView_hAlign,ALIGN_CENTER);
        vGravity = t.getInt(R.styleable.AutoLayoutView_vAlign,VALIGN_CENTER);
        t.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int count=getChildCount();
        // With no children the view measures 0 by 0, regardless of padding.
        if(count==0){
            setMeasuredDimension(0, 0);
            return;
        }

        for(int i=0;i<count;i++){
            View child=getChildAt(i);
            measureChild(child,widthMeasureSpec,heightMeasureSpec);
        }

        //子View自身宽度不小于可用宽度时，该子View单独占一行
        //其余子View累计宽度大于可用宽度时，开启下一行放置子View


        lines.clear();
        //AutoLayoutView的测量mode和宽高
        int mode=MeasureSpec.getMode(widthMeasureSpec);
        int selfWidth=MeasureSpec.getSize(widthMeasureSpec);
        int selfHeightMode=MeasureSpec.getMode(heightMeasureSpec);
        int selfHeight=MeasureSpec.getSize(heightMeasureSpec);

        // With an unspecified width nothing wraps: all children form one line. Its width is the
        // sum of child widths plus left and right margins, and its height is the tallest measured
        // child height, without margins. Padding is added to the height only.
        if(mode== MeasureSpec.UNSPECIFIED){
            int allW=0;
            int allH=0;
            //所有子View横向排列，测量宽度
            for(int i=0;i<count;i++){
                View child=getChildAt(i);
                MarginLayoutParams lp= (MarginLayoutParams) child.getLayoutParams();
                int childW=lp.leftMargin+child.getMeasuredWidth();
                allW+=childW+lp.rightMargin;
                int hh=child.getMeasuredHeight();
                allH=Math.max(allH,hh);
            }
            int padH=getPaddingTop()+getPaddingBottom();
            // An exact height spec replaces the content height with the spec size minus vertical
            // padding. So does an at-most spec that the content plus padding exceeds.
            if(selfHeightMode==MeasureSpec.EXACTLY || selfHeightMode== MeasureSpec.AT_MOST && allH+padH>selfHeight){
                allH=selfHeight-padH;
            }
            addLine(0,count-1,allW,allH);
            setMeasuredDimension(allW,allH+padH);
            return;
        }

        // Width left for children after horizontal padding; every wrapping decision compares
        // against it.
        int usefulW=selfWidth-getPaddingLeft()-getPaddingRight();
        //测量子View总所需空间
        int curW=0;
        int curH=0;
        int lineCount=0;
        //总的测量高度
        int m_allH=getPaddingTop()+getPaddingBottom();
        for(int i=0;i<count;i++){
            View child=getChildAt(i);
            MarginLayoutParams lp= (MarginLayoutParams) child.getLayoutParams();
            int w=lp.leftMargin+child.getMeasuredWidth();
            int allW=w+lp.rightMargin;

            int h=lp.topMargin+child.getMeasuredHeight();
            int allH=h+lp.bottomMargin;

            //如果自身宽度已经大于整行的可用宽度，则开启新一行
            if(allW>=usefulW){
                if(lineCount!=0){
                    //把之前的number行处理了
                    addLine(i-lineCount,i-1,curW,curH);
                    m_allH+=curH;
                }
                addLine(i,i,allW,allH);
                m_allH+=allH;

                //重置
                curW=0;
                curH=0;
                lineCount=0;

            }else{
                int newW=curW+allW;
                // A child that would push the running width past usefulW closes the pending line
                // i-lineCount..i-1 and opens a new one holding only itself. A line that exactly
                // fills usefulW is kept.
                if(newW>usefulW){
                    addLine(i-lineCount,i-1,curW,curH);
                    m_allH+=curH;

                    //重置
                    curW=allW;
                    curH=allH;
                    lineCount=1;
                }else{
                    //加入当前行
                    curW=newW;
                    curH=Math.max(curH,allH);
                    lineCount++;
                }
            }
        }

        //最后一行
        if(lineCount!=0){
            addLine(Math.max(count-lineCount,0),count-1,curW,curH);
            m_allH+=curH;
        }

        //设置AutoLayoutView的大小
        setMeasuredDimension(selfWidth,(selfHeightMode==MeasureSpec.EXACTLY || selfHeightMode==MeasureSpec.AT_MOST && m_allH>selfHeight)?selfHeight:m_allH);
    }

    private void addLine(int start,int end,int width,int height){
        //开始索引，结束索引，宽度，高度
        lines.add(new int[]{start,end,width,height});
    }



    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int curH=getPaddingTop();
        for(int[] line:lines){
            int start=line[0];
            int end=line[1];
            int lineW=line[2];
            int lineH=line[3];

            int curW=getPaddingLeft();
            if(hGravity==ALIGN_CENTER){
                // Offsets use r-l, the view's own width. Example: width 400, no padding and a line
                // width of 250 give an offset of 75.
                int offset=(r-l-getPaddingLeft()-getPaddingRight()-lineW)/2;
                curW=getPaddingLeft()+offset;
            }else if(hGravity==ALIGN_END){
                int offset=r-l-getPaddingRight()-lineW;
                curW=offset;
            }
            for(int i=start;i<=end;i++){
                View child=getChildAt(i);
                MarginLayoutParams lp= (MarginLayoutParams) child.getLayoutParams();

                int cl=curW+lp.leftMargin;
                int ct,cb;
                // Placement uses only the child's measured height inside lineH. Top and bottom
                // margins enlarge the line but do not shift the child.
                if(vGravity==VALIGN_TOP){
                    ct=curH;
                    cb=ct+child.getMeasuredHeight();
                    //子View不受line高度影响
                }else if(vGravity==VALIGN_CENTER){
                    int offset=(lineH-child.getMeasuredHeight())/2;
                    ct=curH+offset;
                    cb=ct+child.getMeasuredHeight();
                }else{
                    cb=curH+lineH;
                    ct=cb-child.getMeasuredHeight();
                }
                child.layout(cl,ct,cl+child.getMeasuredWidth(),cb);

                // The next child starts after this child's width and its right margin.
                curW=cl+lp.rightMargin+child.getMeasuredWidth();
            }
            //行垂直起始位置下移
            curH+=lineH;
        }
    }

    public int getHGravity()
    {
        return hGravity;
    }

    public void setHGravity(int hGravity)
    {
        this.hGravity = hGravity;
        // requestLayout runs measure and layout again so the new alignment is applied.
        requestLayout();
    }

    public int getVGravity()
    {
        return vGravity;
    }

    public void setVGravity(int vGravity)
    {
        this.vGravity = vGravity;
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        return newDefaultLayoutParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return newLayoutParams(attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p)
    {
        return toMarginLayoutParams(p);
    }

    /**
     * Converts other params so the MarginLayoutParams casts in onMeasure and onLayout succeed.
     * Params that already are MarginLayoutParams are returned as they are.
     */
    protected MarginLayoutParams toMarginLayoutParams(LayoutParams p){
        if(p instanceof MarginLayoutParams){
            return (MarginLayoutParams) p;
        }
        return new MarginLayoutParams(p);
    }

    protected MarginLayoutParams newDefaultLayoutParams(){
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public MarginLayoutParams newLayoutParams(AttributeSet attrs){
        return new MarginLayoutParams(getContext(), attrs);
    }
}
