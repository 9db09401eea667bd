/*
 * Inflates one layout that holds a message and two hidden buttons. Each setter fills a view and
 * returns this so calls can be chained, and the alias methods only forward. Both buttons share one
 * private wiring step that calls the optional listener before dismissing.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;

/**
 * Message dialog with up to two buttons. A button shows once it is set; tapping it calls its
 * listener, if any, and dismisses the dialog.
 */
public class ConfirmDialog2 extends Dialog {

    public ConfirmDialog2(Context context) {
        super(context, R.style.dialog2);
        // The layout must contain R.id.message, R.id.ok and R.id.cancel, because the setters cast
        // and use them without null checks.
        setContentView(R.layout.dialog_confirm2);
    }

    public ConfirmDialog2 setMessage(String message) {
        ((TextView) findViewById(R.id.message)).setText(message);
        return this;
    }

    public ConfirmDialog2 setContentText(String message) {
        return setMessage(message);
    }

    public ConfirmDialog2 setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        setButton(R.id.ok, text, listener, DialogInterface.BUTTON_POSITIVE);
        return this;
    }

    public ConfirmDialog2 setOkButton(String text, DialogInterface.OnClickListener listener) {
        return setPositiveButton(text, listener);
    }

    public ConfirmDialog2 setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        setButton(R.id.cancel, text, listener, DialogInterface.BUTTON_NEGATIVE);
        return this;
    }

    public ConfirmDialog2 setCancelButton(String text, DialogInterface.OnClickListener listener) {
        return setNegativeButton(text, listener);
    }

    /**
     * Calling this again for the same button replaces its text and click listener.
     */
    private void setButton(int id, String text, final DialogInterface.OnClickListener listener, final int which) {
        TextView button = (TextView) findViewById(id);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener runs while the dialog is still showing, and which tells it
                    // whether it was BUTTON_POSITIVE or BUTTON_NEGATIVE.
                    listener.onClick(ConfirmDialog2.this, which);
                }
                // Dismiss runs whether or not a listener was given, so a null listener gives a
                // button that only closes the dialog.
                dismiss();
            }
        });
    }
}
