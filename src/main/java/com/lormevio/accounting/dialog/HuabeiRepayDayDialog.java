/*
 * Shows a two-row dialog for picking a repayment day. Tapping a row moves the check icon to it,
 * sends the row's view id to the listener and dismisses the dialog. updateSelection sets the icons
 * from a day value, with 9 mapped to the first row.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;

public class HuabeiRepayDayDialog extends PictureTakerDialog implements View.OnClickListener {

    public interface OnRepayDaySelectListener {

        void onDaySelected(int resId);
    }

    /**
     * okIcon1 belongs to the first row and okIcon2 to the second; exactly one is shown at a time.
     */
    private ImageView okIcon1, okIcon2;
    public OnRepayDaySelectListener listener;

    /**
     * The listener must be set before any row is tapped, because onClick calls it without a null
     * check.
     */
    public void setListener(OnRepayDaySelectListener listener) {
        this.listener = listener;
    }

    public HuabeiRepayDayDialog(Context context) {
        super(context);
        setContentView(R.layout.view_huabei_repayday_dialog);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.ll_day_one).setOnClickListener(this);
        findViewById(R.id.ll_day_two).setOnClickListener(this);

        okIcon1 = (ImageView) findViewById(R.id.iv_ok1);
        okIcon2 = (ImageView) findViewById(R.id.iv_ok2);
    }


    @Override
    public void onClick(View v) {
        // The value passed on is the clicked row's view id, not a day number, so the listener
        // compares it with R.id.ll_day_one or R.id.ll_day_two.
        switch (v.getId()) {
            case R.id.ll_day_one:
                okIcon1.setVisibility(View.VISIBLE);
                okIcon2.setVisibility(View.GONE);
                listener.onDaySelected(R.id.ll_day_one);
                dismiss();
                break;
            case R.id.ll_day_two:
                okIcon2.setVisibility(View.VISIBLE);
                okIcon1.setVisibility(View.GONE);
                listener.onDaySelected(R.id.ll_day_two);
                dismiss();
                break;
        }
    }

    public void updateSelection(int day) {
        // A day of 9 checks the first row, and any other value checks the second.
        okIcon1.setVisibility(day == 9 ? View.VISIBLE : View.GONE);
        okIcon2.setVisibility(day != 9 ? View.VISIBLE : View.GONE);
    }
}
