package com.lormevio.accounting.dao;

/**
 * Nothing calls a member of it.
 */
public interface Backup {
}
