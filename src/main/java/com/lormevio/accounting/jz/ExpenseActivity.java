package com.lormevio.accounting.jz;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.RadioGroup;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseAdapter;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.expense.ExpenseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The expense (reimbursement) account's screen: for the unreimbursed or the reimbursed side, the
 * projects under their totals head, then the charges outside projects by date under theirs, in a
 * collapsing ExpenseAdapter.
 */
public class ExpenseActivity extends BaseActivity {

    private RecyclerView expenseList;
    private boolean reimbursed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.fund_expense);
        expenseList = (RecyclerView) findViewById(R.id.rv_expense);
        expenseList.setLayoutManager(new LinearLayoutManager(this));
        ((RadioGroup) findViewById(R.id.rg_expense)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                reimbursed = checkedId == R.id.rb_reimbursed;
                loadItems();
            }
        });
        loadItems();
    }

    @Override
    public void refreshOnReturn(boolean isResume) {
        loadItems();
    }

    private void loadItems() {
        String userId = JZApp.getCurrentUserId();
        addDisposable(DaoProvider.getInstance().getExpenseProjectDao().getExpenseProjectItems(this, userId, reimbursed)
                .a(DaoProvider.getInstance().getExpenseChargeDao().listExpenses(this, userId, reimbursed),
                        new BiFunction<List<ExpenseItem>, List<ExpenseItem>, List<ExpenseItem>>() {
                            @Override
                            public List<ExpenseItem> apply(List<ExpenseItem> projects, List<ExpenseItem> charges) {
                                List<ExpenseItem> items = new ArrayList<>(projects);
                                items.addAll(charges);
                                return items;
                            }
                        })
                .a(JZApp.<List<ExpenseItem>>workerSThreadChange())
                .a(new Consumer<List<ExpenseItem>>() {
                    @Override
                    public void accept(List<ExpenseItem> items) throws Exception {
                        expenseList.setAdapter(new ExpenseAdapter(ExpenseActivity.this, items, true));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load expense items failed!", throwable);
                        showToast(R.string.expense_load_failed);
                    }
                }));
    }
}
