/*
 * Keeps the clear drawable in a field and shows or hides it by swapping the right compound
 * drawable. updateClearButton runs on construction, on focus changes and on every text change, the
 * three events that decide whether the button shows. Taps on it are caught in onTouchEvent before
 * the EditText handles them.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lormevio.accounting.R;

/**
 * An EditText with a clear button at its right end (android:drawableRight, else the app's
 * ic_edit_clear), shown while it has focus and text; a tap on it empties the field.
 */
public class ClearEditText extends AppCompatEditText implements TextWatcher {

    private final Drawable clearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 2 is the right drawable; one set in XML is taken over as the clear button.
        Drawable drawable = getCompoundDrawables()[2];
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_edit_clear);
        }
        clearDrawable = drawable;
        // setCompoundDrawables, unlike its WithIntrinsicBounds variant, needs the bounds set
        // beforehand.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        addTextChangedListener(this);
        updateClearButton();
    }

    private void updateClearButton() {
        Drawable[] drawables = getCompoundDrawables();
        // Hidden without focus or without text, which also hides an XML drawableRight straight
        // after construction.
        boolean show = hasFocus() && length() > 0;
        // The other three drawables are passed back unchanged, so only the right one is ever
        // swapped.
        setCompoundDrawables(drawables[0], drawables[1], show ? clearDrawable : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit area is the drawable's width plus the right padding at the end of the view, at
        // any height. For example, with width 300, padding 10 and a 40px drawable, taps with x of
        // 250 or more count. Checking drawables[2] means these taps do nothing while the button is
        // hidden.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
            // Clearing fires afterTextChanged, which hides the button again. Returning true keeps
            // this up event from reaching the EditText's own handling.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateClearButton();
    }
}
