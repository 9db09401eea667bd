/*
 * Maps one expense-claim row of bk_expense_charge to an object that ORMLite stores, jsoniter turns
 * to and from JSON, and Android passes between components as a Parcel. Plain columns go to JSON
 * under their column names. The four references to other rows are the pay fund, the settle fund,
 * the project and the remind. They are kept out of the default JSON mapping: foreignToJson writes
 * them as bare ids, and foreignFromJson rebuilds them as objects that hold only those ids. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them.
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
 * 报销记录: an expense paid from one fund account that waits to be claimed back into another. The
 * charges booked for it carry charge type 8 and its id as their cid.
 */
@DatabaseTable(tableName = "bk_expense_charge")
public class ExpenseCharge implements Parcelable {

    /**
     * Each C_ constant is both a column name and a JSON key, so renaming one changes the table
     * schema and the JSON format together.
     */
    public static final String C_ID = "ecid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_BILL_ID = "ibillid";

    public static final String C_MONEY = "imoney";

    public static final String C_PAY_FUND_ID = "ifundid";

    public static final String C_PAY_DATE = "paydate";

    public static final String C_SETTLE_FUND_ID = "isettlefundid";

    public static final String C_SETTLE_DATE = "settledate";

    public static final String C_PROJECT_ID = "projectid";

    public static final String C_REMIND_ID = "remindid";

    public static final String C_END = "iend";

    public static final String C_TYPE = "itype";

    public static final String C_MEMO = "cmemo";

