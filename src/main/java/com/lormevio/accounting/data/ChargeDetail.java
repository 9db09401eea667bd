/*
 * Bundles a loan charge with its loan so one value carries both; both are fixed at construction
 * and neither is checked for null.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;

/**
 * A loan charge with the loan it belongs to.
 */
public class ChargeDetail {

    public final UserCharge charge;
    public final LoanOwed loanOwed;

    public ChargeDetail(UserCharge charge, LoanOwed loanOwed) {
        this.charge = charge;
        this.loanOwed = loanOwed;
    }
}
