/*
 * Maps one bk_share_books_member row, which links a share book to a member, for ORMLite and
 * jsoniter. Code creates rows with the three-argument constructor, and the libraries load them
 * through the empty one. Only the member id is read back in Java.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

import java.util.Date;

/**
 * 共享账本成员: one row for each member of a share book. Queries read the rows of a book or of a
 * member through QueryBuilder, so the table has no key of its own.
 */
@DatabaseTable(tableName = "bk_share_books_member")
public class ShareBooksMember {

    public static final String C_BOOKS_ID = "cbooksid";

    public static final String C_MEMBER_ID = "cmemberid";

    /**
     * 0 while the member is in the book.
     */
    public static final String C_STATE = "istate";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Both id columns are indexed, one for each of the two ways the table is read.
     */
    @DatabaseField(columnName = C_BOOKS_ID, index = true)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    @DatabaseField(columnName = C_MEMBER_ID, index = true)
    @JsonProperty(C_MEMBER_ID)
    private String memberId;

    /**
     * A row stored without a state gets 0, the in-book value.
     */
    @DatabaseField(columnName = C_STATE, defaultValue = "0")
    @JsonProperty(C_STATE)
    private int state;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public ShareBooksMember() {
    }

    /**
     * Version, operation type and write time stay at 0, 0 and null.
     */
    public ShareBooksMember(String booksId, String memberId, int state) {
        this.booksId = booksId;
        this.memberId = memberId;
        this.state = state;
    }

    public String getMemberId() {
        return memberId;
    }
}
