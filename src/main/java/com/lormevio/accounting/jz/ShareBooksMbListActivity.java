package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * The members of a share book (PARAM_BOOKS_ID). Only its entry points are in this app so far: it
 * shows its title.
 */
public class ShareBooksMbListActivity extends BaseActivity {

    private static final String EXTRA_BOOKS_ID = "PARAM_BOOKS_ID";

    public static void start(Context context, String booksId) {
        Intent intent = new Intent(context, ShareBooksMbListActivity.class);
        intent.putExtra(EXTRA_BOOKS_ID, booksId);
        context.startActivity(intent);
    }

    /**
     * For the current book.
     */
    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, ShareBooksMbListActivity.class);
        intent.putExtra(EXTRA_BOOKS_ID, JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.main_share_books_members);
    }
}
