/*
 * Holds one UserBillType, read through getBillType; a null given to the constructor is passed on
 * as it is.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserBillType;

/**
 * Posted when a category is selected in the category list; the type is null when none is.
 */
public class BillTypeSelectEvent {

    private final UserBillType billType;

    public BillTypeSelectEvent(UserBillType billType) {
        this.billType = billType;
    }

    public UserBillType getBillType() {
        return billType;
    }
}
