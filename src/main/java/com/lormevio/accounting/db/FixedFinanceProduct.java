/*
 * Maps one fixed-income product row of bk_fixed_finance_product for ORMLite, jsoniter and Android
 * Parcels. The amount, start date and rate are plain columns. The holding account, two further
 * fund accounts and a remind are references to other rows. ORMLite loads these in full on read,
 * JSON carries only their ids through foreignToJson and foreignFromJson, and a Parcel nests them
 * whole. The Parcel constructor and writeToParcel must keep the same field order.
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
 * 固定收益理财: a product held in a fund account of its own. The charges booked for it carry charge
 * type 7 and a cid that starts with the product id.
 */
@DatabaseTable(tableName = "bk_fixed_finance_product")
public class FixedFinanceProduct implements Parcelable {

    /**
     * Column names double as JSON keys, so a rename changes the schema and the JSON at once.
     */
    public static final String C_PRODUCT_ID = "cproductid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_NAME = "cproductname";

    public static final String C_MONEY = "imoney";

    public static final String C_START_DATE = "cstartdate";

    public static final String C_RATE = "irate";

    public static final String C_RATE_TYPE = "iratetype";

    public static final String C_THIS_FUND_ID = "cthisfundid";

    public static final String C_TARGET_FUND_ID = "ctargetfundid";

    public static final String C_E_TARGET_FUND_ID = "cetargetfundid";

    public static final String C_REMIND_ID = "cremindid";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Primary key; it is not generated, so the caller sets it.
     */
    @DatabaseField(columnName = C_PRODUCT_ID, id = true)
    @JsonProperty(C_PRODUCT_ID)
    private String productId;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_NAME)
    @JsonProperty(C_NAME)
    private String name;

    /**
     * The column defaults to 0 when an insert leaves it out.
     */
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @JsonProperty(C_MONEY)
    private double money;

    /**
     * Day-only text "yyyy-MM-dd": a start time of 09:15 is stored as just the day and reads back
     * as midnight.
     */
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonProperty(C_START_DATE)
    private Date startDate;

    /**
     * rate and rateType are stored and copied as given; nothing in this class computes with them.
     */
    @DatabaseField(columnName = C_RATE)
    @JsonProperty(C_RATE)
    private double rate;

    @DatabaseField(columnName = C_RATE_TYPE)
    @JsonProperty(C_RATE_TYPE)
    private int rateType;

    /**
     * The account that holds the product.
     */
    @DatabaseField(columnName = C_THIS_FUND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount thisFund;

    /**
     * targetFund, eTargetFund and remind behave like thisFund: they are loaded in full on read and
     * written to JSON as ids only.
     */
    @DatabaseField(columnName = C_TARGET_FUND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount targetFund;

    @DatabaseField(columnName = C_E_TARGET_FUND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount eTargetFund;

    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private Remind remind;

    /**
     * version and operatorType pass through the database, JSON and Parcel unchanged.
     */
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operatorType;

    /**
     * The text form keeps milliseconds, so this time survives a database round trip exactly.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    /**
     * ORMLite needs this no-argument constructor to build objects on read.
     */
    public FixedFinanceProduct() {
    }

    /**
     * Must read in the exact order writeToParcel writes. After startDate come rate and rateType,
     * then the four nested references, so moving one read shifts every later value.
     */
    protected FixedFinanceProduct(Parcel in) {
        productId = in.readString();
        userId = in.readString();
        name = in.readString();
        money = in.readDouble();
        // -1 stands for a null date, both here and for updateTime.
        long time = in.readLong();
        startDate = time == -1 ? null : new Date(time);
        rate = in.readDouble();
        rateType = in.readInt();
        // Each nested account comes back whole, or null if null was written.
        thisFund = in.readParcelable(FundAccount.class.getClassLoader());
        targetFund = in.readParcelable(FundAccount.class.getClassLoader());
        eTargetFund = in.readParcelable(FundAccount.class.getClassLoader());
        remind = in.readParcelable(Remind.class.getClassLoader());
        version = in.readLong();
        operatorType = in.readInt();
        time = in.readLong();
        updateTime = time == -1 ? null : new Date(time);
    }

    /**
     * Android looks this field up by the name CREATOR, so it must stay public static.
     */
    public static final Creator<FixedFinanceProduct> CREATOR = new Creator<FixedFinanceProduct>() {
        @Override
        public FixedFinanceProduct createFromParcel(Parcel in) {
            return new FixedFinanceProduct(in);
        }

        @Override
        public FixedFinanceProduct[] newArray(int size) {
            return new FixedFinanceProduct[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeDouble(money);
        dest.writeLong(startDate == null ? -1 : startDate.getTime());
        dest.writeDouble(rate);
        dest.writeInt(rateType);
        // The three accounts are written in full with their nested parents, so the Parcel grows
        // with each account's parent chain.
        dest.writeParcelable(thisFund, flags);
        dest.writeParcelable(targetFund, flags);
        dest.writeParcelable(eTargetFund, flags);
        dest.writeParcelable(remind, flags);
        dest.writeLong(version);
        dest.writeInt(operatorType);
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    /**
     * Writes the three fund accounts and the remind as their ids.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        // Writes four keys holding ids or JSON null. writeMore goes only between pairs, so nothing
        // follows the remind id.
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

    /**
     * jsoniter calls this with the ids under the four keys. Each non-null id becomes a key-only
     * FundAccount or Remind, so fields such as the account name stay empty until those rows are
     * loaded.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_THIS_FUND_ID) String thisFundId,
                                @JsonProperty(C_TARGET_FUND_ID) String targetFundId,
                                @JsonProperty(C_E_TARGET_FUND_ID) String eTargetFundId,
                                @JsonProperty(C_REMIND_ID) String remindId) {
        thisFund = thisFundId == null ? null : new FundAccount(thisFundId);
        targetFund = targetFundId == null ? null : new FundAccount(targetFundId);
        eTargetFund = eTargetFundId == null ? null : new FundAccount(eTargetFundId);
        remind = remindId == null ? null : new Remind(remindId);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public int getRateType() {
        return rateType;
    }

    /**
     * Returns the reference as it was set; after JSON decoding it holds only the fund id.
     */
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

    public FundAccount getETargetFund() {
        return eTargetFund;
    }

    public void setETargetFund(FundAccount eTargetFund) {
        this.eTargetFund = eTargetFund;
    }

    public Remind getRemind() {
        return remind;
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

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
