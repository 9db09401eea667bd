/*
 * Turns the shared loan and owed-record money form into the screen for money received on a loan or
 * repaid on an owed record. newIntent passes the ids through the base class's intent helper, and
 * the title depends on whether the record is a loan. Interest entry is switched on. create passes
 * the form's amount, interest and memo, with the base class's record, account and date, to
 * generateChangeCharge.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;

import io.reactivex.Single;

/**
 * Books money received on a loan (type 0) or repaid on an owed record, with optional interest
 * (generateChangeCharge), or edits or deletes the change chargeId, on AdditionalLoanOwedActivity's
 * form. A key that is an interest charge opens its change.
 */
public class ReceiveRefundMoneyActivity extends AdditionalLoanOwedActivity {

    public static Intent newIntent(Context context, String loanId, int type, String chargeId) {
        return intent(context, ReceiveRefundMoneyActivity.class, loanId, type, chargeId);
    }

    @Override
    protected int getTitleRes(boolean loan) {
        return loan ? R.string.accounts_receive : R.string.accounts_refund;
    }

    @Override
    protected boolean withInterest() {
        return true;
    }

    @Override
    protected Single<Integer> create(double money, double interest, String memo) {
        return DaoProvider.getInstance().getReportQuery().generateChangeCharge(this, loanOwed, account, date, money, interest, memo);
    }
}
