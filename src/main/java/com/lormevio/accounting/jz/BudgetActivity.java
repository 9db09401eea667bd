/*
 * Lists the budgets that the budget dao returns for the current user, current book type and
 * today's date. Each budget is paired with a spending total from the config store and shown
 * through an ArrayAdapter. Every BudgetChangeEvent on the app bus, including the one posted after
 * a delete here, reloads the whole list. Loads and deletes go through workerSThreadChange, and
 * their results are applied in the subscribers.
 */
package com.lormevio.accounting.jz;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.event.BudgetChangeEvent;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.functions.Consumer;

/**
 * The current book's budgets for today, each with its money, what was spent in its range and
 * bill types, and what is left. A tap edits a budget, a long press deletes it, and the button
 * adds one, all on AddBudgetActivity.
 */
public class BudgetActivity extends BaseActivity {

    private ListView budgetList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.account_budget_title);
        budgetList = (ListView) findViewById(R.id.budget_list);
        budgetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // budgetAt reads the BudgetOutData behind the tapped row, so taps always match the
                // adapter that was last set.
                startActivity(AddBudgetActivity.getEditIntent(getContext(), budgetAt(position)));
            }
        });
        budgetList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(budgetAt(position));
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });
        findViewById(R.id.budget_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null where the edit path passes a budget.
                startActivity(AddBudgetActivity.getStartIntent(getContext(), null));
            }
        });
        // The subscription is held in the activity's disposables. Each event reloads everything
        // rather than patching one row.
        addDisposable(JZApp.getEBus().toObservable(BudgetChangeEvent.class)
                .subscribe(new Consumer<BudgetChangeEvent>() {
                    @Override
                    public void accept(BudgetChangeEvent event) throws Exception {
                        loadBudgets();
                    }
                }));
        // First load; later loads come only from events.
        loadBudgets();
    }

    private Budget budgetAt(int position) {
        return ((BudgetOutData) budgetList.getItemAtPosition(position)).budget;
    }

    /**
     * Spending per budget is summed as AccountFragment.loadBudgets sums it.
     */
    private void loadBudgets() {
        // User id and book type are read once and captured, so the budgets and every total in one
        // load use the same pair.
        final String userId = JZApp.getCurrentUserId();
        final BooksType booksType = JZApp.getCurrentUser().getUserExtra().getCurBooksType();
        addDisposable(DaoProvider.getInstance().getBudgetDao().getBudgets(this, userId, booksType, new Date())
                .map(new Function<List<Budget>, List<BudgetOutData>>() {
                    @Override
                    public List<BudgetOutData> apply(List<Budget> budgets) throws Exception {
                        List<BudgetOutData> datas = new ArrayList<>();
                        for (Budget budget : budgets) {
                            // blockingGet waits for each budget's total in turn inside map, on the
                            // thread the chain runs on. n budgets therefore cost n sequential
                            // queries before anything is shown.
                            datas.add(new BudgetOutData(budget, DaoProvider.getInstance().getConfigStore().getTotalMoney(
                                    getContext(), userId, booksType, budget.getStartDate(), budget.getEndDate(),
                                    budget.getBillType()).blockingGet()));
                        }
                        return datas;
                    }
                })
                .compose(JZApp.<List<BudgetOutData>>workerSThreadChange())
                .subscribe(new Consumer<List<BudgetOutData>>() {
                    @Override
                    public void accept(List<BudgetOutData> datas) throws Exception {
                        // A fresh adapter per load replaces the list whole; row positions always
                        // refer to the latest data.
                        budgetList.setAdapter(new BudgetAdapter(datas));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any failure, including one from a single total query, drops the whole
                        // load: the old list stays and a toast is shown.
                        logger.d("load budgets failed", throwable);
                        showToast("读取预算支出数据失败");
                    }
                }));
    }

    private void confirmDelete(final Budget budget) {
        new ConfirmDialog2(this)
                .setMessage(getString(R.string.account_budget_delete))
                .setPositiveButton(getString(R.string.charges_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs only from the positive button. The deleted count is not
                        // checked; the event alone triggers the reload.
                        addDisposable(DaoProvider.getInstance().getBudgetDao().deleteBudget(getContext(), budget)
                                .compose(JZApp.<Integer>workerSThreadChange())
                                .subscribe(new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer count) throws Exception {
                                        JZApp.getEBus().post(new BudgetChangeEvent());
                                    }
                                }));
                    }
                })
                .setNegativeButton(getString(R.string.dialogs_cancel), null).show();
    }

    private class BudgetAdapter extends ArrayAdapter<BudgetOutData> {

        BudgetAdapter(List<BudgetOutData> datas) {
            super(BudgetActivity.this, R.layout.item_budget, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is, and each field below is overwritten for the new
            // position.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_budget, parent, false);
            BudgetOutData data = getItem(position);
            // Example: budget 500 and spent 620 give left -120, shown with account_budget_over as
            // 120. Budget 500 and spent 300 give 200 with account_budget_left. The period name is
            // looked up by using budget.getType() as an index into PERIOD_NAMES.
            double left = data.budget.getBudgetMoney() - data.spent;
            ((TextView) view.findViewById(R.id.budget_name)).setText(getString(AddBudgetActivity.PERIOD_NAMES[data.budget.getType()])
                    + " · " + AddBudgetActivity.billTypeText(getContext(), data.budget.getBillType()));
            ((TextView) view.findViewById(R.id.budget_money)).setText(getString(R.string.account_budget_money,
                    MoneyUtils.formatMoney(data.budget.getBudgetMoney())));
            ((TextView) view.findViewById(R.id.budget_spent)).setText(getString(R.string.account_budget_spent,
                    MoneyUtils.formatMoney(data.spent)));
            ((TextView) view.findViewById(R.id.budget_left)).setText(getString(left >= 0 ? R.string.account_budget_left
                    : R.string.account_budget_over, MoneyUtils.formatMoney(Math.abs(left))));
            return view;
        }
    }
}
