package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.ExpenseProject;

import java.util.Date;
import java.util.UUID;

/**
 * Adds an expense project, dated today, under the name typed in. An empty name and the name of
 * another open project are refused.
 */
public class AddProjectActivity extends BaseActivity {

    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_project);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.expense_add_project);
        nameEdit = (EditText) findViewById(R.id.et_name);
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProject();
            }
        });
    }

    private void saveProject() {
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast(R.string.expense_project_name_empty);
            return;
        }
        ExpenseProject project = new ExpenseProject(UUID.randomUUID().toString());
        project.setUserId(JZApp.getCurrentUserId());
        project.setpName(name);
        project.setpDate(new Date());
        addDisposable(DaoProvider.getInstance().getExpenseProjectDao().addExpenseProject(this, project)
                .a(JZApp.<Integer>workerSThreadChange())
                .a(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                        if (result < 0) {
                            showToast(R.string.expense_project_name_exists);
                        } else {
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("add expense project failed!", throwable);
                        showToast(R.string.expense_save_failed);
                    }
                }));
    }
}
