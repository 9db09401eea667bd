/*
 * Adapts the addition form to a product's settlement. The bill 3 charge on the chosen account
 * drives the form. show fills interest and fee from their stored charges, or from the DAO's yield
 * for a new settlement. book writes the transfer pair and the interest and fee pair through two
 * settleProduct calls.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.MoneyUtils;

import io.reactivex.Single;

/**
 * Settles a fixed-income product into an account, or shows and edits its settlement: the
 * product's own account pays the amount out (bill 4) to the account (bill 3), which also gets the
 * interest (bill 17) and pays the fee (bill 20), and becomes the product's settling account. A new
 * settlement suggests the product's money and its interest so far.
 */
public class FixedFINProductEndActivity extends FixedFINProductAdditionActivity {

    public static Intent getStartIntent(Context context, FixedFinanceProduct product, UserCharge charge) {
        return intent(context, FixedFINProductEndActivity.class, product, charge);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.accounts_ffp_end);
        findViewById(R.id.ffp_interest).setVisibility(View.VISIBLE);
        findViewById(R.id.ffp_fee).setVisibility(View.VISIBLE);
    }

    @Override
    protected void show() {
        super.show();
        findViewById(R.id.ffp_delete).setVisibility(View.GONE);
        UserCharge interest = booked("17");
        UserCharge fee = booked("20");
        // A bookedMoney of 0 means there is no stored bill 3 charge, so the money and interest
        // fields get yield[0] and yield[1]. Stored interest and fee charges below then take
        // precedence.
        if (bookedMoney == 0) {
            double[] yield = dao.getYieldArray(this, product).blockingGet();
            setText(R.id.ffp_money, MoneyUtils.formatMoney(yield[0]));
            setText(R.id.ffp_interest, MoneyUtils.formatMoney(yield[1]));
        }
        if (interest != null) {
            setText(R.id.ffp_interest, MoneyUtils.formatMoney(interest.getMoney()));
        }
        if (fee != null) {
            setText(R.id.ffp_fee, MoneyUtils.formatMoney(fee.getMoney()));
        }
    }

    @Override
    protected String accountBill() {
        return "3";
    }

    @Override
    protected double moneyChange(double money) {
        // Returning 0 keeps save and delete from changing the product's money.
        return 0;
    }

    @Override
    protected Single<Integer> book(double money) {
        double interest = amount(R.id.ffp_interest);
        double fee = amount(R.id.ffp_fee);
        // The settling account is set on product before the writes, and both writes receive that
        // product.
        product.setETargetFund(account);
        // An interest or fee of 0 or less is passed as null. The counts of the two writes are
        // summed for write.
        return dao.settleProduct(this, product, charge("3", account, money), charge("4", product.getThisFund(), money), num)
                .zipWith(dao.settleProduct(this, product, interest > 0 ? charge("17", account, interest) : null,
                        fee > 0 ? charge("20", account, fee) : null, num), (transfer, rest) -> transfer + rest);
    }
}
