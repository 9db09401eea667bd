/*
 * Describes one periodic bookkeeping rule, stored as a row of bk_charge_period_config through
 * ORMLite, turned to and from JSON by jsoniter, and passed between components as a Parcelable. A
 * rule is built from a UserCharge template via setUserCharge, and updateUserCharge later copies
 * the template back onto a charge. The fund account and the two dates bypass the field-level JSON
 * mapping. foreignToJson and foreignFromJson write and read them as an id string and formatted
 * date strings. The Parcel constructor and writeToParcel must list fields in the same order.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.util.CameraUtils;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.annotation.JsonUnwrapper;
import com.jsoniter.annotation.JsonWrapper;
import com.jsoniter.output.JsonStream;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.UUID;

/**
 * 周期记账配置表
 */
@DatabaseTable(tableName = "bk_charge_period_config")
@Since(version = 1.1)
public class AutoConfig implements Parcelable {

    /**
     * Column names; the annotations below reuse most of them as JSON property names too.
     */
    public static final String C_CONFIG_ID = "iconfigid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_BILL_ID = "ibillid";

    public static final String C_FUNS_ID = "ifunsid";

    @Since(version = 1.4)
    public static final String C_BOOKS_ID = "cbooksid";

    public static final String C_MONEY = "imoney";

    public static final String C_BILL_DATE = "cbilldate";

    public static final String C_CYCLE = "itype";

    public static final String C_STATE = "istate";

    public static final String C_MEMO = "cmemo";

    public static final String C_IMG_URL = "cimgurl";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    @Since(version = 1.6)
    public static final String C_MEMBER_IDS = "cmemberids";

    @Since(version = 1.9)
    public static final String C_BILL_DATE_END = "cbilldateend";

    /**
     * 自动记账配置生效状态
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface STATE {
    }

    /**
     * 未生效
     */
    public static final int STATE_CLOSE = 0;

    /**
     * 已生效
     */
    public static final int STATE_OPEN = 1;

    /**
     * 自动记账周期
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CYCLE {
    }

    /**
     * 每天
     */
    public static final int EVERY_DAY = 0;

    /**
     * 每天 排除周末
     */
    public static final int EVERY_WORK_DAY = 1;

    /**
     * 每天 只周末
     */
    public static final int EVERY_WEEKEND = 2;

    /**
     * 每周
     */
    public static final int EVERY_WEEK = 3;

    /**
     * 每月
     */
    public static final int EVERY_MONTH = 4;

    /**
     * 每月底 指的是逢大月份31 逢小月份30 逢二月冲闰年29 平年28
     */
    public static final int EVERY_MONTH_LAST_DAY = 5;

    /**
     * 每年
     */
    public static final int EVERY_YEAR = 6;

    /**
     * 一次
     */
    public static final int ONLY_ONE = 7;

    /**
     * 资金帐户ID
     */
    @JsonProperty(C_FUNS_ID)
    private String fundId;

    /**
     * 配置ID 主键
     */
    @DatabaseField(columnName = C_CONFIG_ID, id = true)
    @JsonProperty(C_CONFIG_ID)
    private String configId;

    /**
     * 关联到用户表 主键
     */
    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    @JsonProperty(C_USER_ID)
    private String userId;

    /**
     * 关联到账单类别表 主键
     */
    @DatabaseField(columnName = C_BILL_ID, canBeNull = false, index = true)
    @JsonProperty(C_BILL_ID)
    private String billId;

    /**
     * 关联到资金帐户表 主键
     */
    @DatabaseField(columnName = C_FUNS_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true, index = true)
    @JsonIgnore
    private FundAccount fundAccount;

    /***
     * 关联到账本
     */
    @DatabaseField(columnName = C_BOOKS_ID, canBeNull = true, index = true)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    /**
     * 金额
     */
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @JsonProperty(C_MONEY)
    private double money;

