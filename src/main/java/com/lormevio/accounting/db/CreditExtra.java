/*
 * Maps a credit card's settings to its table, to JSON and to Parcels. The fund account and the
 * remind are ORMLite foreign fields that are refreshed when a card is loaded. In JSON they travel
 * only as ids: foreignToJson writes them, and foreignFromJson reads them back into new objects
 * built from each id alone. In Parcels they travel whole, each through its own Parcelable form,
 * and the read order in the Parcel constructor must match writeToParcel; a null update time
 * travels as -1.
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
 * 信用卡信息: the card details of a credit account. The card id is the id of its fund account.
 */
@DatabaseTable(tableName = "bk_user_credit")
public class CreditExtra implements Parcelable {

    public static final String C_CREDIT_ID = "ccardid";

    public static final String C_FUND_ID = "cfundid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_REMIND_ID = "cremindid";

    public static final String C_BILL_DATE = "ibilldate";

    public static final String C_PAYMENT_DUE_DATE = "irepaydate";

    public static final String C_BILL_DATE_IN_BILL = "ibilldateinbill";

    public static final String C_USE_BILL_DATE = "iusebilldate";

    public static final String C_QUOTA = "iquota";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    @DatabaseField(columnName = C_CREDIT_ID, id = true)
    @JsonProperty(C_CREDIT_ID)
    private String creditId;

    /**
     * foreignAutoRefresh makes ORMLite load the whole account when a card is read, not just its
     * id, and JsonIgnore keeps the object out of JSON, where foreignToJson writes the id instead.
     */
    @DatabaseField(columnName = C_FUND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount fundAccount;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    /**
     * Handled the same way as fundAccount: refreshed on load and sent as an id in JSON.
     */
    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private Remind remind;

    /**
     * Day of the month the bill is made.
     */
    @DatabaseField(columnName = C_BILL_DATE)
    @JsonProperty(C_BILL_DATE)
    private int billDate;

    /**
     * Day of the month the bill falls due.
     */
    @DatabaseField(columnName = C_PAYMENT_DUE_DATE)
    @JsonProperty(C_PAYMENT_DUE_DATE)
    private int paymentDueDate;

    /**
     * 1 when charges of the bill day belong to that day's bill.
     */
    @DatabaseField(columnName = C_BILL_DATE_IN_BILL)
    @JsonProperty(C_BILL_DATE_IN_BILL)
    private int billDateInBill;

    /**
     * 1 when the account's months run from bill day to bill day.
     */
    @DatabaseField(columnName = C_USE_BILL_DATE)
    @JsonProperty(C_USE_BILL_DATE)
    private int useBillDate;

    /**
     * The card's credit limit.
     */
    @DatabaseField(columnName = C_QUOTA)
    @JsonProperty(C_QUOTA)
    private double quota;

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
     * No-argument constructor for ORMLite and jsoniter.
     */
    public CreditExtra() {
    }

    /**
     * Builds a card that holds only its id, which CreditRepayment uses for its card reference.
     */
    public CreditExtra(String creditId) {
        this.creditId = creditId;
    }

    protected CreditExtra(Parcel in) {
        creditId = in.readString();
        // Reads the nested account, which may be null, with FundAccount's class loader so that its
        // Creator can be found.
        fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        userId = in.readString();
        remind = in.readParcelable(Remind.class.getClassLoader());
        billDate = in.readInt();
        paymentDueDate = in.readInt();
        billDateInBill = in.readInt();
        useBillDate = in.readInt();
        quota = in.readDouble();
        version = in.readLong();
        operationType = in.readInt();
        // -1 is the marker that writeToParcel writes for no update time.
        long time = in.readLong();
        updateTime = time == -1 ? null : new Date(time);
    }

    public static final Creator<CreditExtra> CREATOR = new Creator<CreditExtra>() {
        @Override
        public CreditExtra createFromParcel(Parcel in) {
            return new CreditExtra(in);
        }

        @Override
        public CreditExtra[] newArray(int size) {
            return new CreditExtra[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(creditId);
        // Writes the whole nested account, and the reader expects it in this same position.
        dest.writeParcelable(fundAccount, flags);
        dest.writeString(userId);
        // Writes the nested remind the same way, as a whole Parcelable that may be null.
        dest.writeParcelable(remind, flags);
        dest.writeInt(billDate);
        dest.writeInt(paymentDueDate);
        dest.writeInt(billDateInBill);
        dest.writeInt(useBillDate);
        dest.writeDouble(quota);
        dest.writeLong(version);
        dest.writeInt(operationType);
        // A Parcel cannot hold a null long, so -1 is written when there is no update time.
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    /**
     * Writes the fund account and the remind as their ids.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(C_FUND_ID);
        // A card with no account writes a JSON null id.
        stream.writeVal(fundAccount == null ? null : fundAccount.getFundId());
        // writeMore writes the separator between the two key and value pairs.
        stream.writeMore();
        stream.writeObjectField(C_REMIND_ID);
        stream.writeVal(remind == null ? null : remind.getRemindId());
    }

    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_FUND_ID) String fundId,
                                @JsonProperty(C_REMIND_ID) String remindId) {
        // A JSON id becomes a new FundAccount built from that id alone, and a missing id leaves
        // the field null.
        fundAccount = fundId == null ? null : new FundAccount(fundId);
        // The remind id is treated the same way, producing a new Remind built from the id alone.
        remind = remindId == null ? null : new Remind(remindId);
    }

    public String getCreditId() {
        return creditId;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getBillDate() {
        return billDate;
    }

    public int getPaymentDueDate() {
        return paymentDueDate;
    }

    public void setPaymentDueDate(int paymentDueDate) {
        this.paymentDueDate = paymentDueDate;
    }

    public int getBillDateInBill() {
        return billDateInBill;
    }

    public int getUseBillDate() {
        return useBillDate;
    }

    public double getQuota() {
        return quota;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }
}
