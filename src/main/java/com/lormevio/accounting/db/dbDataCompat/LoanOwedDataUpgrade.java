/*
 * Holds two loan upgrade steps that return at once without touching the context, user or database.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;

import com.lormevio.accounting.db.User;

/**
 * Moved the loans that older app versions wrote into the current form. This build's database
 * (DBHelper version 1) starts in the current form, and LoanOwedRepository keeps each loan's amount
 * with every change of its charges, so no row needs either step.
 */
public class LoanOwedDataUpgrade {

    public static void upgradeLoanOwed(Context context, User user) {
    }

    /**
     * Also empty: the version and user id are not used.
     */
    public static void loanJMoneyReCalculate(Context context, String userId, long version) {
    }
}