    /**
     * 账期日期 开始时间
     */
    @DatabaseField(columnName = C_BILL_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd", index = true)
    @JsonIgnore
    private Date date;

    /**
     * 周期自动记账结束时间
     */
    @DatabaseField(columnName = C_BILL_DATE_END, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonIgnore
    private Date endDate;

    /**
     * 周期
     *
     * @see CYCLE
     */
    @DatabaseField(columnName = C_CYCLE, defaultValue = "0")
    @JsonProperty(C_CYCLE)
    private int cycle = 0;

    /**
     * 生效状态 1生效 0禁止
     *
     * @see STATE
     */
    @DatabaseField(columnName = C_STATE)
    @JsonProperty(C_STATE)
    public int state;

    /**
     * 备注；
     */
    @DatabaseField(columnName = C_MEMO)
    @JsonProperty(C_MEMO)
    public String memo;

    /**
     * 图片地址
     */
    @DatabaseField(columnName = C_IMG_URL)
    @JsonProperty(C_IMG_URL)
    public String imageUrl;

    /**
     * 版本号
     */
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    /**
     * 操作标识
     */
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * 写入/更新数据库时间
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    /**
     * Optional string column with no parsing in this class; it is passed through unchanged to the
     * database, JSON and the Parcel.
     */
    @DatabaseField(columnName = C_MEMBER_IDS, canBeNull = true)
    @JsonProperty(C_MEMBER_IDS)
    private String memberIds;

    /**
     * Neither a database column nor a JSON property; it lives only in memory and in the Parcel,
     * and setUserBillType keeps billId in step with it.
     */
    @JsonIgnore
    private com.lormevio.accounting.db.UserBillType userBillType;

    /**
     * ORMLite needs a no-argument constructor to create objects for the rows it reads.
     */
    public AutoConfig() {

    }

    /**
     * 按照主键 配置ID
     *
     * @param configId 配置ID
     */
    public AutoConfig(String configId) {
        // Leaves every other field at its default, so state is STATE_CLOSE and cycle is EVERY_DAY.
        this.configId = configId;
    }

    /**
     * Gives the rule a new random UUID as its key, copies the charge's fields, then sets the
     * cycle. state stays 0, that is STATE_CLOSE, and endDate stays null.
     */
    public AutoConfig(UserCharge userCharge, int cycle) {
        this.configId = UUID.randomUUID().toString();
        setUserCharge(userCharge);
        this.cycle = cycle;
    }

    /**
     * Copies user, bill type, fund account, amount, date, image URL, memo and book from the
     * charge. It leaves cycle, state, endDate, version and configId untouched.
     */
    public void setUserCharge(UserCharge userCharge) {
        userId = userCharge.getUserId();
        billId = userCharge.getBillId();
        fundAccount = userCharge.getFundAccount();
        money = userCharge.getMoney();
        date = userCharge.getDate();
        imageUrl = userCharge.getImgUrl();
        memo = userCharge.getMemo();
        booksId = userCharge.getBooksId();
    }

    /**
     * Reverses setUserCharge for the same eight fields, and also sets the charge's thumbnail URL.
     */
    public void updateUserCharge(UserCharge userCharge) {
        userCharge.setUserId(userId);
        userCharge.setBillId(billId);
        userCharge.setFundAccount(fundAccount);
        userCharge.setMoney(money);
        userCharge.setDate(date);
        userCharge.setImgUrl(imageUrl);
        // The thumbnail URL is derived from imageUrl on every call, so a changed image also
        // changes the thumbnail.
        userCharge.setImgThumbUrl(CameraUtils.getThumbImageUrl(imageUrl));
        userCharge.setMemo(memo);
        userCharge.setBooksId(booksId);
    }

    /**
     * Reads fields in the order writeToParcel writes them; a mismatch would shift every later
     * value.
     */
    protected AutoConfig(Parcel in) {
        configId = in.readString();
        userId = in.readString();
        billId = in.readString();
        fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        booksId = in.readString();
        money = in.readDouble();
        // A date that was null when written comes back as the time of writing, because
        // writeToParcel substitutes System.currentTimeMillis().
        date = new Date(in.readLong());
        // -1 stands for a missing end date, in which case endDate stays null.
        long endDate = in.readLong();
        if (endDate != -1)
            this.endDate = new Date(endDate);
        cycle = in.readInt();
        state = in.readInt();
        memo = in.readString();
        imageUrl = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        // Like date, a null updateTime returns as the time it was written.
        updateTime = new Date(in.readLong());
        memberIds = in.readString();
        userBillType = in.readParcelable(UserBillType.class.getClassLoader());
    }

    /**
     * Android rebuilds instances through this CREATOR, which calls the Parcel constructor.
     */
    public static final Creator<AutoConfig> CREATOR = new Creator<AutoConfig>() {
        @Override
        public AutoConfig createFromParcel(Parcel in) {
            return new AutoConfig(in);
        }

        @Override
        public AutoConfig[] newArray(int size) {
            return new AutoConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("all")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(configId);
        dest.writeString(userId);
        dest.writeString(billId);
        dest.writeParcelable(fundAccount, flags);
        dest.writeString(booksId);
        dest.writeDouble(money);
        dest.writeLong(date == null ? System.currentTimeMillis() : date.getTime());
        // Writes -1 for a null end date so the Parcel constructor can tell it apart.
        dest.writeLong(endDate == null ? -1 : endDate.getTime());
        dest.writeInt(cycle);
        dest.writeInt(state);
        dest.writeString(memo);
        dest.writeString(imageUrl);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(updateTime == null ? System.currentTimeMillis() : updateTime.getTime());
        dest.writeString(memberIds);
        dest.writeParcelable(userBillType, flags);
    }

    /**
     * Appends three fields to the JSON jsoniter writes: the fund account's id under C_FUNS_ID, and
     * the start and end dates formatted by DateUtil.getDateFormat(). A null account or date is
     * written as JSON null. Each writeMore puts the separator between two fields.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        stream.writeObjectField(AutoConfig.C_FUNS_ID);
        // Only the account's id is written, since the fundAccount field itself is JsonIgnore.
        stream.writeVal(fundAccount == null ? null : fundAccount.getFundId());
        stream.writeMore();
        stream.writeObjectField(AutoConfig.C_BILL_DATE);
        stream.writeVal(date == null ? null : DateUtil.getDateFormat().format(date.getTime()));
        stream.writeMore();
        stream.writeObjectField(AutoConfig.C_BILL_DATE_END);
        stream.writeVal(endDate != null ? DateUtil.getDateFormat().format(endDate.getTime()) : null);
    }

    /**
     * jsoniter hands the three raw JSON values to this method. A null fund id or date string gives
     * a null field, and a non-null fund id becomes a new FundAccount built from that id.
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(AutoConfig.C_FUNS_ID) String fundId,
                                @JsonProperty(AutoConfig.C_BILL_DATE) String date,
                                @JsonProperty(AutoConfig.C_BILL_DATE_END) String endDate) {
        fundAccount = fundId == null ? null : new FundAccount(fundId);
        // A date that fails to parse is ignored, which leaves this.date as it was before the call.
        try {
            this.date = date == null ? null : DateUtil.getDateFormat().parse(date);
        } catch (Exception ignored) {
        }
        // The end date follows the same rule: a parse error keeps the previous endDate.
        try {
            this.endDate = endDate != null ? DateUtil.getDateFormat().parse(endDate) : null;
        } catch (Exception ignored) {
        }
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns a boxed Double; setMoney unboxes its argument, so passing null throws
     * NullPointerException.
     */
    public Double getMoney() {
        return money;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public String getbillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public String getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(String memberIds) {
        this.memberIds = memberIds;
    }

    public UserBillType getUserBillType() {
        return userBillType;
    }

    public void setUserBillType(UserBillType userBillType) {
        this.userBillType = userBillType;
        // A null type also clears billId, so after this call billId matches the type just set;
        // setBillId can still change it on its own later.
        this.billId = userBillType != null ? userBillType.getBillId() : null;
    }
}
