/*
 * Shows the account tree screen. On create it asks the config store for today's record-day counts
 * on a worker thread. Back on the main thread it stores them in the current user's UserExtra,
 * saves that, and draws the day count, tree image and watering text. A failed load only logs and
 * toasts, leaving the views as laid out.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.DateUtil;

import java.util.Date;

/**
 * The user's account tree, which grows with the days the user has kept accounts: it shows the
 * number of days with charges and the tree for it (a sapling below 10 days, a young tree below 100,
 * then a grown one), watered when a charge was booked today. The days and the watering are kept
 * in the user's UserExtra.
 */
public class AccountTreeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_tree);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.main_account_tree);
        final User user = JZApp.getCurrentUser();
        final String today = DateUtil.formatDate(new Date());
        // getRecordDays yields two counts: index 0 is the number of days with charges, and index 1
        // is above zero when a charge was booked today.
        addDisposable(DaoProvider.getInstance().getConfigStore().getRecordDays(this, user.getUserId(), today)
                .compose(JZApp.<int[]>workerSThreadChange())
                .subscribe(new Consumer<int[]>() {
                    @Override
                    public void accept(int[] days) throws Exception {
                        UserExtra extra = user.getUserExtra();
                        // Thresholds for the image: 9 days give tree_count1, 10 to 99 give
                        // tree_count2, and 100 or more give tree_count3.
                        extra.setTreeDays(days[0]);
                        // treeTime records which day the stored counts belong to.
                        extra.setTreeTime(today);
                        extra.setTodayHasWater(days[1] > 0);
                        // The update is subscribed with no disposable or error handler, so the
                        // screen is drawn whatever the write's outcome.
                        DaoProvider.getInstance().getUserExtraDao().updateUserExtra(AccountTreeActivity.this, extra)
                                .compose(JZApp.<Integer>workerSThreadChange()).subscribe();
                        ((TextView) findViewById(R.id.tree_days)).setText(getString(R.string.main_tree_days, days[0]));
                        ((ImageView) findViewById(R.id.iv_tree)).setImageResource(days[0] < 10 ? R.drawable.tree_count1
                                : days[0] < 100 ? R.drawable.tree_count2 : R.drawable.tree_count3);
                        ((TextView) findViewById(R.id.tree_water)).setText(extra.getTodayHasWater()
                                ? R.string.main_tree_watered : R.string.main_tree_not_watered);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load record days failed!", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }
}
