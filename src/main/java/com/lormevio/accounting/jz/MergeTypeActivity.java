/*
 * A menu screen whose three entries each open a separate activity: account_merge opens
 * AccountMergeActivity, book_merge opens MigrateBookActivity and user_merge opens
 * DataMergeActivity.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;

public class MergeTypeActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_type);
        initViews();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.user_merge).setOnClickListener(this);
        findViewById(R.id.book_merge).setOnClickListener(this);
        findViewById(R.id.account_merge).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Stays null for any other view id, so such a click starts nothing.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.account_merge:
                intent = new Intent(this, AccountMergeActivity.class);
                break;
            case R.id.book_merge:
                intent = new Intent(this, MigrateBookActivity.class);
                break;
            case R.id.user_merge:
                intent = new Intent(this, DataMergeActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
}
