/*
 * Base class for the app's bottom sheets. It applies the dialog_bottom style unless another theme
 * is given, stretches the window to full width at the bottom each time it starts, and sends
 * setTitle to a title view in the content when the layout has one.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lormevio.accounting.R;

/**
 * Dialog that slides up from the bottom and spans the screen's width. Callers and subclasses set
 * its content view.
 */
public class PictureTakerDialog extends Dialog {

    public PictureTakerDialog(Context context) {
        // R.style.dialog_bottom is the default theme; the two-argument constructor lets a subclass
        // pass another.
        this(context, R.style.dialog_bottom);
    }

    public PictureTakerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A floating window is reset to wrap content when its decor is made, so the width and
        // gravity are applied here, just before it is added.
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
    }

    /**
     * Shows the title in the content's R.id.title view, where the layout has one.
     */
    @Override
    public void setTitle(CharSequence title) {
        // findViewById gives null before setContentView or when the layout has no R.id.title, and
        // the window title is used in that case.
        TextView titleView = (TextView) findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        } else {
            super.setTitle(title);
        }
    }
}
