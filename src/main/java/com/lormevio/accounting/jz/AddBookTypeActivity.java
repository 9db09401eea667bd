package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;

/**
 * Adds a book, or edits one (PARAM_BOOK_TYPE), of the user's own or shared (PARAM_IS_SHARE); the
 * book goes back as PARAM_BOOK_TYPE. Only its entry points are in this app so far: it shows its
 * title.
 */
public class AddBookTypeActivity extends BaseActivity {

    private static final String EXTRA_BOOK_TYPE = "PARAM_BOOK_TYPE";
    private static final String EXTRA_IS_SHARE = "PARAM_IS_SHARE";

    public static Intent getAddIntent(Context context, boolean share) {
        Intent intent = new Intent(context, AddBookTypeActivity.class);
        intent.putExtra(EXTRA_IS_SHARE, share);
        return intent;
    }

    public static Intent getEditIntent(Context context, AccountBook book, boolean share) {
        return getAddIntent(context, share).putExtra(EXTRA_BOOK_TYPE, (Parcelable) book);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.main_add_book_type);
    }
}
