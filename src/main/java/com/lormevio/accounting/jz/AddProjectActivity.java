/*
 * Adds one expense project per tap of save, named by the trimmed text and dated by projectDate.
 * projectDate starts as now and changes only through showDate, from onCreate or the date picker.
 * saveProject builds the project with a random id and the current user, then writes it off the
 * main thread. A negative result from the write shows the name-taken toast and keeps the screen
 * open. Any other result closes it.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Adds an expense project under the name typed in, dated on the day picked (today unless another
 * is picked). An empty name and the name of another open project are refused.
 */
public class AddProjectActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    private EditText nameEdit;
    private TextView dateText;
    private DatePickerDialog dateDialog;
    /**
     * Set only by showDate, so it always matches the date shown in dateText and is never null
     * after onCreate.
     */
    private Date projectDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_project);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.expense_add_project);
        nameEdit = (EditText) findViewById(R.id.et_name);
        dateText = (TextView) findViewById(R.id.tv_date);
        // Runs before the listeners are set, so the picker and saveProject never see a null
        // projectDate.
        showDate(new Date());
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is built on the first tap and reused, opening on the date last
                // chosen.
                if (dateDialog == null) {
                    dateDialog = new DatePickerDialog(AddProjectActivity.this, AddProjectActivity.this);
                }
                dateDialog.show(projectDate);
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProject();
            }
        });
    }

    private void saveProject() {
        String name = nameEdit.getText().toString().trim();
        // A name of only spaces is trimmed to empty and refused here.
        if (TextUtils.isEmpty(name)) {
            showToast(R.string.expense_project_name_empty);
            return;
        }
        ExpenseProject project = new ExpenseProject(UUID.randomUUID().toString());
        project.setUserId(JZApp.getCurrentUserId());
        project.setpName(name);
        project.setpDate(projectDate);
        addDisposable(DaoProvider.getInstance().getExpenseProjectDao().addExpenseProject(this, project)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                        // A negative count is the DAO's refusal of the name; zero or more counts
                        // as saved.
                        if (result < 0) {
                            showToast(R.string.expense_project_name_exists);
                        } else {
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the screen stays open with the typed name kept, so save can
                        // be tapped again.
                        logger.d("add expense project failed!", throwable);
                        showToast(R.string.expense_save_failed);
                    }
                }));
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // The calendar starts at now, so the time of day is kept and only year, month and day are
        // replaced; month is zero-based as Calendar uses it.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        showDate(calendar.getTime());
    }

    private void showDate(Date date) {
        projectDate = date;
        dateText.setText(getString(R.string.expense_project_date, DateUtil.formatDate(date)));
    }
}
