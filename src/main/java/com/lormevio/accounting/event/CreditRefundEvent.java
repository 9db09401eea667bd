/*
 * Carries an operation code and a fund account. The constructor copies each into two fields,
 * operation and type, and fundAccount and account, so each pair always agrees.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.FundAccount;

/**
 * Posted when a fund account was added or picked (0) or changed. Listeners read the operation as
 * type or operation, and the account as fundAccount or account.
 */
public class CreditRefundEvent {

    public final int operation;

    public final int type;

    public final FundAccount fundAccount;

    public final FundAccount account;

    public CreditRefundEvent(int operation, FundAccount fundAccount) {
        this.operation = operation;
        this.type = operation;
        this.fundAccount = fundAccount;
        this.account = fundAccount;
    }
}
