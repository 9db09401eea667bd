/*
 * Maps one loan row of bk_loan for ORMLite, for jsoniter sync JSON and for Android's Parcel, in
 * the same pattern as the other entities. Four links (the loan's account, the target account, the
 * settling account and the reminder) are foreign references. The database stores them as ids and
 * auto-refreshes them on load; in JSON, foreignToJson writes them as ids and foreignFromJson turns
 * them back into objects that hold only an id. Parcel reading and writing must keep the same field
 * order. Dates use -1 to mean null in a Parcel.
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
 * 借贷: money lent (type 0) or owed (other types), kept in a fund account of its own. The charges
 * booked for it carry charge type 2 and its id as their cid.
 */
@DatabaseTable(tableName = "bk_loan")
public class LoanOwed implements Parcelable {

    /**
     * Column names double as JSON keys, so the sync object's field names match the table.
     */
    public static final String C_LOAN_ID = "loanid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_TYPE = "itype";

    public static final String C_LENDER = "lender";

    public static final String C_MONEY = "jmoney";

    public static final String C_BORROW_DATE = "cborrowdate";

    public static final String C_REPAYMENT_DATE = "crepaymentdate";

    public static final String C_END_DATE = "cenddate";

    public static final String C_RATE = "rate";

    public static final String C_INTEREST = "interest";

    public static final String C_INTEREST_TYPE = "interesttype";

    public static final String C_END = "iend";

    public static final String C_MEMO = "cmemo";

    public static final String C_THIS_FUND_ID = "cthefundid";

    public static final String C_TARGET_FUND_ID = "ctargetfundid";

    public static final String C_E_TARGET_FUND_ID = "cetarget";

