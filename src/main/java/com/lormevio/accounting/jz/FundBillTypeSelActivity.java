/*
 * Lists the income or expense categories of the current book in a single-choice list, with an
 * "all" row on top, and returns the id of the row the user taps. createIntent packs the kind and
 * the current pick. onCreate loads the categories on the worker thread, fills billIds and the
 * adapter in the same order, and checks the row of the current pick. A tap then sends back the id
 * at the tapped position and closes the screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.UserBillType;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the category of a default account: every category of the kind in the current book, or
 * all of them ("allin" / "allout" in the first row). The pick comes back under "PARAM_BT_ID".
 */
public class FundBillTypeSelActivity extends BaseActivity {

    private static final String EXTRA_TYPE = "PARAM_TYPE";
    /**
     * Used both for the pick passed in and for the result, so the caller reads the answer under
     * the same key it sent.
     */
    private static final String EXTRA_BT_ID = "PARAM_BT_ID";

    /**
     * Ids in list order, with index 0 the "allin" or "allout" row. It is kept parallel to the
     * adapter's names, so a row position is also an index here.
     */
    private final List<String> billIds = new ArrayList<>();

    /**
     * type is 0 for income and 1 for expense; billId is the category chosen so far.
     */
    public static Intent createIntent(Context context, int type, String billId) {
        Intent intent = new Intent(context, FundBillTypeSelActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_BT_ID, billId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_bill_type_sel);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.charges_fund_bill_type_sel);
        final ListView list = (ListView) findViewById(R.id.bill_types);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes billIds directly because both lists were filled in one pass;
                // position 0 returns "allin" for income.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_BT_ID, billIds.get(position)));
                finish();
            }
        });
        // Without the extra, the screen lists expense categories (1).
        final int type = getIntent().getIntExtra(EXTRA_TYPE, 1);
        addDisposable(DaoProvider.getInstance().getScheduler()
                .getUserBillTypes(this, JZApp.getCurrentUserId(),
                        JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId(), type)
                .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> billTypes) throws Exception {
                        List<String> names = new ArrayList<>();
                        // The all row goes first, so every real category sits one position after
                        // its place in billTypes.
                        billIds.add(type == 0 ? "allin" : "allout");
                        names.add(type == 0 ? "所有收入类型" : "所有支出类型");
                        for (UserBillType billType : billTypes) {
                            billIds.add(billType.getBillId());
                            names.add(billType.getName());
                        }
                        list.setAdapter(new ArrayAdapter<>(FundBillTypeSelActivity.this,
                                android.R.layout.simple_list_item_single_choice, names));
                        // indexOf finds the row of the id passed in; "allout" passed for expenses
                        // checks row 0.
                        list.setItemChecked(billIds.indexOf(getIntent().getStringExtra(EXTRA_BT_ID)), true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the list gets no adapter, and only the toast tells the user.
                        logger.error("load bill types failed", throwable);
                        showToast("读取类型失败！");
                    }
                }));
    }
}
