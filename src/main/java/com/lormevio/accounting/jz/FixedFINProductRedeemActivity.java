/*
 * Records a partial redemption on top of the addition form, with the fee field shown. show adds a
 * booked fee back into the money shown, and save refuses a fee that is not below the amount. book
 * splits the amount into a net payout and an optional fee charge.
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
 * Redeems part of a fixed-income product into an account, or shows, edits and deletes a
 * redemption: the product's own account pays the amount less the fee out (bill 4) to the account
 * (bill 15) and pays the fee (bill 20); the product's money drops by the amount.
 */
public class FixedFINProductRedeemActivity extends FixedFINProductAdditionActivity {

    public static Intent getStartIntent(Context context, FixedFinanceProduct product, UserCharge charge) {
        return intent(context, FixedFINProductRedeemActivity.class, product, charge);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.accounts_ffp_redeem);
        findViewById(R.id.ffp_fee).setVisibility(View.VISIBLE);
    }

    @Override
    protected void show() {
        super.show();
        UserCharge fee = booked("20");
        if (fee != null) {
            // The fee is added back so the money field shows the gross amount: a bookedMoney of
            // 990 with a fee of 10 shows 1000 and a fee of 10.
            bookedMoney += fee.getMoney();
            setText(R.id.ffp_money, MoneyUtils.formatMoney(bookedMoney));
            setText(R.id.ffp_fee, MoneyUtils.formatMoney(fee.getMoney()));
        }
    }

    @Override
    protected String accountBill() {
        return "15";
    }

    @Override
    protected double moneyChange(double money) {
        // Returns the amount negated: redeeming 200 gives -200.
        return -money;
    }

    @Override
    protected void save() {
        // Refusing a fee of at least the money keeps money - fee above zero in book: 100 with a
        // fee of 100 is refused, while 100 with a fee of 5 pays out 95.
        if (amount(R.id.ffp_fee) >= amount(R.id.ffp_money)) {
            showToast(R.string.ffp_no_money);
        } else {
            super.save();
        }
    }

    @Override
    protected Single<Integer> book(double money) {
        double fee = amount(R.id.ffp_fee);
        // A fee of zero books no fee charge, since null is passed instead; num is passed through
        // unchanged.
        return dao.settleProductWithFee(this, product, charge("4", product.getThisFund(), money - fee),
                charge("15", account, money - fee), fee > 0 ? charge("20", product.getThisFund(), fee) : null, num);
    }
}
