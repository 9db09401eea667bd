/*
 * Maps one bk_user_remind row, keyed by cremindid, for ORMLite and jsoniter, and carries it across
 * Android components as a Parcelable. Every field is a plain column. The three dates go into the
 * parcel as epoch milliseconds, with -1 for null, and are read back in the same order they are
 * written. The start and last-remind dates are stored as text to the second, and the write time to
 * the millisecond.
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
 * 提醒: the reminder that a loan, a credit card, a finance product or an expense claim points at
 * through its cremindid.
 */
@DatabaseTable(tableName = "bk_user_remind")
public class Remind implements Parcelable {

    public static final String C_REMIND_ID = "cremindid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_NAME = "cremindname";

    public static final String C_TYPE = "itype";

    public static final String C_STATE = "istate";

    public static final String C_START_DATE = "cstartdate";

    public static final String C_LAST_REMIND_DATE = "clastreminddate";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * The primary key. ORMLite's create, update and queryForId go by it, and Remind(String) fills
     * only this field.
     */
    @DatabaseField(columnName = C_REMIND_ID, id = true)
    @JsonProperty(C_REMIND_ID)
    private String remindId;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_NAME)
    @JsonProperty(C_NAME)
    private String name;

    /**
     * 7 marks the remind of an expense claim.
     */
    @DatabaseField(columnName = C_TYPE)
    @JsonProperty(C_TYPE)
    private int type;

    /**
     * 1 on, 0 off.
     */
    @DatabaseField(columnName = C_STATE)
    @JsonProperty(C_STATE)
    private int state;

    /**
     * Text to the second, so any milliseconds are dropped when the row is stored.
     */
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    @JsonProperty(C_START_DATE)
    private Date startDate;

    /**
     * Same text form as the start date; null until setLastRemindDate is called.
     */
    @DatabaseField(columnName = C_LAST_REMIND_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    @JsonProperty(C_LAST_REMIND_DATE)
    private Date lastRemindDate;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    /**
     * The write time keeps milliseconds, unlike the two reminder dates.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    public Remind() {
    }

    /**
     * A holder with only the key, for use where only the reference is needed; every other field
     * stays at its default.
     */
    public Remind(String remindId) {
        this.remindId = remindId;
    }

    /**
     * Reads in the exact order writeToParcel writes: three strings, two ints, two dates, version,
     * operation type, write time.
     */
    protected Remind(Parcel in) {
        remindId = in.readString();
        userId = in.readString();
        name = in.readString();
        type = in.readInt();
        state = in.readInt();
        // One local is reused for each of the three dates, and -1 maps back to null each time.
        long time = in.readLong();
        startDate = time == -1 ? null : new Date(time);
        time = in.readLong();
        lastRemindDate = time == -1 ? null : new Date(time);
        version = in.readLong();
        operationType = in.readInt();
        time = in.readLong();
        updateTime = time == -1 ? null : new Date(time);
    }

    /**
     * Android rebuilds instances through this field, which must be public static and named
     * CREATOR.
     */
    public static final Creator<Remind> CREATOR = new Creator<Remind>() {
        @Override
        public Remind createFromParcel(Parcel in) {
            return new Remind(in);
        }

        @Override
        public Remind[] newArray(int size) {
            return new Remind[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this in step with the Parcel constructor: adding a field means adding it at the
        // same position in both.
        dest.writeString(remindId);
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(state);
        // A null date goes out as -1 here and on the next line.
        dest.writeLong(startDate == null ? -1 : startDate.getTime());
        dest.writeLong(lastRemindDate == null ? -1 : lastRemindDate.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    public String getRemindId() {
        return remindId;
    }

    public void setRemindId(String remindId) {
        this.remindId = remindId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setLastRemindDate(Date lastRemindDate) {
        this.lastRemindDate = lastRemindDate;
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

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
