/*
 * Immutable pair of an operation code and the affected category, both fixed at construction and
 * read directly by listeners.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserBillType;

/**
 * Posted when a category was added (0) or the categories changed.
 */
public class UserBillTypeEvent {

    public final int operation;

    public final UserBillType billType;

    public UserBillTypeEvent(int operation, UserBillType billType) {
        this.operation = operation;
        this.billType = billType;
    }
}
