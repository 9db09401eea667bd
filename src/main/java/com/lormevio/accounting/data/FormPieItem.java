/*
 * Lets the pie list show category rows and member rows through one type, with total, income and
 * expense amounts; isCategory decides which id applies.
 */
package com.lormevio.accounting.data;

/**
 * A row of the pie list: a category (isCategory, getCategoryId) or a member (getMemberId).
 * getPercent is a fraction, 0.256 for 25.6%.
 */
public interface FormPieItem {

    String getName();

    String getIcon();

    int getColor();

    float getPercent();

    double getMoney();

    double getInMoney();

    double getOutMoney();

    boolean isCategory();

    String getCategoryId();

    String getMemberId();
}
