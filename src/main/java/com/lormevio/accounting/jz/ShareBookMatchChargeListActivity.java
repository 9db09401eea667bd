/*
 * Lists the current user's charges in one share book that were paid from one fund, with the passed
 * name as the title. getStartIntent puts the name, book id and fund id into extras, and onCreate
 * reads them back. It loads the charges on a worker and keeps them in charges, with one formatted
 * text row per charge in a plain ArrayAdapter. A tapped row's position is used to look up its
 * charge and open the detail screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * The charges of a share book that an account's share-book charge stands for: the user's charges
 * in that book paid from that account, newest first, under the charge's name. A charge opens
 * ChargeDetailActivity.
 */
public class ShareBookMatchChargeListActivity extends BaseActivity {

    private static final String EXTRA_NAME = "PARAM_NAME";
    private static final String EXTRA_BOOKS_ID = "PARAM_BOOKS_ID";
    private static final String EXTRA_FUND_ID = "PARAM_FUND_ID";

    /**
     * Holds the loaded charges in the same order as the adapter's rows, so a row position is also
     * the index of its charge. Both are filled in the same callback.
     */
    private final List<ChargeItemData> charges = new ArrayList<>();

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
        setContentView(R.layout.activity_fund_record_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra(EXTRA_NAME));
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.record_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Depends on charges and rows staying aligned. A tap needs a visible row, and rows
                // are only added after their charges.
                startActivity(ChargeDetailActivity.newIntent(getContext(), charges.get(position).getChargeId()));
            }
        });
        addDisposable(DaoProvider.getInstance().getConfigStore().getShareBookCharges(this, JZApp.getCurrentUserId(),
                getIntent().getStringExtra(EXTRA_BOOKS_ID), getIntent().getStringExtra(EXTRA_FUND_ID))
                .compose(JZApp.<List<ChargeItemData>>workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> items) throws Exception {
                        // Charges are added before their rows, so the index lookup in the click
                        // listener finds the charge behind any row that can be tapped.
                        charges.addAll(items);
                        for (ChargeItemData item : items) {
                            // Each row shows the date, then the memo, then the amount. When the
                            // memo is empty, the category name takes its place; for example, a
                            // charge with no memo and type name Food shows Food between its date
                            // and its amount.
                            adapter.add(getString(R.string.fund_share_charge_row, DateUtil.formatDate(item.getDate()),
                                    TextUtils.isEmpty(item.getMemo()) ? item.getTypeName() : item.getMemo(),
                                    MoneyUtils.formatMoney(item.getMoney())));
                        }
                    }
                }));
    }
}
