/*
 * Each call to show builds the whole content again: a vertical list of rows, each an icon and a
 * CheckBox, followed by a confirm text, all inside a ScrollView. Check changes edit a private copy
 * of the selected set, and the caller gets that copy only on confirm, so closing the popup any
 * other way discards them. The arrow is turned at show and turned back by the dismiss listener,
 * however the popup closes.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A drop-down list of items to check, under an anchor whose arrow turns while it is open.
 * "确定" hands the checked indexes to the listener.
 */
public class FilterPickerPopup extends PopupWindow {

    public interface OnSelectListener {
        void onSelected(Set<Integer> selected);
    }

    private final Context context;

    public FilterPickerPopup(Context context) {
        super(context);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        // Together with focus, this lets a tap outside or the back key close the popup.
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void show(View anchor, final View arrow, List<Item> items, Set<Integer> selected, final OnSelectListener listener) {
        // A copy, so the caller's set is left untouched while boxes are toggled; the same copy is
        // later handed to the listener.
        final Set<Integer> checked = new HashSet<>(selected);
        // 12dp in pixels. Rows use it as side padding and half of it above and below, and icons
        // are twice it, 24dp square.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            JZImageView icon = new JZImageView(context);
            // Members have no icon name and get a circle of their colour with their initial
            // instead.
            if (item.icon != null) {
                icon.setImageName(item.icon, item.color);
            } else {
                icon.setImageDrawable(new ColorCircleDrawable(item.name, item.color));
            }
            row.addView(icon, new LinearLayout.LayoutParams(padding * 2, padding * 2));
            CheckBox box = new CheckBox(context);
            box.setText(item.name);
            // Indexes refer to positions in items, so selected must follow the same order as the
            // list passed in.
            box.setChecked(checked.contains(i));
            // Copied into a final local so each listener keeps its own row's index rather than the
            // loop variable.
            final int index = i;
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checked.add(index);
                    } else {
                        checked.remove(index);
                    }
                }
            });
            // Zero width with weight 1 makes the box take the rest of the row after the icon.
            row.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            list.addView(row);
        }
        TextView confirm = new TextView(context);
        confirm.setText(R.string.forms_confirm);
        confirm.setGravity(Gravity.CENTER);
        confirm.setPadding(padding, padding, padding, padding);
        confirm.setTextColor(ContextCompat.getColor(context, R.color.skin_color_text_third));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first runs the dismiss listener, which resets the arrow, before the
                // caller sees the result.
                dismiss();
                // Passes the working set itself, so a listener that keeps it holds the set this
                // popup filled.
                listener.onSelected(checked);
            }
        });
        list.addView(confirm);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(list);
        setContentView(scrollView);
        // Replaced on each call to show, so only the arrow of this call is reset.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                arrow.setRotation(0);
            }
        });
        // Turned before showing; onDismiss turns it back to 0 whether the popup closes by confirm,
        // outside tap or back key.
        arrow.setRotation(180);
        showAsDropDown(anchor);
    }

    /**
     * A book (icon by drawable name) or a member (icon null: a circle of its colour).
     */
    public static class Item {
        /**
         * Package-private, so show reads these fields directly.
         */
        final String icon;
        final String name;
        final int color;

        public Item(String icon, String name, int color) {
            this.icon = icon;
            this.name = name;
            this.color = color;
        }

        /**
         * color is a hex string, as "ffffa223".
         */
        public Item(String icon, String name, String color) {
            this(icon, name, MoneyUtils.parseColor(color));
        }
    }
}
