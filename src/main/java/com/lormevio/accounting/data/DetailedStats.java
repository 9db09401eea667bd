/*
 * Carries a report curve for one range: one stat per period, or per period and member, and under
 * each stat's id the form rows of that period. Both collections are kept as given. The static
 * helpers let list diffs match periods by id, and rows by id and kind, before comparing their
 * numbers. FormItem rows come only from the category and member factories, which fill the shared
 * fields differently.
 */
package com.lormevio.accounting.data;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The report's curve data for one range, one row per period (day, week, month or year, as
 * FormCurveBuilder's curveStType) and, under each period id, the items it expands into.
 * <p>
 * FormCurveBuilder relies on: daily stats ordered newest first, each date the start of its period
 * (midnight; weeks start on Monday, months on the 1st, years on January 1st), and each id
 * curveStType + DateUtil.getDateFormat().format(date), the key of getFormItems. For a curve by
 * member there is one daily stat per period and member (memberId set), adjacent by date.
 */
public class DetailedStats {

    private final List<DailyStat> dailyStats;
    private final Map<String, List<FormItem>> formItems;

    public DetailedStats(List<DailyStat> dailyStats, Map<String, List<FormItem>> formItems) {
        this.dailyStats = dailyStats;
        this.formItems = formItems;
    }

    public List<DailyStat> getDailyStats() {
        return dailyStats;
    }

    public Map<String, List<FormItem>> getFormItems() {
        return formItems;
    }

    /**
     * Matches by id alone. Because an id is built from curveStType and the period's date, member
     * stats of one period also match each other.
     */
    public static boolean isSameGroup(DailyStat a, DailyStat b) {
        return a.id.equals(b.id);
    }

    /**
     * Compares income and expense with exact ==; memberId and date are not compared.
     */
    public static boolean isSameGroupContent(DailyStat a, DailyStat b) {
        return a.income == b.income && a.expense == b.expense;
    }

    /**
     * Needs both id and isPie, so a category and a member that share an id text stay distinct
     * rows.
     */
    public static boolean isSameMember(FormItem a, FormItem b) {
        return a.id.equals(b.id) && a.isPie == b.isPie;
    }

    /**
     * The income and expense of one period, of one member when memberId is set.
     */
    public static class DailyStat {
        public final String id;
        public final Date date;
        public final double income;
        public final double expense;
        public final String memberId;

        /**
         * Leaves memberId null, for a curve that is not split by member.
         */
        public DailyStat(String id, Date date, double income, double expense) {
            this(id, date, income, expense, null);
        }

        public DailyStat(String id, Date date, double income, double expense, String memberId) {
            this.id = id;
            this.date = date;
            this.income = income;
            this.expense = expense;
            this.memberId = memberId;
        }
    }

    /**
     * A row under a period: a category (isPie, id the bill id, money its total in the period,
     * flowType 0 income or 1 expense, incomeTotal and expenseTotal the period's totals) or a member
     * (id the member id, in and out its income and expense in the period, flowType 2).
     */
    public static class FormItem {
        public final String id;
        public final String name;
        public final String icon;
        public final int color;
        public final boolean isPie;
        public final int flowType;
        public final double money;
        public final double in;
        public final double out;
        public final double incomeTotal;
        public final double expenseTotal;

        /**
         * Private, so rows come only from category and member, which decide isPie and flowType.
         */
        private FormItem(String id, String name, String icon, int color, boolean isPie, int flowType, double money,
                         double in, double out, double incomeTotal, double expenseTotal) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.color = color;
            this.isPie = isPie;
            this.flowType = flowType;
            this.money = money;
            this.in = in;
            this.out = out;
            this.incomeTotal = incomeTotal;
            this.expenseTotal = expenseTotal;
        }

        public static FormItem category(String billId, String name, String icon, int color, int flowType, double money,
                                        double incomeTotal, double expenseTotal) {
            // In category rows, in and out stay 0, money carries the category total, and
            // incomeTotal and expenseTotal carry the period totals.
            return new FormItem(billId, name, icon, color, true, flowType, money, 0, 0, incomeTotal, expenseTotal);
        }

        public static FormItem member(String memberId, String name, int color, double in, double out) {
            // In member rows, money is the net in - out, and incomeTotal and expenseTotal repeat
            // in and out. For example, in 300 and out 120 give money 180, incomeTotal 300,
            // expenseTotal 120, no icon and flowType 2.
            return new FormItem(memberId, name, null, color, false, 2, in - out, in, out, in, out);
        }
    }
}
