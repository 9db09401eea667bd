package com.j256.ormlite.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * A DAO of an entity class over another table with the same columns, such as a temporary copy
 * made with "create table tmp_x as select ...".
 */
public class TmpTableDao<T, ID> extends BaseDaoImpl<T, ID> {

    public TmpTableDao(ConnectionSource connectionSource, Class<T> dataClass, String tableName) throws SQLException {
        super(connectionSource, new DatabaseTableConfig<T>(dataClass, tableName, null));
    }
}
