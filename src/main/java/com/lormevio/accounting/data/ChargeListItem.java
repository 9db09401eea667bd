/*
 * Flattens a list of charges ordered by day into list rows: one day header followed by that day's
 * charges. Each header sums its day's money as the charges pass.
 */
package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One row of the account list: a day header (type 0) with the day's income and spending, or one
 * charge of that day (type 1).
 */
public class ChargeListItem {

    public final int type;
    public final Date date;
    /**
     * The charge of a type 1 row; null on a day header.
     */
    public final ChargeItemData chargeItem;
    public double income;
    public double spend;

    private ChargeListItem(int type, Date date, ChargeItemData chargeItem) {
        this.type = type;
        this.date = date;
        this.chargeItem = chargeItem;
    }

    /**
     * Puts a header before the charges of each day; the charges come ordered by day. The header
     * adds up the day's income (bill type 0) and spending (bill type 1).
     */
    public static List<ChargeListItem> fromChargeItems(List<ChargeItemData> items) {
        List<ChargeListItem> rows = new ArrayList<>();
        ChargeListItem day = null;
        for (ChargeItemData item : items) {
            // Compares only with the current header's date, so the items must come grouped by day.
            // Charges on Mon, Mon, Tue give a header, 2 rows, a header and 1 row; Mon, Tue, Mon
            // would give Monday two headers. A null first date throws on the next item's equals.
            if (day == null || !day.date.equals(item.getDate())) {
                day = new ChargeListItem(0, item.getDate(), null);
                rows.add(day);
            }
            // A type other than 0 or 1 still gets its own row but adds to neither sum.
            if (item.getType() == 0) {
                day.income += item.getMoney();
            } else if (item.getType() == 1) {
                day.spend += item.getMoney();
            }
            rows.add(new ChargeListItem(1, item.getDate(), item));
        }
        return rows;
    }

    /**
     * The id of the row's charge, as AddRecordActivity opens it.
     */
    public String getCharge() {
        // Call only on type 1 rows, because a header's chargeItem is null.
        return chargeItem.getChargeId();
    }
}
