/*
 * Maps one row of bk_member_charge for ORMLite and moves it through JSON with jsoniter and between
 * Android components as a Parcelable. The charge and the member are foreign fields. ORMLite stores
 * them as ids in ichargeid and cmemberid, and JSON carries only those ids through foreignToJson
 * and foreignFromJson. The parcel carries the charge id and the whole member. The amount sits
 * beside the shared columns iversion, operatortype and cwritedate. The order of writes in
 * writeToParcel must match the order of reads in the Parcel constructor, field for field.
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
 * 成员流水: one member's share of a charge. The rows of a charge are replaced as a whole, so the
 * table has no key of its own.
 */
@DatabaseTable(tableName = "bk_member_charge")
public class MemberCharge implements Parcelable {

    public static final String C_CHARGE_ID = "ichargeid";

    public static final String C_MEMBER_ID = "cmemberid";

    public static final String C_MONEY = "imoney";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Holds only the charge id when loaded.
     */
    @DatabaseField(columnName = C_CHARGE_ID, foreign = true, index = true)
    @JsonIgnore
    private UserCharge userCharge;

    /**
     * foreignAutoRefresh makes ORMLite load the whole Member row whenever this row is read, unlike
     * userCharge.
     */
    @DatabaseField(columnName = C_MEMBER_ID, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private Member member;

    /**
     * A row stored without an amount gets 0.
     */
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @JsonProperty(C_MONEY)
    private double money;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Stored as fixed-width text down to the millisecond, so comparing two stored strings gives
     * the same order as comparing their times.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public MemberCharge() {
    }

    /**
     * Leaves version, operation type and update time at 0, 0 and null for the caller to set.
     */
    public MemberCharge(UserCharge userCharge, Member member, double money) {
        this.userCharge = userCharge;
        this.member = member;
        this.money = money;
    }

    public MemberCharge(UserCharge userCharge, Member member, double money, Date updateTime, long version,
                        int operationType) {
        // Chains to the three-argument constructor so the foreign fields and money are set in one
        // place.
        this(userCharge, member, money);
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }

    /**
     * Only the charge id travels, since the charge parcels its member charges in turn.
     */
    protected MemberCharge(Parcel in) {
        String chargeId = in.readString();
        // A null id comes back as a null charge, matching writeToParcel, which writes null when
        // there is no charge.
        userCharge = chargeId == null ? null : new UserCharge(chargeId);
        member = in.readParcelable(Member.class.getClassLoader());
        money = in.readDouble();
        version = in.readLong();
        operationType = in.readInt();
        long time = in.readLong();
        // -1 is the marker that writeToParcel uses for a missing date.
        updateTime = time == -1 ? null : new Date(time);
    }

    /**
     * Android rebuilds instances through this field, which must be public static and named
     * CREATOR.
     */
    public static final Creator<MemberCharge> CREATOR = new Creator<MemberCharge>() {
        @Override
        public MemberCharge createFromParcel(Parcel in) {
            return new MemberCharge(in);
        }

        @Override
        public MemberCharge[] newArray(int size) {
            return new MemberCharge[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor: charge id, member, money, version,
        // operation type, time.
        dest.writeString(userCharge == null ? null : userCharge.getChargeId());
        dest.writeParcelable(member, flags);
        dest.writeDouble(money);
        dest.writeLong(version);
        dest.writeInt(operationType);
        // A null update time goes out as -1; any other time goes out as epoch milliseconds.
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    /**
     * Writes the charge and member as their ids.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        // jsoniter calls this while writing the object. A missing charge or member writes a JSON
        // null under its key instead of leaving the key out.
        stream.writeObjectField(C_CHARGE_ID);
        stream.writeVal(userCharge == null ? null : userCharge.getChargeId());
        // Writes the separator between the two fields.
        stream.writeMore();
        stream.writeObjectField(C_MEMBER_ID);
        stream.writeVal(member == null ? null : member.getMemberId());
    }

    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_CHARGE_ID) String chargeId,
                                @JsonProperty(C_MEMBER_ID) String memberId) {
        // Builds bare UserCharge and Member holders that carry only the ids, which is what ORMLite
        // needs to store the foreign columns; their other fields stay unset.
        userCharge = chargeId == null ? null : new UserCharge(chargeId);
        member = memberId == null ? null : new Member(memberId);
    }

    public UserCharge getUserCharge() {
        return userCharge;
    }

    public void setUserCharge(UserCharge userCharge) {
        this.userCharge = userCharge;
    }

    public Member getMember() {
        return member;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setVersion(long version) {
        this.version = version;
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
