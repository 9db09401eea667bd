/*
 * Maps one wish row to bk_wish through ORMLite and to JSON through jsoniter. It has no accessors,
 * so its fields are reached only through those mappings.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

import java.util.Date;

/**
 * 心愿: something the user saves up for. Savings towards it are WishCharge rows.
 */
@DatabaseTable(tableName = "bk_wish")
public class Wish {

    /**
     * Primary key; WishCharge rows point to it in their wishid column.
     */
    public static final String C_WISH_ID = "wishid";

    public static final String C_USER_ID = "cuserid";

    /**
     * The column and JSON key is wishname, not cname as in UserBillType.
     */
    public static final String C_NAME = "wishname";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    @DatabaseField(columnName = C_WISH_ID, id = true)
    @JsonProperty(C_WISH_ID)
    private String wishId;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_NAME)
    @JsonProperty(C_NAME)
    private String name;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    /**
     * ORMLite builds rows through this no-argument constructor and then fills the fields.
     */
    public Wish() {
    }
}
