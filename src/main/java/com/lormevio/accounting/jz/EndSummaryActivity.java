/*
 * Builds the intent that opens EndSummaryActivity, putting the page address and title under the
 * WebActivity extra keys that the page screen reads.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;

/**
 * The year's bill summary: the web page it is given, under its title.
 */
public class EndSummaryActivity extends WebActivity {

    public static Intent getStartIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, EndSummaryActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }
}
