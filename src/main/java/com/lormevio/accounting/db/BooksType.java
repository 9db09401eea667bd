/*
 * Maps a user's own book to its table and to JSON through the same key constants, and copies it
 * field by field through Parcels. writeToParcel and the Parcel constructor must keep the same
 * order and the same types, because a Parcel has no field names. A null update time travels as -1.
 * Two books are equal when their non-null ids match, whatever their other fields hold.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

import java.util.Date;

/**
 * 账本
 */
@DatabaseTable(tableName = "bk_books_type")
public class BooksType implements AccountBook {

    /**
     * The same constants serve as ORMLite column names and as JSON keys.
     */
    public static final String C_BOOKS_ID = "cbooksid";

    public static final String C_NAME = "cbooksname";

    public static final String C_COLOR = "cbookscolor";

    public static final String C_PARENT_TYPE = "iparenttype";

    public static final String C_USER_ID = "cuserid";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * A user's default book has the user's own id.
     */
    @DatabaseField(columnName = C_BOOKS_ID, id = true)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    @DatabaseField(columnName = C_NAME)
    @JsonProperty(C_NAME)
    private String name;

    /**
     * One colour, or several separated by commas.
     */
    @DatabaseField(columnName = C_COLOR)
    @JsonProperty(C_COLOR)
    private String color;

    /**
     * Index into the book icons (R.array.bookParentIcon).
     */
    @DatabaseField(columnName = C_PARENT_TYPE, defaultValue = "0")
    @JsonProperty(C_PARENT_TYPE)
    private int parentType;

    /**
     * The owning user's id; the column is indexed.
     */
    @DatabaseField(columnName = C_USER_ID, index = true)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Stored as fixed-width text with milliseconds, so sorting the column as strings also sorts it
     * by time.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    /**
     * No-argument constructor for ORMLite and jsoniter.
     */
    public BooksType() {
    }

    /**
     * Builds a book that holds only its id, with every other field at its Java default.
     */
    public BooksType(String booksId) {
        this.booksId = booksId;
    }

    protected BooksType(Parcel in) {
        booksId = in.readString();
        name = in.readString();
        color = in.readString();
        parentType = in.readInt();
        userId = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        // Reads the long that writeToParcel wrote, where -1 is the marker for no date.
        long time = in.readLong();
        updateTime = time == -1 ? null : new Date(time);
    }

    public static final Creator<BooksType> CREATOR = new Creator<BooksType>() {
        @Override
        public BooksType createFromParcel(Parcel in) {
            return new BooksType(in);
        }

        @Override
        public BooksType[] newArray(int size) {
            return new BooksType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the Parcel constructor field for field.
        dest.writeString(booksId);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeInt(parentType);
        dest.writeString(userId);
        dest.writeLong(version);
        dest.writeInt(operationType);
        // A Parcel cannot hold a null long, so -1 is written when there is no update time.
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    @Override
    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public int getParentType() {
        return parentType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public int getOperationType() {
        return operationType;
    }

    @Override
    public boolean isShareBook() {
        // Always false for this kind of book.
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so two copies with different names but the same id are equal, and a
        // book whose id is null is never equal to any book.
        return o instanceof BooksType && booksId != null && booksId.equals(((BooksType) o).booksId);
    }

    @Override
    public int hashCode() {
        // Matches equals: the same id gives the same hash, and a null id hashes to 0.
        return booksId == null ? 0 : booksId.hashCode();
    }
}
