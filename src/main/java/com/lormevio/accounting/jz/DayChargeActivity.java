/*
 * Loads the charges through ConfigStore.getChargeItems with the workerSThreadChange transform,
 * then filters and sums them in the success callback. day is captured once when the activity is
 * created, so a screen left open past midnight keeps showing the earlier day. refreshOnReturn runs
 * the same load again, and each load replaces the adapter's rows.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.DayChargeAdapter;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Today's charges of the current book in a DayChargeAdapter, under a header with the day's income
 * and expense totals. A tap on a charge opens ChargeDetailActivity; the list reloads on return.
 */
public class DayChargeActivity extends BaseActivity {

    /**
     * Fixed when the activity is created; every reload is for this same day.
     */
    private final Date day = new Date();
    private DayChargeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_charge);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        RecyclerView chargeList = (RecyclerView) findViewById(R.id.day_charge_list);
        chargeList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DayChargeAdapter(this);
        chargeList.setAdapter(adapter);
        loadCharges();
    }

    @Override
    public void refreshOnReturn(boolean isResume) {
        loadCharges();
    }

    /**
     * Asks for the one day with charges before the next day, keeps the rows of this day and sums
     * them by type: 0 is income, any other type expense.
     */
    private void loadCharges() {
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTime(day);
        // truncateToDay returns the Calendar it changes, so add gives midnight at the start of the
        // following day.
        DateUtil.truncateToDay(nextDay).add(Calendar.DAY_OF_MONTH, 1);
        // Rows are matched by their formatted date text, which means by calendar day in DateUtil's
        // format.
        final String dayText = DateUtil.formatDate(day);
        addDisposable(DaoProvider.getInstance().getConfigStore()
                .getChargeItems(this, user.getUserId(), nextDay.getTime(), 1, booksId)
                .compose(JZApp.<List<ChargeItemData>>workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> items) throws Exception {
                        List<ChargeItemData> dayItems = new ArrayList<>();
                        double income = 0, expense = 0;
                        for (ChargeItemData item : items) {
                            // Rows without a date, or from another day, are skipped. If today has
                            // no charges and the query returns an earlier day, every row is
                            // dropped and both totals stay 0.
                            if (item.getDate() == null || !dayText.equals(DateUtil.formatDate(item.getDate()))) {
                                continue;
                            }
                            dayItems.add(item);
                            // For example, rows of income 50 (type 0) and of types 1 and 2 with 20
                            // and 30 give income 50 and expense 50.
                            if (item.getType() == 0) {
                                income += item.getMoney();
                            } else {
                                expense += item.getMoney();
                            }
                        }
                        // The adapter is always updated, so a day without charges shows an empty
                        // list with zero totals.
                        adapter.update(dayItems, day, income, expense);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load day charges failed!", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }
}
