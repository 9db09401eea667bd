/*
 * One Calendar collects the day tapped in the CalendarView, while the TimePicker holds the hour
 * and minute separately. The listener receives both when the choice is confirmed, and setDate
 * fills both before the dialog is shown. The type only controls whether the picker is visible, and
 * each switch is saved for the next record.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.SpUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Bottom dialog to pick a day and a time of day. TYPE_CALENDAR shows the calendar alone and
 * TYPE_DETAIL_TIME the time picker below it; the switch changes the type and saves it under
 * SP_SEL_CALENDAR_TYPE, which new records open with. "确定" reports the choice and dismisses.
 */
public class CalendarDialog extends PictureTakerDialog implements View.OnClickListener {

    public interface OnDateSelectListener {

        void onDateSelected(Date date, int hour, int minute);
    }

    private final OnDateSelectListener listener;
    /**
     * Only the day part of this value matters; its time of day is whatever setDate or getInstance
     * left, because hour and minute are reported from the picker.
     */
    private final Calendar selected = Calendar.getInstance();
    private final CalendarView calendarView;
    private final TimePicker timePicker;
    private String type;

    public CalendarDialog(Context context, OnDateSelectListener listener, String type) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_calendar);
        calendarView = (CalendarView) findViewById(R.id.calendar);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // The month here is zero-based, the same as Calendar.set expects, so it can be
                // passed straight through.
                selected.set(year, month, dayOfMonth);
            }
        });
        timePicker = (TimePicker) findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        findViewById(R.id.switch_type).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        setType(type);
    }

    public void setDate(Date date, int hour, int minute) {
        // The selected day is set directly instead of through the calendar's change listener, so
        // confirming without a tap still reports this date.
        selected.setTime(date);
        calendarView.setDate(date.getTime());
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    private void setType(String type) {
        this.type = type;
        // Any type other than TYPE_DETAIL_TIME, null included, shows only the calendar.
        boolean detailTime = "TYPE_DETAIL_TIME".equals(type);
        timePicker.setVisibility(detailTime ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.switch_type)).setText(detailTime ? R.string.dialogs_calendar_hide_time : R.string.dialogs_calendar_show_time);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.switch_type) {
            // setType runs first, so the next line saves the type that was just switched to, not
            // the old one.
            setType("TYPE_DETAIL_TIME".equals(type) ? "TYPE_CALENDAR" : "TYPE_DETAIL_TIME");
            SpUtils.putString(getContext(), "SP_SEL_CALENDAR_TYPE", type);
        } else {
            // The picker's hour and minute are reported even in TYPE_CALENDAR, where the picker is
            // hidden and keeps what setDate last gave it.
            listener.onDateSelected(selected.getTime(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            dismiss();
        }
    }
}
