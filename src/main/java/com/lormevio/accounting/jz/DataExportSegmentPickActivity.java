/*
 * Picks a start and end day and returns them to the caller in millis. onCreate places the end at
 * the given time, or at now, and the start 29 days earlier but never before minDate. Both date
 * rows share one lazily built DatePickerDialog, and pickingStart decides which Calendar onDateSet
 * changes. Each pick is clamped when it is made, while the start-before-end order is checked only
 * when OK is pressed.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The range picker the reports start for a custom range: a start date, not before the earliest
 * date given, and an end date, not after today (an end of -1 is today) and not before the start.
 * "确定" hands both back as RESULT_START_DATE and RESULT_END_DATE.
 */
public class DataExportSegmentPickActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Keys shared by getStartIntent and onCreate.
     */
    private static final String KEY_MIN_DATE = "PARAM_MIN_DATE";
    private static final String KEY_END_DATE = "PARAM_END_DATE";
    private static final String KEY_TITLE = "PARAM_TITLE";
    private static final String KEY_BOOKS = "PARAM_BOOKS";
    private static final String KEY_MEMBERS = "PARAM_MEMBERS";

    /**
     * Both Calendars start at the current time and are changed in place, never replaced.
     */
    private final Calendar startDate = Calendar.getInstance();
    private final Calendar endDate = Calendar.getInstance();
    /**
     * 0 when the caller sets no minimum, which lets the start go back as far as the epoch.
     */
    private long minDate;
    private DatePickerDialog dateDialog;
    /** The date the dialog sets: the start while true, else the end. */
    private boolean pickingStart;

    public static Intent getStartIntent(Context context, long minDate, long endDate, String title,
                                        ArrayList<AccountBook> books, ArrayList<FormMember> members) {
        Intent intent = new Intent(context, DataExportSegmentPickActivity.class);
        intent.putExtra(KEY_MIN_DATE, minDate);
        intent.putExtra(KEY_END_DATE, endDate);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_BOOKS, books);
        intent.putExtra(KEY_MEMBERS, members);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_export_segment_pick);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra(KEY_TITLE));
        minDate = getIntent().getLongExtra(KEY_MIN_DATE, 0);
        // The default of -1 leaves endDate at the moment the screen was created.
        long end = getIntent().getLongExtra(KEY_END_DATE, -1L);
        if (end != -1L) {
            endDate.setTimeInMillis(end);
        }
        // For example, an end at noon on day 30 gives a start at noon on day 1, a 30-day span
        // counting both ends; if minDate is later, the start is minDate. The 1000L keeps the
        // product in long arithmetic.
        startDate.setTimeInMillis(Math.max(minDate, endDate.getTimeInMillis() - 29 * 24 * 3600 * 1000L));
        findViewById(R.id.start_date).setOnClickListener(this);
        findViewById(R.id.end_date).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        showDates();
    }

    private void showDates() {
        ((TextView) findViewById(R.id.start_date)).setText(DateUtil.getDateFormat().format(startDate.getTime()));
        ((TextView) findViewById(R.id.end_date)).setText(DateUtil.getDateFormat().format(endDate.getTime()));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            // Compares exact millis, so a start and end on the same day pass only if the start is
            // not later in that day.
            if (endDate.before(startDate)) {
                showToast(R.string.forms_end_before_start);
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("RESULT_START_DATE", startDate.getTimeInMillis())
                    .putExtra("RESULT_END_DATE", endDate.getTimeInMillis()));
            finish();
            return;
        }
        // Set before the dialog opens, so onDateSet later knows which Calendar to change.
        pickingStart = v.getId() == R.id.start_date;
        Calendar date = pickingStart ? startDate : endDate;
        // The dialog is built once and reused; only its title and date are reset for each tap.
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
        }
        dateDialog.setTitle(pickingStart ? R.string.forms_start_date : R.string.forms_end_date);
        dateDialog.setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), false);
        dateDialog.show();
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // Only the year, month and day are replaced, so the time of day is the moment of the pick.
        // Today picked as the end is therefore not after the later getInstance() and is kept.
        Calendar date = Calendar.getInstance();
        date.set(year, month, dayOfMonth);
        // Clamps a start up to minDate and an end down to now. Neither branch compares start with
        // end; onClick does that on OK.
        if (pickingStart && date.getTimeInMillis() < minDate) {
            date.setTimeInMillis(minDate);
        } else if (!pickingStart && date.after(Calendar.getInstance())) {
            date = Calendar.getInstance();
        }
        (pickingStart ? startDate : endDate).setTimeInMillis(date.getTimeInMillis());
        showDates();
    }
}
