package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * One expense project with its charges. Only its entry points are in this app so far: it shows
 * its title.
 */
public class ExpenseProjectDetailActivity extends BaseActivity {

    private static final String EXTRA_PROJECT_ID = "PARAM_PROJECT_ID";
    private static final String EXTRA_FINISHED = "PARAM_FINISHED";

    public static Intent newIntent(Context context, String projectId, boolean finished) {
        Intent intent = new Intent(context, ExpenseProjectDetailActivity.class);
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        intent.putExtra(EXTRA_FINISHED, finished);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.expense_project_detail);
    }
}
