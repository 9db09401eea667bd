package com.lormevio.accounting.dao;

public interface Database extends VersionProvider {
}
