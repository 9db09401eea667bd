package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;

/**
 * Screen for adding or editing a category of the record screen. Only its entry points are in
 * this app so far: it shows its title.
 */
public class AddUserBillTypeActivity extends BaseActivity {

    private static final String EXTRA_BILL_KIND = "PARAM_BILL_KIND";
    private static final String EXTRA_USER_BILL = "PARAM_USER_BILL";

    public static Intent getAddIntent(Context context, int billKind) {
        Intent intent = new Intent(context, AddUserBillTypeActivity.class);
        intent.putExtra(EXTRA_BILL_KIND, billKind);
        return intent;
    }

    public static Intent getEditIntent(Context context, UserBillType billType) {
        Intent intent = new Intent(context, AddUserBillTypeActivity.class);
        intent.putExtra(EXTRA_BILL_KIND, billType.getType());
        intent.putExtra(EXTRA_USER_BILL, billType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_bill_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().hasExtra(EXTRA_USER_BILL)
                ? R.string.record_edit_user_bill_type : R.string.record_add_user_bill_type);
    }
}
