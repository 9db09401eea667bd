/*
 * Overrides AdditionalLoanOwedActivity's hooks for the title, the interest field, the prefill and
 * the save action. create writes the end fields into the loaded loanOwed and returns
 * ReportQuery.endLoanOwed, which receives that object together with the amount and interest.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.util.MoneyUtils;

import io.reactivex.Single;

/**
 * Settles a loan (type 0) or owed record on AdditionalLoanOwedActivity's form: the end date, the
 * account, the amount (the money still lent or owed by default), interest and memo; it marks the
 * loan ended and books the end charges (endLoanOwed).
 */
public class EndLoanOwedActivity extends AdditionalLoanOwedActivity {

    public static Intent newIntent(Context context, String loanId, int type) {
        // The last argument is null.
        return intent(context, EndLoanOwedActivity.class, loanId, type, null);
    }

    @Override
    protected int getTitleRes(boolean loan) {
        return loan ? R.string.accounts_loan_end : R.string.accounts_owed_end;
    }

    @Override
    protected boolean withInterest() {
        // Always true, so ending a loan or owed record always offers an interest amount.
        return true;
    }

    @Override
    protected void bindNew() {
        // Prefills the amount with the loan's full money and keeps its existing memo.
        moneyEdit.setText(MoneyUtils.formatMoney(loanOwed.getLoanOwedMoney()));
        memoEdit.setText(loanOwed.getMemo());
    }

    @Override
    protected Single<Integer> create(double money, double interest, String memo) {
        // The end flag, date, account and memo are written into the shared loanOwed before
        // endLoanOwed reads it; date and account come from the parent form.
        loanOwed.setIsEnd(1);
        loanOwed.setEndDate(date);
        loanOwed.seteTargetFund(account);
        loanOwed.setMemo(memo);
        return DaoProvider.getInstance().getReportQuery().endLoanOwed(this, JZApp.getCurrentUserId(), loanOwed, money, interest);
    }
}
