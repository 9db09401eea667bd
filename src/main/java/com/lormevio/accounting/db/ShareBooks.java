/*
 * Maps one bk_share_books row for ORMLite and jsoniter and serves it through the AccountBook
 * interface, so code that shows the current book can treat a share book and a BooksType alike.
 * isShareBook tells the two apart. The fields go into the parcel in a fixed order, with -1 for a
 * missing write time. Two instances are equal exactly when their book ids match.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

import java.util.Date;

/**
 * 共享账本
 */
@DatabaseTable(tableName = "bk_share_books")
public class ShareBooks implements AccountBook {

    public static final String C_BOOKS_ID = "cbooksid";

    public static final String C_NAME = "cbooksname";

    public static final String C_COLOR = "cbookscolor";

    public static final String C_PARENT_TYPE = "iparenttype";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * The primary key, and the only field that equals and hashCode look at.
     */
    @DatabaseField(columnName = C_BOOKS_ID, id = true)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    @DatabaseField(columnName = C_NAME)
    @JsonProperty(C_NAME)
    private String name;

    @DatabaseField(columnName = C_COLOR)
    @JsonProperty(C_COLOR)
    private String color;

    /**
     * A row stored without this value gets 0, which is also what a new instance holds.
     */
    @DatabaseField(columnName = C_PARENT_TYPE, defaultValue = "0")
    @JsonProperty(C_PARENT_TYPE)
    private int parentType;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public ShareBooks() {
    }

    /**
     * Leaves parent type at 0, and version, operation type and write time at 0, 0 and null.
     */
    public ShareBooks(String booksId, String name, String color) {
        this.booksId = booksId;
        this.name = name;
        this.color = color;
    }

    /**
     * Reads in the order writeToParcel writes: three strings, parent type, version, operation
     * type, time.
     */
    protected ShareBooks(Parcel in) {
        booksId = in.readString();
        name = in.readString();
        color = in.readString();
        parentType = in.readInt();
        version = in.readLong();
        operationType = in.readInt();
        long time = in.readLong();
        updateTime = time == -1 ? null : new Date(time);
    }

    /**
     * Android rebuilds instances through this field, which must be public static and named
     * CREATOR.
     */
    public static final Creator<ShareBooks> CREATOR = new Creator<ShareBooks>() {
        @Override
        public ShareBooks createFromParcel(Parcel in) {
            return new ShareBooks(in);
        }

        @Override
        public ShareBooks[] newArray(int size) {
            return new ShareBooks[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep in step with the Parcel constructor when adding a field.
        dest.writeString(booksId);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeInt(parentType);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    @Override
    public String getBooksId() {
        return booksId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String getColor() {
        return color;
    }

    @Override
    public int getParentType() {
        return parentType;
    }

    @Override
    public int getOperationType() {
        return operationType;
    }

    @Override
    public boolean isShareBook() {
        // Always true here, so callers can branch on the kind of book without instanceof.
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so two instances with the same id but different names are equal, and
        // an instance without an id equals no other instance.
        return o instanceof ShareBooks && booksId != null && booksId.equals(((ShareBooks) o).booksId);
    }

    @Override
    public int hashCode() {
        // Matches equals: the hash comes from the id alone, and is 0 when the id is null.
        return booksId == null ? 0 : booksId.hashCode();
    }
}
