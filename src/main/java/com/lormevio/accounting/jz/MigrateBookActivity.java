package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;

/**
 * Moves the charges of a book (PARAM_BOOK) into another. Only its entry points are in this app so
 * far: it shows its title.
 */
public class MigrateBookActivity extends BaseActivity {

    private static final String EXTRA_BOOK = "PARAM_BOOK";

    public static Intent getStartIntent(Context context, AccountBook book) {
        Intent intent = new Intent(context, MigrateBookActivity.class);
        intent.putExtra(EXTRA_BOOK, (Parcelable) book);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.main_migrate_book);
    }
}
