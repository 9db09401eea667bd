/*
 * Turns the addition form into a read-only view of a product's principal charge. onCreate disables
 * every input and hides save once the parent has set up the form, show adds the rate, and delete
 * removes the whole product through the DAO.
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

/**
 * The principal of a fixed-income product, as the account that paid it booked it (bill 4): the
 * product's name, amount, date, account and rate. Deleting it deletes the product with its charges.
 */
public class FixedFINProductChargeDetailActivity extends FixedFINProductAdditionActivity {

    public static Intent getStartIntent(Context context, FixedFinanceProduct product, UserCharge charge) {
        return intent(context, FixedFINProductChargeDetailActivity.class, product, charge);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent wires the listeners and starts the load first. The views are disabled
        // afterwards, and delete is left active.
        super.onCreate(savedInstanceState);
        setTitle(R.string.accounts_ffp_charge_detail);
        findViewById(R.id.ffp_rate).setVisibility(View.VISIBLE);
        findViewById(R.id.ffp_save).setVisibility(View.GONE);
        for (int id : new int[]{R.id.ffp_money, R.id.ffp_rate, R.id.ffp_account, R.id.ffp_date, R.id.ffp_memo}) {
            findViewById(id).setEnabled(false);
        }
    }

    @Override
    protected void show() {
        super.show();
        setText(R.id.ffp_rate, MoneyUtils.formatMoney(product.getRate()));
    }

    @Override
    protected String accountBill() {
        // Makes show find the operation's bill 4 charge.
        return "4";
    }

    @Override
    protected void delete() {
        write(dao.deleteProduct(this, product), R.string.ffp_deleted);
    }
}
