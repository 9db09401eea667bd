/*
 * Turns ConfirmDialog2 into a delete confirmation with a preset message and a cancel button. It
 * adapts a View listener onto the positive button.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * Asks to confirm a deletion: the confirm button runs its View listener, "取消" only dismisses.
 */
public class ConfirmDialog extends ConfirmDialog2 {

    /**
     * Callers still need setConfirmButton or setOkButton, because the positive button stays hidden
     * until it is set.
     */
    public ConfirmDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.dialogs_confirm_delete));
        setNegativeButton(context.getString(R.string.dialogs_cancel), null);
    }

    /**
     * Overloads the String setMessage with a resource id and returns this type, so chained calls
     * keep access to setConfirmButton.
     */
    public ConfirmDialog setMessage(int resId) {
        setMessage(getContext().getString(resId));
        return this;
    }

    public ConfirmDialog setConfirmButton(String text, final View.OnClickListener listener) {
        setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The ok view is passed as the clicked view, so View-based listeners work
                // unchanged; ConfirmDialog2 dismisses right after this returns, and the listener
                // must not be null.
                listener.onClick(findViewById(R.id.ok));
            }
        });
        return this;
    }

    public ConfirmDialog setOkButton(String text, View.OnClickListener listener) {
        return setConfirmButton(text, listener);
    }
}
