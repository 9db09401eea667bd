/*
 * Exposes only what the pie chart needs to draw and label a slice.
 */
package com.lormevio.accounting.data;

/**
 * A slice of FormPieView: its share is its money against the sum of all slices' money.
 */
public interface PieItem {

    String getName();

    double getMoney();

    int getColor();
}
