/*
 * Shows one project and its claims, and holds the rename and delete dialogs that other screens
 * call with their own activity. loadProject reads the project, sets the title and settle button,
 * then calls loadItems, so the claims are read only after the project is found. loadItems totals
 * the charge rows and hands the list to the one adapter made in onCreate. renameProject and
 * deleteProject are static and use only the activity and project passed to them. They report
 * success through the given Runnable, which this screen uses to retitle itself or to finish.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseListAdapter;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dao.ExpenseProjectDao;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One expense project: its claims by settle date in an ExpenseListAdapter under their totals, and
 * the project's own extra charge once it is settled. The project can be renamed, deleted and, while
 * open, settled on ExpenseSettleActivity. EPManageActivity renames and deletes through the same
 * helpers.
 */
public class ExpenseProjectDetailActivity extends BaseActivity {

    private static final String EXTRA_PROJECT_ID = "PARAM_PROJECT_ID";
    private static final String EXTRA_FINISHED = "PARAM_FINISHED";

    private String projectId;
    /**
     * Starts from the intent and becomes true once any load finds getIend equal to 1. It is never
     * set back to false, so the screen stays in its settled form after that.
     */
    private boolean finished;
    /**
     * Null until the first load finds the project; the rename and delete buttons do nothing while
     * it is null.
     */
    private ExpenseProject project;
    private TextView totalText;
    private ExpenseListAdapter adapter;

