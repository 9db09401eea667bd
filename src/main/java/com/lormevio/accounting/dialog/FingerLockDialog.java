/*
 * Wraps FingerprintHelper in a non-cancelable dialog. The dialog starts listening when shown and
 * stops listening whenever it is dismissed. Callers chain setFingerTitle, onSuccess and optionally
 * onCancel before show(). Each callback is wrapped so the dialog dismisses itself after running
 * it. The dismiss listener is always wrapped so that stopListening runs however the dialog closes.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.FingerprintHelper;

public class FingerLockDialog extends Dialog {

    private FingerprintHelper fingerHelper;

    private Runnable successCallback;
    private Runnable cancelCallback;
    private TextView titleView;

    public FingerLockDialog(@NonNull Context context) {
        super(context, R.style.dialog2);
        // Construction fails unless getFingerState returns 1, so callers must check that state
        // before creating the dialog.
        if (FingerprintHelper.getFingerState(context) != 1)
            throw new RuntimeException("finger not support!");


        setContentView(R.layout.view_finger_lock);
        setCanceledOnTouchOutside(false);
        // Installs the wrapping dismiss listener even when no caller listener is set, so dismissal
        // always calls stopListening.
        setOnDismissListener(null);
        // Sets a default cancel callback that only dismisses, used if the caller never calls
        // onCancel.
        onCancel(null);
        fingerHelper = new FingerprintHelper();
        titleView = (TextView) findViewById(R.id.finger_title);

        findViewById(R.id.finger_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public FingerLockDialog setFingerTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    /**
     * A null callback is rejected here because show() requires successCallback. The wrapper runs
     * the callback and then dismisses, which stops listening through the dismiss wrapper.
     */
    public FingerLockDialog onSuccess(final Runnable callback) {
        if (callback == null)
            throw new IllegalArgumentException("Success callback can't be null!");
        successCallback = new Runnable() {
            @Override
            public void run() {
                callback.run();
                dismiss();
            }
        };
        return this;
    }

    public FingerLockDialog onCancel(final Runnable callback) {
        cancelCallback = new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.run();
                dismiss();
            }
        };

        return this;
    }

    @Override
    public void show() {
        super.show();
        if (successCallback == null)
            throw new RuntimeException("setOnCheckSuccessListener not call!");

        fingerHelper.startListening(getContext(), successCallback, cancelCallback);
    }

    @Override
    public void setOnDismissListener(@Nullable final OnDismissListener listener) {
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                fingerHelper.stopListening();

                if (listener != null)
                    listener.onDismiss(dialog);
            }
        });
    }
}
