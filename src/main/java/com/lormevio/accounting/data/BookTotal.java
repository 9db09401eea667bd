/*
 * Holds two fixed sums for one set of charges, both set once at construction.
 */
package com.lormevio.accounting.data;

/**
 * Income and expense of a set of charges.
 */
public class BookTotal {

    public final double totalIn;
    public final double totalOut;

    public BookTotal(double totalIn, double totalOut) {
        this.totalIn = totalIn;
        this.totalOut = totalOut;
    }
}
