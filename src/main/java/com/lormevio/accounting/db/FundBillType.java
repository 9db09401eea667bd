/*
 * Maps one row of bk_user_fund_bill three ways: ORMLite stores it, jsoniter reads and writes it as
 * a sync JSON object, and Android's Parcel carries it between components. The linked fund account
 * is stored by id. In JSON it goes out through foreignToJson as a single cfundid key and comes
 * back through foreignFromJson as a FundAccount holding only that id. Loaded from the database,
 * ORMLite fills the account in. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.annotation.JsonUnwrapper;
import com.jsoniter.annotation.JsonWrapper;
import com.jsoniter.output.JsonStream;

import java.io.IOException;
import java.util.Date;

/**
 * 类别默认账户: the fund account a bill type of a book is booked on by default. The bill id
 * "allin" or "allout" stands for every income or expense type.
 */
@DatabaseTable(tableName = "bk_user_fund_bill")
public class FundBillType implements Parcelable {

    public static final String C_FB_ID = "cfbid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_BILL_ID = "cbillid";

    public static final String C_FUND_ID = "cfundid";

    public static final String C_BOOKS_ID = "cbooksid";

    public static final String C_TYPE = "itype";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Primary key: ORMLite's idExists and refresh look rows up by this value.
     */
    @DatabaseField(columnName = C_FB_ID, id = true)
    @JsonProperty(C_FB_ID)
    private String fbId;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_BILL_ID)
    @JsonProperty(C_BILL_ID)
    private String billId;

    @DatabaseField(columnName = C_FUND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount fundAccount;

    @DatabaseField(columnName = C_BOOKS_ID)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    /**
     * 0 income, 1 expense.
     */
    @DatabaseField(columnName = C_TYPE)
    @JsonProperty(C_TYPE)
    private int type;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    /**
     * The raw updates in GenerateDefaultUserData mark rows deleted by setting this column to 2
     * rather than removing them.
     */
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Stored as text in the same pattern as GenerateDefaultUserData.WRITE_DATE, to the
     * millisecond.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public FundBillType() {
    }

    /**
     * Sets only the key; every other field keeps its default (null, 0).
     */
    public FundBillType(String fbId) {
        this.fbId = fbId;
    }

    /**
     * Reads in the exact order writeToParcel writes. Adding or moving a field in one and not the
     * other shifts every later value.
     */
    protected FundBillType(Parcel in) {
        fbId = in.readString();
        userId = in.readString();
        billId = in.readString();
        // The class loader lets Parcel build a FundAccount; a null written by writeParcelable
        // reads back as null.
        fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        booksId = in.readString();
        type = in.readInt();
        version = in.readLong();
        operationType = in.readInt();
        // -1 is the marker writeToParcel uses for a null date.
        long time = in.readLong();
        updateTime = time == -1 ? null : new Date(time);
    }

    public static final Creator<FundBillType> CREATOR = new Creator<FundBillType>() {
        @Override
        public FundBillType createFromParcel(Parcel in) {
            return new FundBillType(in);
        }

        @Override
        public FundBillType[] newArray(int size) {
            return new FundBillType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fbId);
        dest.writeString(userId);
        dest.writeString(billId);
        // flags is passed on so the nested account is written under the same rules as this object.
        dest.writeParcelable(fundAccount, flags);
        dest.writeString(booksId);
        dest.writeInt(type);
        dest.writeLong(version);
        dest.writeInt(operationType);
        // A null date is written as -1, which the Parcel constructor turns back into null.
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    /**
     * Writes the fund account as its id.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        // Writes the key and then the account's id; a missing account becomes a JSON null rather
        // than a dropped key.
        stream.writeObjectField(C_FUND_ID);
        stream.writeVal(fundAccount == null ? null : fundAccount.getFundId());
    }

    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_FUND_ID) String fundId) {
        // The account built here carries only its id, so code that needs its name or other fields
        // must load it from the database first.
        fundAccount = fundId == null ? null : new FundAccount(fundId);
    }

    public String getFbId() {
        return fbId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBillId() {
        return billId;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
