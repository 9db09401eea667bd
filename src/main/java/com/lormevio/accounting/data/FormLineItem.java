/*
 * Holds one fixed bar of a line form: a named amount with its colour and two shares, which the
 * caller works out before construction.
 */
package com.lormevio.accounting.data;

/**
 * One named share of a total: percent is money against the total, columnPercent money against
 * the largest share (the bar's length).
 */
public class FormLineItem {

    private final String name;
    private final double money;
    private final int color;
    private final float percent;
    /**
     * Because this share is measured against the largest item, the largest item gets the full bar
     * length and every other bar is shorter in proportion.
     */
    private final float columnPercent;

    public FormLineItem(String name, double money, int color, float percent, float columnPercent) {
        this.name = name;
        this.money = money;
        this.color = color;
        this.percent = percent;
        this.columnPercent = columnPercent;
    }

    public String getName() {
        return name;
    }

    public double getMoney() {
        return money;
    }

    public int getColor() {
        return color;
    }

    public float getPercent() {
        return percent;
    }

    public float getColumnPercent() {
        return columnPercent;
    }
}
