/*
 * Gives a DAO that reads and writes a different table name with the same entity mapping, while the
 * entity's regular DAO stays the one DaoManager hands out. The constructor must finish its cleanup
 * before the DAO is used, so that foreign fields resolve through the regular DAO.
 */
package com.j256.ormlite.dao;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

/**
 * A DAO of an entity class over another table with the same columns, such as a temporary copy
 * made with "create table tmp_x as select ...".
 */
public class TmpTableDao<T, ID> extends BaseDaoImpl<T, ID> {

    public TmpTableDao(ConnectionSource connectionSource, Class<T> dataClass, String tableName) throws SQLException {
        // The null field list makes ORMLite derive the columns from the class's annotations; only
        // the table name changes.
        super(connectionSource, new DatabaseTableConfig<T>(dataClass, tableName, null));
        // Initializing registered this DAO as the entity's DAO, and foreign fields of the entity's
        // own class (a fund account's parent) took it: the entity's own table is looked up again.
        DaoManager.unregisterDao(connectionSource, this);
        for (FieldType fieldType : getTableInfo().getFieldTypes()) {
            fieldType.configDaoInformation(connectionSource, dataClass);
        }
    }

    /**
     * The first row of a query that may have a limit of its own, to which ORMLite's queryForFirst
     * would add a second one.
     */
    @Override
    public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
        // Every matching row is loaded and only the first is kept; an empty result gives null.
        List<T> rows = query(preparedQuery);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
