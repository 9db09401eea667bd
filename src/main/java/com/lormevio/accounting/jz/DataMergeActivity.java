/*
 * Whether the user is registered is read once in onCreate, which shows either the sign-in group or
 * the merge group. Both date rows share one listener that opens a new DatePickerDialog and stores
 * the day as startDate or endDate. The merge button disables itself, passes the user id, mode and
 * range to SyncService, and is enabled again only when a MergeResultEvent arrives on the event
 * bus.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.event.MergeResultEvent;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Merges the data recorded on this device while logged out into the signed-in user, by write
 * time or by record date, from and to the days picked (either may stay open); the result comes
 * as a MergeResultEvent. A user who is not signed in is told so and offered the sign-in.
 */
public class DataMergeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both dates stay null until picked and are passed to SyncService as they are.
     */
    private Date startDate;
    private Date endDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_merge);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.accounts_data_merge);
        boolean registered = JZApp.getCurrentUser().isUserRegistered();
        findViewById(R.id.merge_login_group).setVisibility(registered ? View.GONE : View.VISIBLE);
        findViewById(R.id.merge_group).setVisibility(registered ? View.VISIBLE : View.GONE);
        findViewById(R.id.merge_login).setOnClickListener(this);
        findViewById(R.id.merge_start).setOnClickListener(this);
        findViewById(R.id.merge_end).setOnClickListener(this);
        findViewById(R.id.merge_do).setOnClickListener(this);
        // The merge button is enabled again here and nowhere else, so it stays disabled until an
        // event arrives.
        addDisposable(JZApp.getEBus().toObservable(MergeResultEvent.class).subscribe(new Consumer<MergeResultEvent>() {
            @Override
            public void accept(MergeResultEvent event) {
                showToast(event.success ? R.string.merge_success : R.string.merge_failed);
                findViewById(R.id.merge_do).setEnabled(true);
            }
        }));
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.merge_login:
                startActivity(LoginsActivity.getStartIntent(this, null, 0));
                break;
            case R.id.merge_start:
            case R.id.merge_end:
                // v is final so that the callback can label the tapped row and tell start from
                // end.
                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int year, int month, int dayOfMonth) {
                        Calendar day = Calendar.getInstance();
                        day.set(year, month, dayOfMonth);
                        // Cuts the day back to midnight, so a start covers the whole chosen day.
                        DateUtil.truncateToDay(day);
                        ((TextView) v).setText(DateUtil.formatDate(day.getTime(), "yyyy-MM-dd"));
                        if (v.getId() == R.id.merge_start) {
                            startDate = day.getTime();
                        } else {
                            // The end becomes midnight of the next day minus 1 ms, which is
                            // 23:59:59.999 on the chosen day, so all of that day is included.
                            day.add(Calendar.DATE, 1);
                            endDate = new Date(day.getTimeInMillis() - 1);
                        }
                    }
                }).show();
                break;
            case R.id.merge_do:
                // Disabled first so a second tap cannot start another merge before the result
                // event.
                v.setEnabled(false);
                // The write-time mode applies when the merge_by_write radio button is checked;
                // otherwise the merge goes by record date.
                boolean byWriteDate = ((RadioButton) findViewById(R.id.merge_by_write)).isChecked();
                SyncService.startMergeNoLoginUserData(this, JZApp.getCurrentUser().getUserId(), byWriteDate,
                        startDate, endDate);
                break;
        }
    }
}
