package com.lormevio.accounting.dao;

/**
 * The name DaoProvider holds the version counter under; the members are VersionProvider's.
 */
public interface Database extends VersionProvider {
}
