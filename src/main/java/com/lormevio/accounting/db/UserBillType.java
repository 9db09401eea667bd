/*
 * Maps one category row to the ORMLite table bk_user_bill_type and, through jsoniter, to a JSON
 * object whose keys are the same C_ constants as the column names, except the local id, which
 * stays out of JSON. It also implements Parcelable, so a row can be passed between Android
 * components. The Parcel constructor and writeToParcel must list the fields in one order, and a
 * null update time travels as -1. pairBillTypePartMap lets callers find the other half of a
 * grouped special charge from its bill id.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户收支类别: a category of one user in one book. Bill ids shorter than 4 characters are the
 * app's own special categories (transfers, loans, balance changes ...), the same in every book.
 */
@DatabaseTable(tableName = "bk_user_bill_type")
public class UserBillType implements Parcelable {

    /**
     * The local numeric key. It stays on this device and is not a JSON key.
     */
    public static final String C_ID = "cid";

    /**
     * Column and JSON key of the category id. UserCharge names its own copy ibillid, and
     * UserBillTypeFixer joins the two (c.ibillid = cbillid).
     */
    public static final String C_BILL_ID = "cbillid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_BOOKS_ID = "cbooksid";

    public static final String C_NAME = "cname";

    /**
     * 0 income, 1 expense.
     */
    public static final String C_TYPE = "itype";

    public static final String C_ORDER = "iorder";

    public static final String C_COLOR = "ccolor";

    /**
     * The key is spelled as it stands. It is both the column name and the JSON key, so changing it
     * would stop existing rows and JSON from mapping.
     */
    public static final String C_ICON = "cicoin";

    public static final String C_VERSION = "iversion";

    /**
     * The fixers treat 2 as deleted and write 1 when they restore a row.
     */
    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * A new row gets the next id from SQLite unless one is set with _setId.
     */
    @DatabaseField(columnName = C_ID, generatedId = true, allowGeneratedIdInsert = true)
    @JsonIgnore
    private long id;

    /**
     * Indexed for lookups by bill id but not unique: one book can end up holding the same bill id
     * twice, which UserBillTypeFixer.duplicateChargeFix removes.
     */
    @DatabaseField(columnName = C_BILL_ID, index = true)
    @JsonProperty(C_BILL_ID)
    private String billId;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_BOOKS_ID)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    @DatabaseField(columnName = C_NAME)
    @JsonProperty(C_NAME)
    private String name;

    @DatabaseField(columnName = C_TYPE, defaultValue = "0")
    @JsonProperty(C_TYPE)
    private int type;

    @DatabaseField(columnName = C_ORDER, defaultValue = "0")
    @JsonProperty(C_ORDER)
    private int order;

    @DatabaseField(columnName = C_COLOR)
    @JsonProperty(C_COLOR)
    private String color;

    @DatabaseField(columnName = C_ICON)
    @JsonProperty(C_ICON)
    private String icon;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Stored as text with millisecond precision. The fixers format their raw-SQL timestamps with
     * the same pattern, so both paths write the same text form.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public UserBillType() {
    }

    /**
     * The special bills whose charges come in groups: their ids share one prefix and end in "_"
     * and the bill id. Each maps to the bill on the other side of the group. Transfers are 3 and
     * 4, with the fee 29 on the out side; loans 7 and 8 with the interest 5 or 6; loan amount
     * changes 9 and 10; expense claims 23 and 24.
     */
    public static Map<String, String> pairBillTypePartMap() {
        // A new map is built on each call, so a caller may change it freely. The map is not
        // symmetric: 29 points to 4, but 4 points back to 3. Example: for the charge abc_3 the map
        // gives 4, so its partner is abc_4.
        Map<String, String> map = new HashMap<>();
        map.put("3", "4");
        map.put("4", "3");
        map.put("29", "4");
        map.put("5", "6");
        map.put("6", "5");
        map.put("7", "8");
        map.put("8", "7");
        map.put("9", "10");
        map.put("10", "9");
        map.put("23", "24");
        map.put("24", "23");
        return map;
    }

    /**
     * Reads in exactly the order writeToParcel writes. A field added to one must be added at the
     * same place in the other, or every later value is read from the wrong bytes.
     */
    protected UserBillType(Parcel in) {
        id = in.readLong();
        billId = in.readString();
        userId = in.readString();
        booksId = in.readString();
        name = in.readString();
        type = in.readInt();
        order = in.readInt();
        color = in.readString();
        icon = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        long time = in.readLong();
        // -1 is the marker writeToParcel uses for a null update time.
        updateTime = time == -1 ? null : new Date(time);
    }

    public static final Creator<UserBillType> CREATOR = new Creator<UserBillType>() {
        @Override
        public UserBillType createFromParcel(Parcel in) {
            return new UserBillType(in);
        }

        @Override
        public UserBillType[] newArray(int size) {
            return new UserBillType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(billId);
        dest.writeString(userId);
        dest.writeString(booksId);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(order);
        dest.writeString(color);
        dest.writeString(icon);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    /**
     * Sets the local key.
     */
    public void _setId(long id) {
        this.id = id;
    }

    /**
     * A bill id shorter than 4 characters is one of the app's special categories.
     */
    public boolean isSpecialBill() {
        // False for a null id. Example: 3 and 29 have lengths 1 and 2, so they give true, while
        // any id of 4 or more characters gives false.
        return billId != null && billId.length() < 4;
    }

    public String getBillId() {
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

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * There is no getter for order or version; their values reach the database and JSON only
     * through the field mappings.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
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
}
