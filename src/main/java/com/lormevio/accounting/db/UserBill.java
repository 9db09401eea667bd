/*
 * Maps one row of bk_user_bill, which links a bill type to a books id for a user, and moves it
 * through ORMLite, jsoniter JSON and Android Parcels. The row also carries a state, order,
 * version, operation type and write time. The key is not stored on its own. ORMLite reads it
 * through getId, which joins the bill type id and the books id with a slash, and the same
 * composite drives equals and hashCode. In JSON the foreign bill type collapses to its id under
 * cbillid and is rebuilt from that id on read. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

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
import java.util.Date;

@DatabaseTable(tableName = "bk_user_bill")
@Deprecated
public class UserBill implements Parcelable {
    public static final String C_ID = "id";
    public static final String C_BILL_ID = "cbillid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_STATE = "istate";
    @Since(version = 1.3)
    public static final String C_ORDER = "iorder";
    @Since(version = 1.9)
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * useGetSet makes ORMLite go through getId and setId, so the key written to the table is the
     * composite from getId, not this field. setId only fills this field, which toString and the
     * Parcel still use.
     */
    @DatabaseField(columnName = C_ID, id = true, useGetSet = true)
    @JsonIgnore
    private String id;
    /**
     * Stored as the bill type's id, and foreignAutoRefresh loads the full BillType when a row is
     * queried. It is hidden from jsoniter because foreignToJson and foreignFromJson handle it.
     */
    @DatabaseField(columnName = C_BILL_ID, foreign = true, canBeNull = false, foreignAutoRefresh = true)
    @JsonIgnore
    private BillType billType;
    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    @JsonProperty(C_USER_ID)
    private String userId;
    @DatabaseField(columnName = C_STATE, defaultValue = "0")
    @JsonProperty(C_STATE)
    private int state;

    public static final String UB_ID_SEPARATOR = "/";

    @Keep
    public String getId() {
        // Derived on each call rather than read from the id field. A bill type id "b1" with
        // booksId "k2" gives "b1/k2", and a null booksId gives "b1/null". billType must be set
        // before this is called.
        return billType.getId() + UB_ID_SEPARATOR + booksId;
    }

    @Keep
    public void setId(String id) {
        this.id = id;
    }

    @DatabaseField(columnName = C_ORDER)
    @JsonProperty(C_ORDER)
    private int order;

    @DatabaseField(columnName = C_BOOKS_ID)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Leaves order at 0. The second constructor does the same but also sets order.
     */
    public UserBill(BillType billType, String userId, String booksId, int state, Date updateTime, long version, int operation) {
        this.billType = billType;
        this.userId = userId;
        this.booksId = booksId;
        this.state = state;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operation;
    }

    public UserBill(BillType billType, String userId, String booksId, int state, Date updateTime, long version, int operation, int order) {
        this.billType = billType;
        this.userId = userId;
        this.booksId = booksId;
        this.state = state;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operation;
        this.order = order;
    }

    /**
     * No-argument constructor so that ORMLite and jsoniter can create an instance before filling
     * its fields.
     */
    public UserBill() {
    }

    /**
     * JSON 序列化时以 cbillid 写出账单类型的 id。
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        // Writes the key cbillid and then the bill type id, or JSON null when no bill type is set.
        stream.writeObjectField(C_BILL_ID);
        stream.writeVal(billType != null ? billType.getId() : null);
    }

    /**
     * JSON 反序列化时由 cbillid 还原账单类型。
     */
    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_BILL_ID) String billTypeId) {
        // JSON only brings back the id, so the BillType here is built from that id alone. A null
        // id leaves no bill type.
        billType = billTypeId != null ? new BillType(billTypeId) : null;
    }

    public BillType getBillType() {
        return billType;
    }

    public void setBillType(BillType billType) {
        this.billType = billType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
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

    @Override
    public String toString() {
        return "UserBill{" +
                "id='" + id + '\'' +
                ", billType=" + billType.getId() +
                ", userId=" + userId +
                ", state=" + state +
                ", booksId=" + booksId +
                ", updateTime=" + updateTime +
                ", version=" + version +
                ", operationType=" + operationType +
                ", order=" + order +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format. The Parcel constructor reads the same sequence,
        // so adding a field means changing both in step.
        dest.writeString(id);
        dest.writeParcelable(billType, flags);
        dest.writeString(userId);
        dest.writeInt(state);
        dest.writeInt(order);
        dest.writeString(booksId);
        dest.writeLong(version);
        dest.writeInt(operationType);
        // A null time is written as 0, so it comes back from the Parcel as a Date at epoch
        // millisecond 0, not as null.
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
    }

    protected UserBill(Parcel in) {
        id = in.readString();
        billType = in.readParcelable(BillType.class.getClassLoader());
        userId = in.readString();
        state = in.readInt();
        order = in.readInt();
        booksId = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        updateTime = new Date(in.readLong());
    }

    public static final Creator<UserBill> CREATOR = new Creator<UserBill>() {
        @Override
        public UserBill createFromParcel(Parcel in) {
            return new UserBill(in);
        }

        @Override
        public UserBill[] newArray(int size) {
            return new UserBill[size];
        }
    };

    @Override
    public int hashCode() {
        // Hash and equality both use the composite from getId, so this stays consistent with
        // equals. Two rows with the same bill type and books id are equal even if user, state or
        // order differ.
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserBill && ((UserBill) o).getId().equals(getId());
    }
}
