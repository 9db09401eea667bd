/*
 * Maps one bk_share_books_friends_mark row for ORMLite and jsoniter. The libraries fill every
 * field through the empty constructor, since the class has no setters. The only value read back in
 * Java is the mark, through getMark.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

import java.util.Date;

/**
 * The name a user gives a friend inside one share book. A row is found by book, user and friend
 * together, so the table has no key of its own.
 */
@DatabaseTable(tableName = "bk_share_books_friends_mark")
public class ShareBooksFriendsMark {

    public static final String C_BOOKS_ID = "cbooksid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_FRIEND_ID = "cfriendid";

    public static final String C_MARK = "cmark";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Indexed, so finding a book's rows does not need a scan of the whole table.
     */
    @DatabaseField(columnName = C_BOOKS_ID, index = true)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    /**
     * Together with the book and friend ids, this identifies the row.
     */
    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_FRIEND_ID)
    @JsonProperty(C_FRIEND_ID)
    private String friendId;

    @DatabaseField(columnName = C_MARK)
    @JsonProperty(C_MARK)
    private String mark;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Text down to the millisecond, like the other tables' write times.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    /**
     * ORMLite and jsoniter build rows through this constructor.
     */
    public ShareBooksFriendsMark() {
    }

    public String getMark() {
        return mark;
    }
}