    public static final String C_CLIENT_DATE = "cclientdate";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Primary key; it is not generated, so the caller must set it before ORMLite creates the row.
     */
    @DatabaseField(columnName = C_ID, id = true)
    @JsonProperty(C_ID)
    private String id;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_BILL_ID)
    @JsonProperty(C_BILL_ID)
    private String billId;

    /**
     * The column defaults to 0 when an insert leaves it out.
     */
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @JsonProperty(C_MONEY)
    private double money;

    /**
     * The column holds only the fund id, but foreignAutoRefresh makes ORMLite load the whole
     * fund-account row when this claim is read. JSON skips this object, and foreignToJson writes
     * the id in its place.
     */
    @DatabaseField(columnName = C_PAY_FUND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount payFund;

    /**
     * Stored as text in "yyyy-MM-dd", so the database drops the time of day: a pay time of 14:30
     * reads back as midnight of the same day. A Parcel copy keeps the full milliseconds.
     */
    @DatabaseField(columnName = C_PAY_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonProperty(C_PAY_DATE)
    private Date payDate;

    @DatabaseField(columnName = C_SETTLE_FUND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount settleFund;

    /**
     * Uses the same day-only text format as payDate, so it also reads back at midnight.
     */
    @DatabaseField(columnName = C_SETTLE_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonProperty(C_SETTLE_DATE)
    private Date settleDate;

    /**
     * Null for a claim outside any project.
     */
    @DatabaseField(columnName = C_PROJECT_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private ExpenseProject project;

    /**
     * Loaded in full on read, like the fund accounts, and written to JSON as its remind id only.
     */
    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private Remind remind;

    /**
     * 1 once the claim is settled.
     */
    @DatabaseField(columnName = C_END, defaultValue = "0")
    @JsonProperty(C_END)
    private int iEnd;

    /**
     * 0 in, 1 out, as ExpenseTypeDialog picks it; null while the claim takes its category's kind.
     */
    @DatabaseField(columnName = C_TYPE)
    @JsonProperty(C_TYPE)
    private Integer type;

    @DatabaseField(columnName = C_MEMO)
    @JsonProperty(C_MEMO)
    private String memo;

    /**
     * When the claim was added, in milliseconds.
     */
    @DatabaseField(columnName = C_CLIENT_DATE)
    @JsonProperty(C_CLIENT_DATE)
    private long addDate;

    /**
     * version and operatorType are copied unchanged to the database, JSON and Parcel; nothing in
     * this class changes them.
     */
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operatorType;

    /**
     * The text format keeps milliseconds, so unlike the two day-only dates this value survives a
     * database round trip exactly.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date writeDate;

    /**
     * ORMLite needs this no-argument constructor to build an empty object before it fills the
     * columns.
     */
    public ExpenseCharge() {
    }

    /**
     * Rebuilds a claim from a Parcel made by writeToParcel. Every read must match a write of the
     * same type at the same position, or every later field receives shifted bytes.
     */
    protected ExpenseCharge(Parcel in) {
        id = in.readString();
        userId = in.readString();
        billId = in.readString();
        money = in.readDouble();
        // readParcelable gives null where writeParcelable was given null, so a claim with no pay
        // fund comes back with payFund null.
        payFund = in.readParcelable(FundAccount.class.getClassLoader());
        // Dates travel as epoch milliseconds with -1 standing for null, so a null payDate written
        // as -1 comes back null.
        long time = in.readLong();
        payDate = time == -1 ? null : new Date(time);
        settleFund = in.readParcelable(FundAccount.class.getClassLoader());
        time = in.readLong();
        settleDate = time == -1 ? null : new Date(time);
        project = in.readParcelable(ExpenseProject.class.getClassLoader());
        remind = in.readParcelable(Remind.class.getClassLoader());
        iEnd = in.readInt();
        // readValue, paired with writeValue, keeps a null type distinct from 0, which readInt
        // could not do.
        type = (Integer) in.readValue(Integer.class.getClassLoader());
        memo = in.readString();
        addDate = in.readLong();
        version = in.readLong();
        operatorType = in.readInt();
        time = in.readLong();
        writeDate = time == -1 ? null : new Date(time);
    }

    /**
     * Android finds this field by the name CREATOR when unparcelling, so it must stay public
     * static and keep that name.
     */
    public static final Creator<ExpenseCharge> CREATOR = new Creator<ExpenseCharge>() {
        @Override
        public ExpenseCharge createFromParcel(Parcel in) {
            return new ExpenseCharge(in);
        }

        @Override
        public ExpenseCharge[] newArray(int size) {
            return new ExpenseCharge[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(billId);
        dest.writeDouble(money);
        // The fund account is nested in full, so its own fields and its parent chain go into the
        // same Parcel.
        dest.writeParcelable(payFund, flags);
        dest.writeLong(payDate == null ? -1 : payDate.getTime());
        dest.writeParcelable(settleFund, flags);
        dest.writeLong(settleDate == null ? -1 : settleDate.getTime());
        dest.writeParcelable(project, flags);
        dest.writeParcelable(remind, flags);
        dest.writeInt(iEnd);
        // writeValue stores a type marker with the value, so a null type needs no separate flag.
        dest.writeValue(type);
        dest.writeString(memo);
        dest.writeLong(addDate);
        dest.writeLong(version);
        dest.writeInt(operatorType);
        dest.writeLong(writeDate == null ? -1 : writeDate.getTime());
    }

    /**
     * Writes the two fund accounts, the project and the remind as their ids.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        // Each writeObjectField and writeVal pair adds one key holding the referenced row's id, or
        // JSON null when the reference is null. writeMore goes only between pairs, so nothing
        // follows the remind id.
        stream.writeObjectField(C_PAY_FUND_ID);
        stream.writeVal(payFund == null ? null : payFund.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_SETTLE_FUND_ID);
        stream.writeVal(settleFund == null ? null : settleFund.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_PROJECT_ID);
        stream.writeVal(project == null ? null : project.getPid());
        stream.writeMore();
        stream.writeObjectField(C_REMIND_ID);
        stream.writeVal(remind == null ? null : remind.getRemindId());
    }

    /**
     * jsoniter calls this with the ids found under the four keys, and a null id leaves that
     * reference null. Each other id becomes a placeholder holding only its key, so code that needs
     * an account name or project fields must load those rows first.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_PAY_FUND_ID) String payFundId,
                                @JsonProperty(C_SETTLE_FUND_ID) String settleFundId,
                                @JsonProperty(C_PROJECT_ID) String projectId,
                                @JsonProperty(C_REMIND_ID) String remindId) {
        payFund = payFundId == null ? null : new FundAccount(payFundId);
        settleFund = settleFundId == null ? null : new FundAccount(settleFundId);
        project = projectId == null ? null : new ExpenseProject(projectId);
        remind = remindId == null ? null : new Remind(remindId);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public FundAccount getPayFund() {
        return payFund;
    }

    public void setPayFund(FundAccount payFund) {
        this.payFund = payFund;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public FundAccount getSettleFund() {
        return settleFund;
    }

    public void setSettleFund(FundAccount settleFund) {
        this.settleFund = settleFund;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public ExpenseProject getProject() {
        return project;
    }

    public void setProject(ExpenseProject project) {
        this.project = project;
    }

    public Remind getRemind() {
        return remind;
    }

    public int getiEnd() {
        return iEnd;
    }

    public void setiEnd(int iEnd) {
        this.iEnd = iEnd;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setAddDate(long addDate) {
        this.addDate = addDate;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    public Date getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }
}
