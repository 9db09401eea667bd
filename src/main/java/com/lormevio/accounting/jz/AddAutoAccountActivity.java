package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;

/**
 * Screen for turning a charge into a periodic (auto) record. Only its entry point is in this app
 * so far: it shows its title.
 */
public class AddAutoAccountActivity extends BaseActivity {

    private static final String EXTRA_CHARGE = "PARAM_CHARGE";
    private static final String EXTRA_MEMBER_IDS = "PARAM_MEMBER_IDS";

    /**
     * memberIds are the charge's member ids joined with commas.
     */
    public static Intent createIntent(Context context, UserCharge charge, String memberIds) {
        Intent intent = new Intent(context, AddAutoAccountActivity.class);
        intent.putExtra(EXTRA_CHARGE, charge);
        intent.putExtra(EXTRA_MEMBER_IDS, memberIds);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_auto_account);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.record_add_auto_account);
    }
}
