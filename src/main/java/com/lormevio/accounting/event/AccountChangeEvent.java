/*
 * Carries the charge and its operation code; the constructor copies the code into both operation
 * and type, so the two fields always agree.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserCharge;

/**
 * Posted when a charge was added (0), modified (1) or deleted (2). Listeners read the operation
 * as type or operation.
 */
public class AccountChangeEvent {

    public final UserCharge charge;

    public final int operation;

    public final int type;

    public AccountChangeEvent(UserCharge charge, int operation) {
        this.charge = charge;
        this.operation = operation;
        this.type = operation;
    }
}
