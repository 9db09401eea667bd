package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;

import java.util.ArrayList;

/**
 * The range picker the reports start for a custom range: here a titled screen only.
 */
public class DataExportSegmentPickActivity extends BaseActivity {

    private static final String KEY_MIN_DATE = "PARAM_MIN_DATE";
    private static final String KEY_END_DATE = "PARAM_END_DATE";
    private static final String KEY_TITLE = "PARAM_TITLE";
    private static final String KEY_BOOKS = "PARAM_BOOKS";
    private static final String KEY_MEMBERS = "PARAM_MEMBERS";

    public static Intent getStartIntent(Context context, long minDate, long endDate, String title,
                                        ArrayList<AccountBook> books, ArrayList<FormMember> members) {
        Intent intent = new Intent(context, DataExportSegmentPickActivity.class);
        intent.putExtra(KEY_MIN_DATE, minDate);
        intent.putExtra(KEY_END_DATE, endDate);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_BOOKS, books);
        intent.putExtra(KEY_MEMBERS, members);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_export_segment_pick);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra(KEY_TITLE));
    }
}
