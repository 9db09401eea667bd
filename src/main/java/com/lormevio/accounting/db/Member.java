/*
 * Maps one member row of bk_member for ORMLite, for jsoniter sync JSON and for Android's Parcel.
 * There are no foreign links, so the JSON form comes from the annotated fields alone. Members are
 * equal by id, so copies loaded separately match in sets and maps. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

import java.util.Date;

/**
 * 成员: a person a user splits charges with. The user's own member has the id userId + "-0".
 */
@DatabaseTable(tableName = "bk_member")
public class Member implements Parcelable {

    /**
     * Column names double as JSON keys.
     */
    public static final String C_MEMBER_ID = "cmemberid";

    public static final String C_NAME = "cname";

    public static final String C_USER_ID = "cuserid";

    public static final String C_COLOR = "ccolor";

    /**
     * 1 while the member is in use.
     */
    public static final String C_STATE = "istate";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Primary key, and the only field that equals and hashCode use.
     */
    @DatabaseField(columnName = C_MEMBER_ID, id = true)
    @JsonProperty(C_MEMBER_ID)
    private String memberId;

    @DatabaseField(columnName = C_NAME)
    @JsonProperty(C_NAME)
    private String name;

    @DatabaseField(columnName = C_USER_ID, index = true)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_COLOR)
    @JsonProperty(C_COLOR)
    private String color;

    /**
     * Both the field initialiser and the column default are 1, so new objects and rows inserted
     * without the column start in use.
     */
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    @JsonProperty(C_STATE)
    private int state = 1;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    /**
     * The raw updates in GenerateDefaultUserData treat 2 in this column as deleted.
     */
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public Member() {
    }

    /**
     * Only the key is set, as a reference for a MemberCharge.
     */
    public Member(String memberId) {
        this.memberId = memberId;
    }

    /**
     * state is not a parameter, so it keeps the initial value 1.
     */
    public Member(String memberId, String name, String userId, String color, Date updateTime, long version,
                  int operationType) {
        this.memberId = memberId;
        this.name = name;
        this.userId = userId;
        this.color = color;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }

    /**
     * Reads in the same order that writeToParcel writes, and -1 maps back to a null update time.
     */
    protected Member(Parcel in) {
        memberId = in.readString();
        name = in.readString();
        userId = in.readString();
        color = in.readString();
        state = in.readInt();
        version = in.readLong();
        operationType = in.readInt();
        long time = in.readLong();
        updateTime = time == -1 ? null : new Date(time);
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberId);
        dest.writeString(name);
        dest.writeString(userId);
        dest.writeString(color);
        dest.writeInt(state);
        dest.writeLong(version);
        dest.writeInt(operationType);
        // A null update time is written as -1, the marker the Parcel constructor checks for.
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getName() {
        return name;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getState() {
        return state;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Members loaded separately are the same member when their ids match, so sets of members from
     * a charge and from the member list can be compared.
     */
    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so the name, colour and state may differ. A member with a null
        // id is never equal to anything, not even to itself.
        return o instanceof Member && memberId != null && memberId.equals(((Member) o).memberId);
    }

    @Override
    public int hashCode() {
        // Keeps hashCode consistent with equals; a null id hashes to 0.
        return memberId == null ? 0 : memberId.hashCode();
    }
}
