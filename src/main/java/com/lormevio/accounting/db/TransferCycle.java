/*
 * Maps one bk_transfer_cycle row for ORMLite and jsoniter. The two fund accounts are foreign
 * fields. ORMLite stores their ids and, through foreignAutoRefresh, loads both FundAccount rows
 * whenever a cycle is read. JSON skips the account objects and instead writes and reads
 * coutaccountid and cinaccountid through foreignToJson and foreignFromJson. So after a database
 * read the accounts are complete, while after a JSON read they hold only ids. The start and end
 * dates keep only the day, and all other fields are plain values with setters.
 */
package com.lormevio.accounting.db;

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
 * 周期转账: a transfer between two fund accounts, once (cycle type -1) or repeated. The charges
 * booked for it carry charge type 5 and its id as their cid.
 */
@DatabaseTable(tableName = "bk_transfer_cycle")
public class TransferCycle {

    /**
     * Column names that double as JSON keys, including the two account columns written by hand in
     * foreignToJson.
     */
    public static final String C_CYCLE_ID = "icycleid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_OUT_ACCOUNT_ID = "coutaccountid";

    public static final String C_IN_ACCOUNT_ID = "cinaccountid";

    public static final String C_MONEY = "imoney";

    public static final String C_POUNDAGE = "ipoundage";

    public static final String C_MEMO = "cmemo";

    public static final String C_CYCLE_TYPE = "icycletype";

    public static final String C_START_DATE = "cstartdate";

    public static final String C_END_DATE = "cenddate";

    public static final String C_STATE = "istate";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * The primary key; TransferCycle(String) fills only this field.
     */
    @DatabaseField(columnName = C_CYCLE_ID, id = true)
    @JsonProperty(C_CYCLE_ID)
    private String cycleId;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    /**
     * Loaded in full with the cycle. JsonIgnore keeps the object out of JSON, where foreignToJson
     * writes its id instead.
     */
    @DatabaseField(columnName = C_OUT_ACCOUNT_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount outAccount;

    /**
     * Handled the same way as outAccount, under cinaccountid.
     */
    @DatabaseField(columnName = C_IN_ACCOUNT_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount inAccount;

    /**
     * The amount transferred, without the fee.
     */
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @JsonProperty(C_MONEY)
    private double money;

    /**
     * Kept apart from money: a transfer of 100 with a fee of 2 stores 100 in money and 2 here.
     */
    @DatabaseField(columnName = C_POUNDAGE, defaultValue = "0")
    @JsonProperty(C_POUNDAGE)
    private double poundage;

    @DatabaseField(columnName = C_MEMO)
    @JsonProperty(C_MEMO)
    private String memo;

    /**
     * Compared with -1 for a one-off transfer. No other value is interpreted in this class.
     */
    @DatabaseField(columnName = C_CYCLE_TYPE)
    @JsonProperty(C_CYCLE_TYPE)
    private int cycleType;

    /**
     * Stored as yyyy-MM-dd text, so the time of day is dropped on save. A start at 10:30 reads
     * back as midnight of the same day.
     */
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonProperty(C_START_DATE)
    private Date startDate;

    /**
     * Null for a cycle without end.
     */
    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonProperty(C_END_DATE)
    private Date endDate;

    @DatabaseField(columnName = C_STATE)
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

    public TransferCycle() {
    }

    /**
     * A holder with only the key, for ORMLite calls that go by id; every other field stays at its
     * default.
     */
    public TransferCycle(String cycleId) {
        this.cycleId = cycleId;
    }

    /**
     * Writes the two accounts as their ids.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        // jsoniter calls this while writing the object. A missing account writes a JSON null under
        // its key instead of leaving the key out.
        stream.writeObjectField(C_OUT_ACCOUNT_ID);
        stream.writeVal(outAccount == null ? null : outAccount.getFundId());
        // Writes the separator between the two account fields.
        stream.writeMore();
        stream.writeObjectField(C_IN_ACCOUNT_ID);
        stream.writeVal(inAccount == null ? null : inAccount.getFundId());
    }

    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_OUT_ACCOUNT_ID) String outAccountId,
                                @JsonProperty(C_IN_ACCOUNT_ID) String inAccountId) {
        // Builds bare FundAccount holders that carry only the id. Their other fields stay unset,
        // so getOutAccount and getInAccount return an account without a name or balance.
        outAccount = outAccountId == null ? null : new FundAccount(outAccountId);
        inAccount = inAccountId == null ? null : new FundAccount(inAccountId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Complete after a database read, because of foreignAutoRefresh; after a JSON read it holds
     * only the id.
     */
    public FundAccount getOutAccount() {
        return outAccount;
    }

    public void setOutAccount(FundAccount outAccount) {
        this.outAccount = outAccount;
    }

    public FundAccount getInAccount() {
        return inAccount;
    }

    public void setInAccount(FundAccount inAccount) {
        this.inAccount = inAccount;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public double getPoundage() {
        return poundage;
    }

    public void setPoundage(double poundage) {
        this.poundage = poundage;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * -1 means a one-off transfer; see the field.
     */
    public int getCycleType() {
        return cycleType;
    }

    public void setCycleType(int cycleType) {
        this.cycleType = cycleType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Null means the cycle has no end date.
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setState(int state) {
        this.state = state;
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

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
