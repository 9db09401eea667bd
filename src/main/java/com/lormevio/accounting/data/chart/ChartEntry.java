/*
 * Lets chart code ask any entry for its kind as an int.
 */
package com.lormevio.accounting.data.chart;

public interface ChartEntry {
    int getKind();
}
