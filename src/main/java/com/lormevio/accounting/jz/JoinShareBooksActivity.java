package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * Joins a share book by its code (PARAM_CODE). Only its entry points are in this app so far: it
 * shows its title.
 */
public class JoinShareBooksActivity extends BaseActivity {

    public static Intent getStartIntent(Context context) {
        return new Intent(context, JoinShareBooksActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.main_join_share_books);
    }
}
