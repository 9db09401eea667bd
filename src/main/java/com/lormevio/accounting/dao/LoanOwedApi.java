package com.lormevio.accounting.dao;

public interface LoanOwedApi extends LoanOwedDao {
}
