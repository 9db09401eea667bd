/*
 * Serves as both a pie slice and a pie-list row, built through category or member. category sets
 * only the category id; member sets the member id with its income and expense. isCategory tells
 * the two apart by whether a category id is present.
 */
package com.lormevio.accounting.data;

/**
 * One entry of the pie by category or by member. inOutType is 0 for income and 1 for expense.
 * A member's entry also carries its income and expense.
 */
public class PieEntry implements PieItem, FormPieItem {

    private final int inOutType;
    private final String name;
    private final double money;
    private final String icon;
    private final int color;
    private String categoryId;
    private String memberId;
    private double income;
    private double expense;
    private float percent;

    /**
     * Leaves percent, both ids and both amounts at zero or null; the factories fill in what each
     * kind needs.
     */
    public PieEntry(int inOutType, String name, double money, String icon, int color) {
        this.inOutType = inOutType;
        this.name = name;
        this.money = money;
        this.icon = icon;
        this.color = color;
    }

    public static PieEntry category(String billId, int inOutType, String name, double money, String icon, int color, float percent) {
        PieEntry entry = new PieEntry(inOutType, name, money, icon, color);
        entry.categoryId = billId;
        entry.percent = percent;
        return entry;
    }

    public static PieEntry member(String memberId, int inOutType, String name, int color, double income, double expense,
                                  double money, float percent) {
        // A member entry has no icon and keeps categoryId null, so isCategory returns false for
        // it.
        PieEntry entry = new PieEntry(inOutType, name, money, null, color);
        entry.memberId = memberId;
        entry.income = income;
        entry.expense = expense;
        entry.percent = percent;
        return entry;
    }

    public int getInOutType() {
        return inOutType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double getMoney() {
        return money;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getPercent() {
        return percent;
    }

    /**
     * This is zero for a category entry, since only member sets income and expense.
     */
    @Override
    public double getInMoney() {
        return income;
    }

    @Override
    public double getOutMoney() {
        return expense;
    }

    @Override
    public boolean isCategory() {
        // An entry built with the plain constructor has neither id, so it also counts as a member
        // row.
        return categoryId != null;
    }

    @Override
    public String getCategoryId() {
        return categoryId;
    }

    @Override
    public String getMemberId() {
        return memberId;
    }
}
