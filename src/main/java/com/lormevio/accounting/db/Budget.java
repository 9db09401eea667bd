/*
 * Maps a budget row to its table and to JSON. ORMLite stores the two dates as yyyy-MM-dd text, but
 * they are kept out of jsoniter's field mapping. datesToJson and datesFromJson write and read them
 * through DateUtil instead, so the JSON carries them as day strings under the same keys as the
 * columns. The period, money, reminder amount and reminded flag all default to 0 in the table.
 */
package com.lormevio.accounting.db;

import com.lormevio.accounting.util.DateUtil;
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
 * 预算: the money a user means to spend in one book over a date range, on one bill type or on
 * all of them.
 */
@DatabaseTable(tableName = "bk_user_budget")
public class Budget {

    public static final String C_BUDGET_ID = "ibid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_BOOKS_ID = "cbooksid";

    /**
     * The period: 0 a week, 1 a month, 2 a year.
     */
    public static final String C_TYPE = "itype";

    /**
     * The bill ids the budget covers, or "all".
     */
    public static final String C_BILL_TYPE = "cbilltype";

    public static final String C_MONEY = "imoney";

    public static final String C_REMIND_MONEY = "iremindmoney";

    public static final String C_START_DATE = "csdate";

    public static final String C_END_DATE = "cedate";

    /**
     * 1 once the user was reminded that the remind amount is reached.
     */
    public static final String C_HAS_REMIND = "ihasremind";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Primary key, set by the three-argument constructor or read from a row.
     */
    @DatabaseField(columnName = C_BUDGET_ID, id = true)
    @JsonProperty(C_BUDGET_ID)
    private String budgetId;

    @DatabaseField(columnName = C_USER_ID, index = true)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_BOOKS_ID)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    /**
     * The column defaults to 0, which is a week.
     */
    @DatabaseField(columnName = C_TYPE, defaultValue = "0")
    @JsonProperty(C_TYPE)
    private int type;

    /**
     * A plain string that this class never splits or checks.
     */
    @DatabaseField(columnName = C_BILL_TYPE)
    @JsonProperty(C_BILL_TYPE)
    private String billType;

    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @JsonProperty(C_MONEY)
    private double budgetMoney;

    /**
     * The amount at which the reminder is due; hasRemind records whether it has been given.
     */
    @DatabaseField(columnName = C_REMIND_MONEY, defaultValue = "0")
    @JsonProperty(C_REMIND_MONEY)
    private double remindMoney;

    /**
     * JsonIgnore keeps this Date out of jsoniter's field mapping, because datesToJson writes it as
     * a day string.
     */
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date startDate;

    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date endDate;

    @DatabaseField(columnName = C_HAS_REMIND, defaultValue = "0")
    @JsonProperty(C_HAS_REMIND)
    private int hasRemind;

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
    public Budget() {
    }

    /**
     * Creates an unsaved budget with its key, owner and book; every other field keeps its Java
     * default, so the period is a week and the money is 0 until set.
     */
    public Budget(String budgetId, String userId, String booksId) {
        this.budgetId = budgetId;
        this.userId = userId;
        this.booksId = booksId;
    }

    /**
     * Writes the start and end dates in DateUtil's day format.
     */
    @JsonUnwrapper
    public void datesToJson(JsonStream stream) throws IOException {
        // Writes the start date's key and then its value, or JSON null when there is no date.
        stream.writeObjectField(C_START_DATE);
        stream.writeVal(startDate == null ? null : DateUtil.getDateFormat().format(startDate));
        // writeMore writes the separator between the two key and value pairs, so both pairs fit
        // into the object jsoniter is writing.
        stream.writeMore();
        stream.writeObjectField(C_END_DATE);
        // Uses the same DateUtil day format as the start date.
        stream.writeVal(endDate == null ? null : DateUtil.getDateFormat().format(endDate));
    }

    /**
     * jsoniter calls this while reading, passing the two day strings found under the column keys.
     */
    @JsonWrapper
    public void datesFromJson(@JsonProperty(C_START_DATE) String startDate,
                              @JsonProperty(C_END_DATE) String endDate) {
        // A missing key sets the field to null instead of passing null to parseDate.
        this.startDate = startDate == null ? null : DateUtil.parseDate(startDate);
        this.endDate = endDate == null ? null : DateUtil.parseDate(endDate);
    }

    public String getBudgetId() {
        return budgetId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public double getBudgetMoney() {
        return budgetMoney;
    }

    public void setBudgetMoney(double budgetMoney) {
        this.budgetMoney = budgetMoney;
    }

    public double getRemindMoney() {
        return remindMoney;
    }

    public void setRemindMoney(double remindMoney) {
        this.remindMoney = remindMoney;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getHasRemind() {
        return hasRemind;
    }

    /**
     * Expected to be 0 or 1, as C_HAS_REMIND describes, but any int is accepted.
     */
    public void setHasRemind(int hasRemind) {
        this.hasRemind = hasRemind;
    }
}