    public static final String C_REMIND_ID = "cremindid";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    @DatabaseField(columnName = C_LOAN_ID, id = true)
    @JsonProperty(C_LOAN_ID)
    private String loanId;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_TYPE)
    @JsonProperty(C_TYPE)
    private int type;

    /**
     * The other party of the loan: the lender or the borrower, depending on type.
     */
    @DatabaseField(columnName = C_LENDER)
    @JsonProperty(C_LENDER)
    private String lenderOrBorrower;

    /**
     * The amount still lent or owed.
     */
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @JsonProperty(C_MONEY)
    private double loanOwedMoney;

    /**
     * Stored as a date only, so the time of day is lost. Example: a Date at 15:30 reads back at
     * 00:00 of the same day in the device's time zone.
     */
    @DatabaseField(columnName = C_BORROW_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonProperty(C_BORROW_DATE)
    private Date loanOwedDate;

    /**
     * The agreed day of repayment; null when none was set.
     */
    @DatabaseField(columnName = C_REPAYMENT_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonProperty(C_REPAYMENT_DATE)
    private Date recoverOrRePayDate;

    /**
     * Date-only format, like the other loan dates.
     */
    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonProperty(C_END_DATE)
    private Date endDate;

    /**
     * Yearly rate.
     */
    @DatabaseField(columnName = C_RATE)
    @JsonProperty(C_RATE)
    private double rate;

    /**
     * 1 when interest is counted.
     */
    @DatabaseField(columnName = C_INTEREST)
    @JsonProperty(C_INTEREST)
    private int isInterest;

    @DatabaseField(columnName = C_INTEREST_TYPE)
    @JsonProperty(C_INTEREST_TYPE)
    private int interestType;

    /**
     * 1 once the loan is settled.
     */
    @DatabaseField(columnName = C_END, defaultValue = "0")
    @JsonProperty(C_END)
    private int isEnd;

    @DatabaseField(columnName = C_MEMO)
    @JsonProperty(C_MEMO)
    private String memo;

    /**
     * The loan's own account.
     */
    @DatabaseField(columnName = C_THIS_FUND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount thisFund;

    /**
     * Stored as the account id in ctargetfundid; written to JSON by foreignToJson.
     */
    @DatabaseField(columnName = C_TARGET_FUND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount targetFund;

    /**
     * The account the loan was settled through.
     */
    @DatabaseField(columnName = C_E_TARGET_FUND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount eTargetFund;

    /**
     * Stored as the reminder's id; foreignAutoRefresh loads the reminder's row when the loan is
     * loaded.
     */
    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private Remind remind;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    /**
     * The raw updates in GenerateDefaultUserData treat 2 in this column as deleted.
     */
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Millisecond text format, the same as GenerateDefaultUserData.WRITE_DATE.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date writeDate;

    public LoanOwed() {
    }

    /**
     * Must read in the same order as writeToParcel. The single time variable is reused for each of
     * the four dates.
     */
    protected LoanOwed(Parcel in) {
        loanId = in.readString();
        userId = in.readString();
        type = in.readInt();
        lenderOrBorrower = in.readString();
        loanOwedMoney = in.readDouble();
        long time = in.readLong();
        // -1 is the marker that writeToParcel uses for a null date.
        loanOwedDate = time == -1 ? null : new Date(time);
        time = in.readLong();
        recoverOrRePayDate = time == -1 ? null : new Date(time);
        time = in.readLong();
        endDate = time == -1 ? null : new Date(time);
        rate = in.readDouble();
        isInterest = in.readInt();
        interestType = in.readInt();
        isEnd = in.readInt();
        memo = in.readString();
        // Each of the four nested objects may have been written as null and then reads back as
        // null.
        thisFund = in.readParcelable(FundAccount.class.getClassLoader());
        targetFund = in.readParcelable(FundAccount.class.getClassLoader());
        eTargetFund = in.readParcelable(FundAccount.class.getClassLoader());
        remind = in.readParcelable(Remind.class.getClassLoader());
        version = in.readLong();
        operationType = in.readInt();
        time = in.readLong();
        writeDate = time == -1 ? null : new Date(time);
    }

    public static final Creator<LoanOwed> CREATOR = new Creator<LoanOwed>() {
        @Override
        public LoanOwed createFromParcel(Parcel in) {
            return new LoanOwed(in);
        }

        @Override
        public LoanOwed[] newArray(int size) {
            return new LoanOwed[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loanId);
        dest.writeString(userId);
        dest.writeInt(type);
        dest.writeString(lenderOrBorrower);
        dest.writeDouble(loanOwedMoney);
        // A null date becomes -1, so the reading side can tell it apart from a real time.
        dest.writeLong(loanOwedDate == null ? -1 : loanOwedDate.getTime());
        dest.writeLong(recoverOrRePayDate == null ? -1 : recoverOrRePayDate.getTime());
        dest.writeLong(endDate == null ? -1 : endDate.getTime());
        dest.writeDouble(rate);
        dest.writeInt(isInterest);
        dest.writeInt(interestType);
        dest.writeInt(isEnd);
        dest.writeString(memo);
        // The nested objects are written in the same order the Parcel constructor reads them: the
        // three accounts, then the reminder.
        dest.writeParcelable(thisFund, flags);
        dest.writeParcelable(targetFund, flags);
        dest.writeParcelable(eTargetFund, flags);
        dest.writeParcelable(remind, flags);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(writeDate == null ? -1 : writeDate.getTime());
    }

    /**
     * Writes the three fund accounts and the remind as their ids.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        // writeMore separates the fields. The four keys written here must be the same names that
        // foreignFromJson takes as parameters, or the links are lost on reading.
        stream.writeObjectField(C_THIS_FUND_ID);
        stream.writeVal(thisFund == null ? null : thisFund.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_TARGET_FUND_ID);
        stream.writeVal(targetFund == null ? null : targetFund.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_E_TARGET_FUND_ID);
        stream.writeVal(eTargetFund == null ? null : eTargetFund.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_REMIND_ID);
        stream.writeVal(remind == null ? null : remind.getRemindId());
    }

    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_THIS_FUND_ID) String thisFundId,
                                @JsonProperty(C_TARGET_FUND_ID) String targetFundId,
                                @JsonProperty(C_E_TARGET_FUND_ID) String eTargetFundId,
                                @JsonProperty(C_REMIND_ID) String remindId) {
        // Each link becomes a bare object holding only its id; a null or absent id leaves the link
        // null.
        thisFund = thisFundId == null ? null : new FundAccount(thisFundId);
        targetFund = targetFundId == null ? null : new FundAccount(targetFundId);
        eTargetFund = eTargetFundId == null ? null : new FundAccount(eTargetFundId);
        remind = remindId == null ? null : new Remind(remindId);
    }

    public String getLoanId() {
        return loanId;
    }

    public void setLoanId(String loanId) {
        this.loanId = loanId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLenderOrBorrower() {
        return lenderOrBorrower;
    }

    public void setLenderOrBorrower(String lenderOrBorrower) {
        this.lenderOrBorrower = lenderOrBorrower;
    }

    /**
     * The amount still lent or owed, as stored in jmoney.
     */
    public double getLoanOwedMoney() {
        return loanOwedMoney;
    }

    public void setLoanOwedMoney(double loanOwedMoney) {
        this.loanOwedMoney = loanOwedMoney;
    }

    /**
     * Date-only value, since the column keeps no time of day.
     */
    public Date getLoanOwedDate() {
        return loanOwedDate;
    }

    public void setLoanOwedDate(Date loanOwedDate) {
        this.loanOwedDate = loanOwedDate;
    }

    public Date getRecoverOrRePayDate() {
        return recoverOrRePayDate;
    }

    public void setRecoverOrRePayDate(Date recoverOrRePayDate) {
        this.recoverOrRePayDate = recoverOrRePayDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public int getIsInterest() {
        return isInterest;
    }

    public void setIsInterest(int isInterest) {
        this.isInterest = isInterest;
    }

    public int getInterestType() {
        return interestType;
    }

    /**
     * 1 once the loan is settled, per the field's comment; any other value is not checked here.
     */
    public int getIsEnd() {
        return isEnd;
    }

    public void setIsEnd(int isEnd) {
        this.isEnd = isEnd;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public FundAccount getThisFund() {
        return thisFund;
    }

    public void setThisFund(FundAccount thisFund) {
        this.thisFund = thisFund;
    }

    public FundAccount getTargetFund() {
        return targetFund;
    }

    public void setTargetFund(FundAccount targetFund) {
        this.targetFund = targetFund;
    }

    /**
     * The settling account (cetarget); it may be null, for example for a loan read from JSON
     * without cetarget.
     */
    public FundAccount geteTargetFund() {
        return eTargetFund;
    }

    public void seteTargetFund(FundAccount eTargetFund) {
        this.eTargetFund = eTargetFund;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public Date getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }
}
