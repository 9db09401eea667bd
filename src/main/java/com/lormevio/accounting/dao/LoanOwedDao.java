package com.lormevio.accounting.dao;

public interface LoanOwedDao {
}
