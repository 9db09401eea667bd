/*
 * Carries a type code and the loan record. Because it extends AssetChangeEvent, it also counts as
 * an asset change to any code that checks for that type.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.LoanOwed;

/**
 * Posted when a loan or debt record changed; type 2 means it was deleted.
 */
public class LoanOwedEvent extends AssetChangeEvent {

    public final int type;

    public final LoanOwed loanOwed;

    public LoanOwedEvent(int type, LoanOwed loanOwed) {
        this.type = type;
        this.loanOwed = loanOwed;
    }
}
