package com.lormevio.accounting.dao;

/**
 * The name MemberChargeRepository implements; the members are MemberChargeDao's.
 */
public interface ChargeSync extends MemberChargeDao {
}
