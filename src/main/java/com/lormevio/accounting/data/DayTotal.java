/*
 * Pairs a day string with its net money, both fixed at construction.
 */
package com.lormevio.accounting.data;

/**
 * The net amount of one day's charges; the day is a yyyy-MM-dd string.
 */
public class DayTotal {

    private final String day;
    private final double money;

    public DayTotal(String day, double money) {
        this.day = day;
        this.money = money;
    }

    public String getDay() {
        return day;
    }

    /**
     * An alias of getDay; both return the same day text.
     */
    public String getDate() {
        return day;
    }

    public double getMoney() {
        return money;
    }
}
