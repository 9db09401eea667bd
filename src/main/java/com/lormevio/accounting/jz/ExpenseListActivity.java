/*
 * Lists one side of the expense account in full, as chosen by the two intent flags. With project
 * true, each load builds a new ExpenseAdapter from the project items. Otherwise one
 * ExpenseListAdapter is made in onCreate, and each load hands it the charges without a leading
 * head item. The list loads again on every return to the screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseAdapter;
import com.lormevio.accounting.adapter.ExpenseListAdapter;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.expense.ExpenseHeadItem;
import com.lormevio.accounting.data.expense.ExpenseItem;

import java.util.List;

/**
 * The whole of one side (reimbursed or not) of the expense account, opened by the "more" rows:
 * the projects in an ExpenseAdapter that is not shortened, or the charges outside projects by
 * date in an ExpenseListAdapter.
 */
public class ExpenseListActivity extends BaseActivity {

    private static final String EXTRA_REIMBURSED = "PARAM_REIMBURSED";
    private static final String EXTRA_PROJECT = "PARAM_PROJECT";

    private RecyclerView expenseList;
    private ExpenseListAdapter listAdapter;
    private boolean reimbursed;
    /**
     * True lists the projects and false the charges outside projects; it is read once in onCreate
     * and fixed for the screen's life.
     */
    private boolean project;

    public static Intent newIntent(Context context, boolean reimbursed, boolean project) {
        Intent intent = new Intent(context, ExpenseListActivity.class);
        intent.putExtra(EXTRA_REIMBURSED, reimbursed);
        intent.putExtra(EXTRA_PROJECT, project);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        reimbursed = getIntent().getBooleanExtra(EXTRA_REIMBURSED, false);
        project = getIntent().getBooleanExtra(EXTRA_PROJECT, false);
        setTitle(project ? R.string.expense_projects : R.string.expense_charges);
        expenseList = (RecyclerView) findViewById(R.id.rv_expense);
        expenseList.setLayoutManager(new LinearLayoutManager(this));
        if (!project) {
            // Made only for the charge list. listAdapter stays null when project is true, and
            // loadItems only reaches it when project is false.
            listAdapter = new ExpenseListAdapter(this);
            expenseList.setAdapter(listAdapter);
        }
        loadItems();
    }

    @Override
    public void refreshOnReturn(boolean isResume) {
        loadItems();
    }

    private void loadItems() {
        String userId = JZApp.getCurrentUserId();
        // Runs only the one query the project flag selects.
        addDisposable((project ? DaoProvider.getInstance().getExpenseProjectDao().getExpenseProjectItems(this, userId, reimbursed)
                : DaoProvider.getInstance().getExpenseChargeDao().listExpenses(this, userId, reimbursed))
                .compose(JZApp.<List<ExpenseItem>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseItem>>() {
                    @Override
                    public void accept(List<ExpenseItem> items) throws Exception {
                        if (project) {
                            // Passes false where ExpenseActivity passes true.
                            expenseList.setAdapter(new ExpenseAdapter(ExpenseListActivity.this, items, false));
                            return;
                        }
                        // the charge list has no row for the totals head
                        if (items.size() > 0 && items.get(0) instanceof ExpenseHeadItem) {
                            // Only the first item is checked. For example, [head, day, charge]
                            // becomes [day, charge], while a list that does not start with a head
                            // item is kept whole.
                            items.remove(0);
                        }
                        listAdapter.setItems(items);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load expense list failed!", throwable);
                        showToast(R.string.expense_load_failed);
                    }
                }));
    }
}
