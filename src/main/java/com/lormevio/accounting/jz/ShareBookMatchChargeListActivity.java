package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * The charges of a share book that an account's share-book charge stands for. Only its entry
 * points are in this app so far: it shows its title.
 */
public class ShareBookMatchChargeListActivity extends BaseActivity {

    private static final String EXTRA_NAME = "PARAM_NAME";
    private static final String EXTRA_BOOKS_ID = "PARAM_BOOKS_ID";
    private static final String EXTRA_FUND_ID = "PARAM_FUND_ID";

    public static Intent getStartIntent(Context context, String name, String booksId, String fundId) {
        Intent intent = new Intent(context, ShareBookMatchChargeListActivity.class);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_BOOKS_ID, booksId);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.accounts_share_book_match_charges);
    }
}
