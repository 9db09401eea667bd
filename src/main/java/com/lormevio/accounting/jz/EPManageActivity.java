/*
 * Keeps two lists side by side, which loadProjects fills in the same loop: the ExpenseProject
 * objects in projects and their names in the ArrayAdapter, so one row position indexes both. A row
 * tap stores the project in picked and shows an OptionDialog built once in onCreate. The choice
 * goes to ExpenseProjectDetailActivity's rename or delete helper together with a Runnable that
 * reloads the list. The list also reloads on every return, which picks up projects added on
 * AddProjectActivity.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.dialog.OptionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manages the user's open expense projects: a tap on one offers to rename or delete it (with its
 * claims, once asked), and the button adds one on AddProjectActivity.
 */
public class EPManageActivity extends BaseActivity {

    /**
     * Must keep the same order as the adapter rows, because a row position is used as an index
     * here.
     */
    private final List<ExpenseProject> projects = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Set on a row tap before the dialog opens, and read by the option listener when the user
     * chooses.
     */
    private ExpenseProject picked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ep_manage);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.expense_project_manage);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.lv_project);
        list.setAdapter(adapter);
        // Handed to the rename and delete helpers so that they can refresh the list once they
        // finish.
        final Runnable reload = new Runnable() {
            @Override
            public void run() {
                loadProjects();
            }
        };
        final OptionDialog options = new OptionDialog(this, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onOptionSelected(int index) {
                // Index 0 means rename and any other index means delete, following the order given
                // to setItems below.
                if (index == 0) {
                    ExpenseProjectDetailActivity.renameProject(EPManageActivity.this, picked, reload);
                } else {
                    ExpenseProjectDetailActivity.deleteProject(EPManageActivity.this, picked, reload);
                }
            }
        });
        options.setItems(Arrays.asList(getString(R.string.expense_rename), getString(R.string.expense_delete)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid in projects because both lists are filled from the same
                // result in the same order.
                picked = projects.get(position);
                options.show();
            }
        });
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EPManageActivity.this, AddProjectActivity.class));
            }
        });
        loadProjects();
    }

    @Override
    public void refreshOnReturn(boolean isResume) {
        loadProjects();
    }

    private void loadProjects() {
        addDisposable(DaoProvider.getInstance().getExpenseProjectDao()
                .getUserExpenseProjects(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<ExpenseProject>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseProject>>() {
                    @Override
                    public void accept(List<ExpenseProject> list) throws Exception {
                        // Clearing before filling makes each load replace the lists rather than
                        // add to them.
                        projects.clear();
                        projects.addAll(list);
                        adapter.clear();
                        for (ExpenseProject project : list) {
                            adapter.add(project.getpName());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load expense projects failed!", throwable);
                        // On failure both lists keep what they held before, so rows and projects
                        // still match.
                        showToast(R.string.expense_load_failed);
                    }
                }));
    }
}
