package com.lormevio.accounting.jz;

import a.a.f.g;
import a.a.f.h;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ExpandableListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter;
import com.lormevio.accounting.dao.FundAccountDao;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fund account types a new account can be made from: the top-level types, each with the
 * sub-types under it, in a FundAccountAdapter.
 */
public class FundAccountTypeActivity extends BaseActivity {

    private static final String EXTRA_TYPE = "PARAM_TYPE";

    /**
     * type "0" or "1" lists only the types of that kind; null lists them all.
     */
    public static Intent getStartIntent(Context context, String type) {
        Intent intent = new Intent(context, FundAccountTypeActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    private FundAccountAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.record_fund_account_type);
        adapter = new FundAccountAdapter(this);
        ExpandableListView list = (ExpandableListView) findViewById(R.id.fund_types);
        list.setGroupIndicator(null);
        list.setAdapter(adapter);
        loadTypes();
    }

    private void loadTypes() {
        final FundAccountDao dao = DaoProvider.getInstance().getFundAccountDao();
        String type = getIntent().getStringExtra(EXTRA_TYPE);
        final Map<Integer, List<FundAccount>> children = new HashMap<>();
        addDisposable(dao.listAccounts(this, type == null ? "" : type)
                .h(new h<List<FundAccount>, List<FundAccount>>() {
                    @Override
                    public List<FundAccount> apply(List<FundAccount> parents) throws Exception {
                        for (int i = 0; i < parents.size(); i++) {
                            List<FundAccount> subTypes = dao.listDeletedAccounts(getApplicationContext(),
                                    parents.get(i).getFundId()).d();
                            if (!subTypes.isEmpty()) {
                                children.put(i, subTypes);
                            }
                        }
                        return parents;
                    }
                })
                .a(JZApp.<List<FundAccount>>workerSThreadChange())
                .a(new g<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> parents) throws Exception {
                        adapter.setData(parents, children);
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("load fund account types failed", throwable);
                    }
                }));
    }
}
