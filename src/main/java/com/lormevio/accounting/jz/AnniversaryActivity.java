/*
 * Shows the user's first record date with the number of days since then, and the totals for last
 * calendar year. It marks itself as seen at once, before any data loads. Two independent queries
 * run off the main thread, and each fills its own text views when done.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.ConfigStore;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.BookTotal;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Result;
import com.lormevio.accounting.util.SpUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * The summary of the user's last year of keeping accounts: since when the user keeps them, and
 * the year's income and expense in all books. Once seen, the main screen no longer opens it.
 */
public class AnniversaryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anniversary);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.main_anniversary);
        // Marked seen as soon as the screen opens, even if the queries below fail.
        SpUtils.putBoolean(this, "SP_SUMMARY_2018", true);
        String userId = JZApp.getCurrentUser().getUserId();
        ConfigStore configStore = DaoProvider.getInstance().getConfigStore();
        addDisposable(configStore.getFirstRecordDate(this, false, userId, true)
                .compose(JZApp.<Result<Date>>workerSThreadChange())
                .subscribe(new Consumer<Result<Date>>() {
                    @Override
                    public void accept(Result<Date> first) throws Exception {
                        // With no first record the text is left as the layout has it; the day
                        // count adds 1 so both ends count, and a first record today shows 1.
                        if (first.isPresent()) {
                            ((TextView) findViewById(R.id.anniversary_first)).setText(getString(R.string.anniversary_first,
                                    DateUtil.formatDate(first.get(), "yyyy-MM-dd"), DateUtil.daysBetween(first.get(), new Date()) + 1));
                        }
                    }
                }));
        Calendar start = Calendar.getInstance();
        // Last calendar year: if this is year Y, the range runs from the start of the first day of
        // Y-1 to the last millisecond of its last day.
        final int year = start.get(Calendar.YEAR) - 1;
        start.set(year, Calendar.JANUARY, 1);
        // Clears the time of day so the range starts at midnight rather than at the current time.
        DateUtil.truncateToDay(start);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.YEAR, 1);
        // Going back one millisecond from the next year's start keeps that instant out of the
        // range.
        end.add(Calendar.MILLISECOND, -1);
        // No book id is given, so the totals cover all books as the summary promises.
        addDisposable(configStore.queryTotals(this, null, 3, userId, start.getTime(), end.getTime(), false)
                .compose(JZApp.<BookTotal>workerSThreadChange())
                .subscribe(new Consumer<BookTotal>() {
                    @Override
                    public void accept(BookTotal total) throws Exception {
                        ((TextView) findViewById(R.id.anniversary_in)).setText(getString(R.string.anniversary_in, year, total.totalIn));
                        ((TextView) findViewById(R.id.anniversary_out)).setText(getString(R.string.anniversary_out, year, total.totalOut));
                    }
                }));
    }
}
