/*
 * Holds one category's report curve: the period entries and, keyed by each entry's id, the charges
 * of that period. Both collections are kept exactly as given and are not copied. The two static
 * helpers let a list diff match entries by id first and then check their shown numbers.
 */
package com.lormevio.accounting.data;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One category's totals period by period, with the charges of each period under the entry's id.
 * FormCurveBuilder relies on entries ordered newest first, each date the start of its period
 * (as in DetailedStats). CurveDetailAdapter lists each period's charges by day, newest first.
 */
public class CategoryStats {

    private final List<CategoryEntry> entries;
    private final Map<String, List<ChargeItemData>> chargeItems;

    public CategoryStats(List<CategoryEntry> entries, Map<String, List<ChargeItemData>> chargeItems) {
        this.entries = entries;
        this.chargeItems = chargeItems;
    }

    public List<CategoryEntry> getEntries() {
        return entries;
    }

    public Map<String, List<ChargeItemData>> getChargeItems() {
        return chargeItems;
    }

    /**
     * Matches by id alone, so a period whose numbers changed is still seen as the same row; a null
     * id throws.
     */
    public static boolean isSameItem(CategoryEntry a, CategoryEntry b) {
        return a.id.equals(b.id);
    }

    /**
     * Compares the three shown numbers with exact ==, leaving id and date to isSameItem. For
     * example, 50 in a period of a category totalling 200 over the range gives percent 0.25.
     */
    public static boolean isSameContent(CategoryEntry a, CategoryEntry b) {
        return a.money == b.money && a.percent == b.percent && a.maxMoney == b.maxMoney;
    }

    /**
     * money: the category's total in the period; percent: that total as a fraction of the
     * category's total over the whole range; maxMoney: the largest single charge in the period.
     */
    public static class CategoryEntry {
        public final String id;
        public final Date date;
        public final double money;
        public final float percent;
        public final double maxMoney;

        public CategoryEntry(String id, Date date, double money, float percent, double maxMoney) {
            this.id = id;
            this.date = date;
            this.money = money;
            this.percent = percent;
            this.maxMoney = maxMoney;
        }
    }
}
