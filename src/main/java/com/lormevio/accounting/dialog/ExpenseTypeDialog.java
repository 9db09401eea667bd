/*
 * Shows a dialog with two rows that report 0 (the in row) or 1 (the out row) to
 * OnTypeSelectListener, and moves a check mark to the row that was tapped. Picking a row keeps the
 * dialog open; only the close view dismisses it.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;

public class ExpenseTypeDialog extends PictureTakerDialog implements View.OnClickListener {

    public interface OnTypeSelectListener {

        void onTypeSelected(int expense);
    }

    private final OnTypeSelectListener listener;

    public ExpenseTypeDialog(Context context, OnTypeSelectListener listener) {
        super(context);
        this.listener = listener;

        setContentView(R.layout.dialog_expense_type);

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.rl_in).setOnClickListener(this);
        findViewById(R.id.rl_out).setOnClickListener(this);
    }

    public void setType(int type) {
        // A type of 1 checks the out row, and any other value checks the in row.
        findViewById(R.id.check_in).setVisibility(type == 1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.check_out).setVisibility(type == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Both row branches show exactly one check mark and call the listener only when it is
        // non-null. Neither branch dismisses.
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.rl_in:
                findViewById(R.id.check_in).setVisibility(View.VISIBLE);
                findViewById(R.id.check_out).setVisibility(View.GONE);
                if (listener != null)
                    listener.onTypeSelected(0);
                break;
            case R.id.rl_out:
                if (listener != null)
                    listener.onTypeSelected(1);
                findViewById(R.id.check_in).setVisibility(View.GONE);
                findViewById(R.id.check_out).setVisibility(View.VISIBLE);
                break;
        }
    }
}
