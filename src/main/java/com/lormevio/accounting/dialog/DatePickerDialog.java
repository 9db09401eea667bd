/*
 * Wraps a DatePicker in a bottom dialog. Dates go in through setDate or show(Date) and come out
 * through the listener, and every value keeps Calendar's zero-based month.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import com.lormevio.accounting.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Bottom dialog with a date picker. "确定" reports the date shown, with a zero-based month as in
 * Calendar, and dismisses; close only dismisses.
 */
public class DatePickerDialog extends PictureTakerDialog implements View.OnClickListener {

    public interface OnDateSetListener {

        void onDateSet(int year, int month, int dayOfMonth);
    }

    private final OnDateSetListener listener;
    private final DatePicker datePicker;

    public DatePickerDialog(Context context, OnDateSetListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_date_picker);
        datePicker = (DatePicker) findViewById(R.id.date_picker);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    /**
     * Shows the date; with notify the listener also receives it at once.
     */
    public void setDate(int year, int month, int dayOfMonth, boolean notify) {
        datePicker.updateDate(year, month, dayOfMonth);
        if (notify) {
            // This calls the listener without the dialog being shown, so callers can show a
            // default date and report it in one step.
            listener.onDateSet(year, month, dayOfMonth);
        }
    }

    /**
     * Shows the date and opens the dialog.
     */
    public void show(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is zero-based and is passed on unchanged, so a date in March reaches the
        // picker as month 2.
        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            // The picker's month is also zero-based, so the values match what show(Date) put in.
            listener.onDateSet(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
        // Reached for both close and ok, so both taps end the dialog.
        dismiss();
    }
}
