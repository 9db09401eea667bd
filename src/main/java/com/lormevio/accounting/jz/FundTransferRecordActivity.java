package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;

/**
 * The list of fund transfers. saved is true when it opens right after a transfer was saved or
 * deleted.
 */
public class FundTransferRecordActivity extends BaseActivity {

    public static final String EXTRA_SAVED = "PARAM_SAVED";

    public static Intent getStartIntent(Context context, boolean saved) {
        Intent intent = new Intent(context, FundTransferRecordActivity.class);
        intent.putExtra(EXTRA_SAVED, saved);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer_record);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.fund_transfer_record);
    }
}
