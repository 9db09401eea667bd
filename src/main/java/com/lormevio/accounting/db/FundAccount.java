/*
 * Maps one row of bk_fund_info, which holds both the shared account kinds and each user's own
 * accounts, linked through the self-referencing parent column. ORMLite loads the parent row on
 * read. JSON writes the parent as a bare id via foreignToJson and rebuilds a key-only parent via
 * foreignFromJson, while a Parcel nests the whole parent chain. Other classes also use the
 * key-only constructor to build their fund references from ids.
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
 * 资金账户. Rows without a parent are the account kinds (cash, credit card, receivables ...),
 * shared by all users with a null cuserid. A user's accounts have one of them as parent.
 */
@DatabaseTable(tableName = "bk_fund_info")
public class FundAccount implements Parcelable {

    /**
     * Column names double as JSON keys.
     */
    public static final String C_FUND_ID = "cfundid";

    public static final String C_ACCOUNT_NAME = "cacctname";

    public static final String C_MEMO = "cmemo";

    public static final String C_ICON = "cicoin";

    public static final String C_PARENT = "cparent";

    public static final String C_USER_ID = "cuserid";

    public static final String C_COLOR = "ccolor";

    public static final String C_START_COLOR = "cstartcolor";

    public static final String C_END_COLOR = "cendcolor";

    /**
     * "0" asset, "1" liability.
     */
    public static final String C_TYPE = "itype";

    public static final String C_ORDER = "iorder";

    public static final String C_DISPLAY = "idisplay";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Primary key, set by the caller; other tables refer to accounts by this value.
     */
    @DatabaseField(columnName = C_FUND_ID, id = true)
    @JsonProperty(C_FUND_ID)
    private String fundId;

    @DatabaseField(columnName = C_ACCOUNT_NAME)
    @JsonProperty(C_ACCOUNT_NAME)
    private String accountName;

    @DatabaseField(columnName = C_MEMO)
    @JsonProperty(C_MEMO)
    private String memo;

    @DatabaseField(columnName = C_ICON)
    @JsonProperty(C_ICON)
    private String icon;

    /**
     * Self-reference to the account kind. ORMLite loads the parent row when this row is read, and
     * JSON carries only its id.
     */
    @DatabaseField(columnName = C_PARENT, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private FundAccount parent;

    /**
     * Indexed column. The shared kind rows leave it null, so a filter on a user id never matches
     * them.
     */
    @DatabaseField(columnName = C_USER_ID, index = true)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_COLOR)
    @JsonProperty(C_COLOR)
    private String color;

    /**
     * The gradient of the account's card.
     */
    @DatabaseField(columnName = C_START_COLOR)
    @JsonProperty(C_START_COLOR)
    private String startColor;

    @DatabaseField(columnName = C_END_COLOR)
    @JsonProperty(C_END_COLOR)
    private String endColor;

    @DatabaseField(columnName = C_TYPE)
    @JsonProperty(C_TYPE)
    private String type;

    /**
     * Stored as an int, though the full constructor takes it as text.
     */
    @DatabaseField(columnName = C_ORDER, defaultValue = "0")
    @JsonProperty(C_ORDER)
    private int order;

    /**
     * 1 shown, 0 hidden.
     */
    @DatabaseField(columnName = C_DISPLAY, defaultValue = "1")
    @JsonProperty(C_DISPLAY)
    private int isDisplay = 1;

    /**
     * version and operationType pass through the database, JSON and Parcel unchanged.
     */
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * The text form keeps milliseconds, so this time survives a database round trip exactly.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    /**
     * ORMLite uses this no-argument constructor on read; isDisplay still starts at 1 from its
     * initializer.
     */
    public FundAccount() {
    }

    /**
     * Only the key is set, as a reference from another row.
     */
    public FundAccount(String fundId) {
        // Every other field stays null or zero, except isDisplay, which its initializer sets to 1.
        this.fundId = fundId;
    }

    /**
     * type and order come as text, as in the default data; order must be a number.
     */
    public FundAccount(String fundId, String accountName, String memo, String icon, FundAccount parent,
                       String userId, String color, String type, String order) {
        // startColor and endColor stay null and isDisplay stays 1; only setCardColors sets the
        // gradient.
        this.fundId = fundId;
        this.accountName = accountName;
        this.memo = memo;
        this.icon = icon;
        this.parent = parent;
        this.userId = userId;
        this.color = color;
        this.type = type;
        // parseInt turns "3" into 3. A null or non-numeric value such as "3a" throws
        // NumberFormatException, and no object is created.
        this.order = Integer.parseInt(order);
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    protected FundAccount(Parcel in) {
        fundId = in.readString();
        accountName = in.readString();
        memo = in.readString();
        icon = in.readString();
        // The parent arrives whole through its own CREATOR, which repeats up the chain until it
        // reaches a kind whose parent is null.
        parent = in.readParcelable(FundAccount.class.getClassLoader());
        userId = in.readString();
        color = in.readString();
        startColor = in.readString();
        endColor = in.readString();
        type = in.readString();
        order = in.readInt();
        isDisplay = in.readInt();
        version = in.readLong();
        operationType = in.readInt();
        // -1 stands for a null update time.
        long time = in.readLong();
        updateTime = time == -1 ? null : new Date(time);
    }

    /**
     * Android looks this field up by the name CREATOR, so it must stay public static.
     */
    public static final Creator<FundAccount> CREATOR = new Creator<FundAccount>() {
        @Override
        public FundAccount createFromParcel(Parcel in) {
            return new FundAccount(in);
        }

        @Override
        public FundAccount[] newArray(int size) {
            return new FundAccount[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fundId);
        dest.writeString(accountName);
        dest.writeString(memo);
        dest.writeString(icon);
        // Nests the parent together with its own parent, so a user account carries its kind in the
        // same Parcel.
        dest.writeParcelable(parent, flags);
        dest.writeString(userId);
        dest.writeString(color);
        dest.writeString(startColor);
        dest.writeString(endColor);
        dest.writeString(type);
        dest.writeInt(order);
        dest.writeInt(isDisplay);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    /**
     * Writes the parent as its id.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        // Only the parent's id goes out, or JSON null for a kind; the parent's other fields are
        // not written.
        stream.writeObjectField(C_PARENT);
        stream.writeVal(parent == null ? null : parent.getFundId());
    }

    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_PARENT) String parentId) {
        // The rebuilt parent holds just its id. Its name, icon and type stay null until the row is
        // loaded.
        parent = parentId == null ? null : new FundAccount(parentId);
    }

    public String getFundId() {
        return fundId;
    }

    public void setFundId(String fundId) {
        this.fundId = fundId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getIcon() {
        return icon;
    }

    public FundAccount getParent() {
        return parent;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getStartColor() {
        return startColor;
    }

    public String getEndColor() {
        return endColor;
    }

    /**
     * The card's gradient, from its first colour to its second.
     */
    public void setCardColors(String startColor, String endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public String getType() {
        return type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setIsDisplay(int isDisplay) {
        this.isDisplay = isDisplay;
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
