/*
 * Maps one repayment or instalment plan of a card's monthly bill to its table and to JSON. The
 * card is an ORMLite foreign field without auto refresh, and JSON carries only its id through
 * foreignToJson and foreignFromJson. The apply date is stored to the day, and the bill month as
 * year and month text.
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
 * 信用卡还款: a repayment or an instalment plan of one monthly bill of a credit card.
 */
@DatabaseTable(tableName = "bk_credit_repayment")
public class CreditRepayment {

    public static final String C_REPAYMENT_ID = "crepaymentid";

    public static final String C_CARD_ID = "ccardid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_INSTALMENT_COUNT = "iinstalmentcount";

    public static final String C_REPAYMENT_MONEY = "repaymentmoney";

    public static final String C_APPLY_DATE = "capplydate";

    public static final String C_REPAYMENT_MONTH = "crepaymentmonth";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    @DatabaseField(columnName = C_REPAYMENT_ID, id = true)
    @JsonProperty(C_REPAYMENT_ID)
    private String repaymentId;

    /**
     * Holds only the card id when loaded.
     */
    @DatabaseField(columnName = C_CARD_ID, foreign = true)
    @JsonIgnore
    private CreditExtra creditExtra;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    /**
     * 0 for a plain repayment, else the number of instalments.
     */
    @DatabaseField(columnName = C_INSTALMENT_COUNT)
    @JsonProperty(C_INSTALMENT_COUNT)
    private int instalmentCount;

    @DatabaseField(columnName = C_REPAYMENT_MONEY)
    @JsonProperty(C_REPAYMENT_MONEY)
    private double repaymentMoney;

    /**
     * Stored to the day, so any time of day set on the Date is dropped in the column.
     */
    @DatabaseField(columnName = C_APPLY_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonProperty(C_APPLY_DATE)
    private Date applyDate;

    /**
     * The month of the bill repaid.
     */
    @DatabaseField(columnName = C_REPAYMENT_MONTH, dataType = DataType.DATE_STRING, format = "yyyy-MM")
    @JsonProperty(C_REPAYMENT_MONTH)
    private Date repaymentMonth;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operatorType;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date writeDate;

    /**
     * No-argument constructor for ORMLite and jsoniter.
     */
    public CreditRepayment() {
    }

    /**
     * Writes the card as its id.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(C_CARD_ID);
        // A repayment with no card writes a JSON null id.
        stream.writeVal(creditExtra == null ? null : creditExtra.getCreditId());
    }

    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_CARD_ID) String cardId) {
        // Uses CreditExtra's id-only constructor, so every other card field stays at its Java
        // default.
        creditExtra = cardId == null ? null : new CreditExtra(cardId);
    }

    public String getRepaymentId() {
        return repaymentId;
    }

    public void setRepaymentId(String repaymentId) {
        this.repaymentId = repaymentId;
    }

    public CreditExtra getCreditExtra() {
        return creditExtra;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getInstalmentCount() {
        return instalmentCount;
    }

    public double getRepaymentMoney() {
        return repaymentMoney;
    }

    public void setRepaymentMoney(double repaymentMoney) {
        this.repaymentMoney = repaymentMoney;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public Date getRepaymentMonth() {
        return repaymentMonth;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }
}
