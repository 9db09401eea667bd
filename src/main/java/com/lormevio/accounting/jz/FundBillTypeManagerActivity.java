/*
 * Shows each link between one of the current book's categories and its default account as a text
 * row, and opens SetupFundBillTypeActivity for the tapped link. loadLinks fetches the links for
 * the current user and book and turns each into a "category → account" label. Only then does it
 * swap in the new labels and links together; refreshOnReturn reruns it.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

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
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.util.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * The default accounts of the current book's categories, one row a link ("交通 → 储蓄卡"); a row
 * opens SetupFundBillTypeActivity to change or delete the link, and the list reloads on return.
 */
public class FundBillTypeManagerActivity extends BaseActivity {

    /**
     * Holds the links in the same order as the rows on screen, so a tap's position picks its link;
     * it is replaced only when a load succeeds.
     */
    private final List<FundBillType> links = new ArrayList<>();
    private ListView list;

    public static Intent createIntent(Context context) {
        return new Intent(context, FundBillTypeManagerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_bill_type_manager);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.charges_fund_bill_type_manager);
        list = (ListView) findViewById(R.id.fund_bill_types);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // null is passed as the first argument, and the tapped link as the second.
                startActivity(SetupFundBillTypeActivity.createIntent(FundBillTypeManagerActivity.this, null, links.get(position)));
            }
        });
        loadLinks();
    }

    @Override
    public void refreshOnReturn(boolean isResume) {
        // Reloads on every call, whatever isResume is, so changes or deletions made in
        // SetupFundBillTypeActivity appear.
        loadLinks();
    }

    private void loadLinks() {
        final Context context = getApplicationContext();
        final String userId = JZApp.getCurrentUserId();
        // booksId is read before the query starts, so the whole load, including each bill type
        // lookup, uses the same book.
        final String booksId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
        // rows is new for each load and is filled in map in the order of the links, so its
        // positions match links once accept copies them.
        final List<String> rows = new ArrayList<>();
        addDisposable(DaoProvider.getInstance().getFundBillTypeDao().listBillTypes(this, userId, booksId)
                .map(new Function<List<FundBillType>, List<FundBillType>>() {
                    @Override
                    public List<FundBillType> apply(List<FundBillType> fundBillTypes) throws Exception {
                        for (FundBillType link : fundBillTypes) {
                            // The bill ids "allin" and "allout" get fixed labels for all income
                            // types and all expense types without a lookup. Any other id is looked
                            // up as a bill type in the current book, with an empty label when none
                            // is found.
                            String name = link.getBillId().equals("allin") ? "所有收入类型"
                                    : link.getBillId().equals("allout") ? "所有支出类型" : null;
                            if (name == null) {
                                Result<UserBillType> billType = DaoProvider.getInstance().getScheduler()
                                        .getBillTypeByBillId(context, userId, link.getBillId(), booksId).blockingGet();
                                name = billType.isPresent() ? billType.get().getName() : "";
                            }
                            rows.add(name + " → " + link.getFundAccount().getAccountName());
                        }
                        return fundBillTypes;
                    }
                })
                .compose(JZApp.<List<FundBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<FundBillType>>() {
                    @Override
                    public void accept(List<FundBillType> fundBillTypes) throws Exception {
                        links.clear();
                        links.addAll(fundBillTypes);
                        // Each load replaces the adapter with a new one instead of updating the
                        // old one.
                        list.setAdapter(new ArrayAdapter<>(FundBillTypeManagerActivity.this,
                                android.R.layout.simple_list_item_1, rows));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the old rows and links stay, and a toast reports that reading
                        // the data failed.
                        logger.error("load fund bill types failed", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }
}
