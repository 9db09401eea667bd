/*
 * Shows a fixed sync message with a single got-it button, built from ConfirmDialog2's setters; the
 * button's null listener means a tap only dismisses.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;

import com.lormevio.accounting.R;

/**
 * Tells the user that a change is synced in the background. The app shows it with type 1, after a
 * book is deleted; that is the only kind.
 */
public class SyncDialog extends ConfirmDialog2 {

    public SyncDialog(Context context, int type) {
        super(context);
        setMessage(context.getString(R.string.dialogs_sync_message));
        setPositiveButton(context.getString(R.string.dialogs_got_it), null);
    }
}
