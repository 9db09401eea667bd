/*
 * Lists the fixed-term products of the fund whose id came in EXTRA_FUND_ID, and reuses the
 * inherited addition form to add a new one. onCreate adapts the form by showing the rate, hiding
 * the memo and showing the list, and onResume reloads the rows through loadProducts. A tap on a
 * row that is not settled opens the addition, redeem or end screen. save builds a new product and
 * hands over to the base save; book records the two charges, and saved clears the form and
 * reloads.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.reactivex.Single;

/**
 * The fixed-term finance products of an investment account, started with the account's fund id:
 * each with its money, rate, start date and earnings so far; a tap on one not settled offers
 * adding money, redeeming part and settling it. Its form adds a product: the paying account pays
 * the principal (bill 4) to the investment account (bill 3).
 */
public class FixedFINProductListActivity extends FixedFINProductAdditionActivity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_FUND_ID = "PARAM_FUND_ID";

    /**
     * Kept in the same order as the adapter's rows, so a row's position is also its index here;
     * loadProducts clears and refills both in one pass.
     */
    private final List<FixedFinanceProduct> products = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static Intent getStartIntent(Context context, String fundId) {
        Intent intent = new Intent(context, FixedFINProductListActivity.class);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.fund_fixed_fin_products);
        findViewById(R.id.ffp_rate).setVisibility(View.VISIBLE);
        findViewById(R.id.ffp_memo).setVisibility(View.GONE);
        ListView list = (ListView) findViewById(R.id.ffp_list);
        list.setVisibility(View.VISIBLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume also refreshes the rows when the addition, redeem or end
        // screens opened from the dialog return.
        loadProducts();
    }

    private void loadProducts() {
        final String fundId = getIntent().getStringExtra(EXTRA_FUND_ID);
        // All of the user's products come back from listProducts; only those whose own fund id
        // equals the extra become rows.
        addDisposable(dao.listProducts(this, JZApp.getCurrentUserId(), 0)
                .compose(JZApp.<List<FixedFinanceProduct>>workerSThreadChange()).subscribe(all -> {
                    products.clear();
                    adapter.clear();
                    for (FixedFinanceProduct item : all) {
                        if (fundId.equals(item.getThisFund().getFundId())) {
                            products.add(item);
                            // A product with a target fund set shows only its name as settled. Any
                            // other product shows its money, rate, start date and element 1 of
                            // getYieldArray, which is read with blockingGet for each row.
                            adapter.add(item.getETargetFund() != null ? getString(R.string.ffp_settled, item.getName())
                                    : getString(R.string.ffp_row, item.getName(), MoneyUtils.formatMoney(item.getMoney()),
                                    MoneyUtils.formatMoney(item.getRate()), DateUtil.formatDate(item.getStartDate()),
                                    MoneyUtils.formatMoney(dao.getYieldArray(this, item).blockingGet()[1])));
                        }
                    }
                }));
    }

    @Override
    protected void show() {
        // Only the date is shown; unlike the redeem screen, this override does not call the base
        // show.
        showDate();
    }

    @Override
    protected void save() {
        // An empty name stops the save with a toast before any product is made.
        if (TextUtils.isEmpty(text(R.id.ffp_name))) {
            showToast(R.string.ffp_no_name);
            return;
        }
        // A fresh product with a new random id is built on each save, so saving twice adds two
        // products. Its fund is this screen's fund and its start date is the form's date.
        product = new FixedFinanceProduct();
        product.setProductId(UUID.randomUUID().toString());
        product.setUserId(JZApp.getCurrentUserId());
        product.setName(text(R.id.ffp_name));
        product.setRate(amount(R.id.ffp_rate));
        product.setStartDate(date);
        product.setThisFund(new FundAccount(getIntent().getStringExtra(EXTRA_FUND_ID)));
        super.save();
    }

    @Override
    protected Single<Integer> book(double money) {
        // Each booking gets a new operationId, and the product's target fund becomes the form's
        // account. The same money is charged to both sides: bill "3" on the product's own fund and
        // bill "4" on that account.
        operationId = UUID.randomUUID().toString();
        product.setTargetFund(account);
        return dao.settleProduct(this, product, charge("3", product.getThisFund(), money), charge("4", account, money), 0);
    }

    /**
     * Clears the form and lists the new product.
     */
    @Override
    protected void saved() {
        // Only name, money and rate are cleared; the date is kept.
        for (int id : new int[]{R.id.ffp_name, R.id.ffp_money, R.id.ffp_rate}) {
            setText(id, "");
        }
        loadProducts();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final FixedFinanceProduct item = products.get(position);
        if (item.getETargetFund() != null) {
            return;
        }
        // The choice index picks the screen: 0 is addition, 1 is redeem and 2 is end. Each is
        // given a null charge, so it starts a new operation on this product instead of opening a
        // booked one.
        new AlertDialog.Builder(this).setTitle(item.getName()).setItems(new CharSequence[]{getString(R.string.accounts_ffp_addition),
                getString(R.string.accounts_ffp_redeem), getString(R.string.accounts_ffp_end)}, (dialog, which) ->
                startActivity(which == 0 ? FixedFINProductAdditionActivity.getStartIntent(this, item, null)
                        : which == 1 ? FixedFINProductRedeemActivity.getStartIntent(this, item, null)
                        : FixedFINProductEndActivity.getStartIntent(this, item, null))).show();
    }
}
