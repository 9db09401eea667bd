package com.lormevio.accounting.dao;

/**
 * The name LoanOwedRepository implements; the members are LoanOwedDao's.
 */
public interface LoanOwedApi extends LoanOwedDao {
}