    public static Intent newIntent(Context context, String projectId, boolean finished) {
        Intent intent = new Intent(context, ExpenseProjectDetailActivity.class);
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        intent.putExtra(EXTRA_FINISHED, finished);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_project_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.expense_project_detail);
        projectId = getIntent().getStringExtra(EXTRA_PROJECT_ID);
        finished = getIntent().getBooleanExtra(EXTRA_FINISHED, false);
        totalText = (TextView) findViewById(R.id.tv_total);
        RecyclerView list = (RecyclerView) findViewById(R.id.rv_expense);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ExpenseListAdapter(this);
        list.setAdapter(adapter);
        findViewById(R.id.btn_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (project == null) {
                    return;
                }
                renameProject(ExpenseProjectDetailActivity.this, project, new Runnable() {
                    @Override
                    public void run() {
                        // The rename has already changed this same project object, so the new name
                        // is read from it here.
                        setTitle(project.getpName());
                    }
                });
            }
        });
        findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (project == null) {
                    return;
                }
                deleteProject(ExpenseProjectDetailActivity.this, project, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
        findViewById(R.id.btn_settle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null, the project id and true.
                startActivity(ExpenseSettleActivity.getStartIntent(ExpenseProjectDetailActivity.this, null,
                        projectId, true));
            }
        });
        loadProject();
    }

    @Override
    public void refreshOnReturn(boolean isResume) {
        loadProject();
    }

    private void loadProject() {
        addDisposable(DaoProvider.getInstance().getExpenseProjectDao().getProject(this, projectId)
                .compose(JZApp.<Result<ExpenseProject>>workerSThreadChange())
                .subscribe(new Consumer<Result<ExpenseProject>>() {
                    @Override
                    public void accept(Result<ExpenseProject> result) throws Exception {
                        // A missing project leaves the screen as it was and the claims unread.
                        if (!result.isPresent()) {
                            return;
                        }
                        project = result.get();
                        // The intent's false combined with getIend 1 gives true; a true from the
                        // intent stays true whatever getIend holds.
                        finished |= project.getIend() == 1;
                        setTitle(project.getpName());
                        findViewById(R.id.btn_settle).setVisibility(finished ? View.GONE : View.VISIBLE);
                        // Claims are read only after finished is settled, because
                        // listFilteredExpenses takes it as an argument.
                        loadItems();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load expense project failed!", throwable);
                        showToast(R.string.expense_load_failed);
                    }
                }));
    }

    private void loadItems() {
        addDisposable(DaoProvider.getInstance().getExpenseChargeDao()
                .listFilteredExpenses(this, projectId, finished, JZApp.getCurrentUserId())
                .compose(JZApp.<List<ExpenseItem>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseItem>>() {
                    @Override
                    public void accept(List<ExpenseItem> items) throws Exception {
                        // Only EChargeItemData rows count; head and date rows are skipped. The
                        // money is the sum of getMoney alone, without the extraMoney that
                        // ExpenseChargeDetailActivity adds.
                        double money = 0;
                        int count = 0, settled = 0;
                        for (ExpenseItem item : items) {
                            if (item instanceof EChargeItemData) {
                                money += ((EChargeItemData) item).getMoney();
                                count++;
                                // Adds each claim's settle state; for example, states 1, 0 and 1
                                // give a count of 3 and settled 2.
                                settled += ((EChargeItemData) item).getSettleState();
                            }
                        }
                        totalText.setText(getString(R.string.expense_project_total, count, settled,
                                MoneyUtils.formatMoney(money)));
                        // The same adapter receives each new list, so the totals and the rows come
                        // from one load.
                        adapter.setItems(items);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load expense project charges failed!", throwable);
                        showToast(R.string.expense_load_failed);
                    }
                }));
    }

    /**
     * Asks for a new name and project date and stores them; a name of another open project, or a
     * project date after its first claim, is refused. onRenamed runs once they are stored.
     */
    static void renameProject(final BaseActivity activity, final ExpenseProject project, final Runnable onRenamed) {
        View form = LayoutInflater.from(activity).inflate(R.layout.dialog_project_rename, null);
        final EditText nameEdit = (EditText) form.findViewById(R.id.et_name);
        nameEdit.setText(project.getpName());
        final TextView dateText = (TextView) form.findViewById(R.id.tv_date);
        // A one-element array lets the date listener, an inner class, replace the date that the
        // save button later reads.
        final Date[] projectDate = {project.getpDate()};
        dateText.setText(activity.getString(R.string.expense_project_date, DateUtil.formatDate(projectDate[0])));
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int year, int month, int dayOfMonth) {
                        // a day, as the store reads the claims' pay dates
                        Calendar calendar = DateUtil.truncateToDay(Calendar.getInstance());
                        // set changes only the year, month and day, so the time stays at the start
                        // of the day truncated above.
                        calendar.set(year, month, dayOfMonth);
                        projectDate[0] = calendar.getTime();
                        dateText.setText(activity.getString(R.string.expense_project_date,
                                DateUtil.formatDate(projectDate[0])));
                    }
                }).show(projectDate[0]);
            }
        });
        new AlertDialog.Builder(activity)
                .setTitle(R.string.expense_rename)
                .setView(form)
                .setNegativeButton(R.string.dialogs_cancel, null)
                .setPositiveButton(R.string.expense_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The old values are kept because the project object is changed before the
                        // store answers; both failure paths restore them.
                        final String oldName = project.getpName();
                        final Date oldDate = project.getpDate();
                        // The name is trimmed and not checked here, so an empty name is passed to
                        // the store.
                        project.setpName(nameEdit.getText().toString().trim());
                        project.setpDate(projectDate[0]);
                        activity.addDisposable(DaoProvider.getInstance().getExpenseProjectDao()
                                .updateExpenseProject(activity, project)
                                .compose(JZApp.<Integer>workerSThreadChange())
                                .subscribe(new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer result) throws Exception {
                                        // -1 shows the name-exists message and any other negative
                                        // value the date-too-late message. Zero or more counts as
                                        // stored and runs onRenamed.
                                        if (result < 0) {
                                            project.setpName(oldName);
                                            project.setpDate(oldDate);
                                            activity.showToast(result == -1 ? R.string.expense_project_name_exists
                                                    : R.string.expense_project_date_late);
                                        } else {
                                            onRenamed.run();
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // On an error the project object is restored, so the
                                        // caller's screen keeps showing the old name and date.
                                        project.setpName(oldName);
                                        project.setpDate(oldDate);
                                        activity.showToast(R.string.expense_save_failed);
                                    }
                                }));
                    }
                })
                .show();
    }

    /**
     * Deletes the project when it holds no claims; otherwise asks, and deletes it with its claims
     * and their charges. onDeleted runs once it is gone.
     */
    static void deleteProject(final BaseActivity activity, final ExpenseProject project, final Runnable onDeleted) {
        // The DAO and the toast-only error handler are shared by both delete steps; neither step
        // logs the error.
        final ExpenseProjectDao projectDao = DaoProvider.getInstance().getExpenseProjectDao();
        final Consumer<Throwable> onError = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                activity.showToast(R.string.expense_save_failed);
            }
        };
        // First tries the delete that succeeds only on an empty project; false leads to the
        // confirm dialog instead.
        activity.addDisposable(projectDao.deleteExpenseProjectIfEmpty(activity, project)
                .compose(JZApp.<Boolean>workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean deleted) throws Exception {
                        if (deleted) {
                            // No AccountChangeEvent is posted here, unlike the delete with charges
                            // below.
                            onDeleted.run();
                            return;
                        }
                        new ConfirmDialog(activity).setMessage(R.string.expense_project_delete_charges)
                                .setConfirmButton(activity.getString(R.string.expense_delete), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.addDisposable(projectDao.deleteExpenseProjectWithCharges(activity, project)
                                                .compose(JZApp.<Integer>workerSThreadChange())
                                                .subscribe(new Consumer<Integer>() {
                                                    @Override
                                                    public void accept(Integer result) throws Exception {
                                                        // Posts an account-change event because charges were
                                                        // deleted with the project; the Integer result is
                                                        // not read.
                                                        JZApp.getEBus().post(new AccountChangeEvent(null, 2));
                                                        onDeleted.run();
                                                    }
                                                }, onError));
                                    }
                                }).show();
                    }
                }, onError));
    }
}
