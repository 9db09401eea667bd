package com.lormevio.accounting.dao;

public interface ChargeSync extends MemberChargeDao {
}
