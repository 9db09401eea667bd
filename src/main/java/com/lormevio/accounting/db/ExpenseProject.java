/*
 * Maps one row of bk_expense_project, the project that claims point to through ExpenseCharge's
 * projectid column. It has no references to other rows, so jsoniter writes every field flat under
 * its column name. The Parcel constructor and writeToParcel keep one fixed field order.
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
 * 报销项目: a project that expense claims are grouped under.
 */
@DatabaseTable(tableName = "bk_expense_project")
public class ExpenseProject implements Parcelable {

    public static final String C_PID = "epid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_NAME = "projectname";

    public static final String C_DATE = "epdate";

    public static final String C_END = "iend";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Primary key, set by the caller; ExpenseCharge writes its project to JSON as this value
     * alone.
     */
    @DatabaseField(columnName = C_PID, id = true)
    @JsonProperty(C_PID)
    private String pid;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_NAME)
    @JsonProperty(C_NAME)
    private String pName;

    /**
     * 立项日期
     */
    @DatabaseField(columnName = C_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    @JsonProperty(C_DATE)
    private Date pDate;

    /**
     * 1 once every claim of the project is settled.
     */
    @DatabaseField(columnName = C_END, defaultValue = "0")
    @JsonProperty(C_END)
    private int iend;

    /**
     * version and opetatorType pass unchanged through the database, JSON and Parcel.
     */
    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int opetatorType;

    /**
     * The millisecond text format lets the write time survive a database round trip exactly. pDate
     * is day-only and comes back at midnight.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date writeDate;

    public ExpenseProject() {
    }

    /**
     * Builds a key-only object, as ExpenseCharge.foreignFromJson does from an id. The name, the
     * date and the other fields stay null or zero until the row is loaded.
     */
    public ExpenseProject(String pid) {
        this.pid = pid;
    }

    /**
     * Reads in the exact order writeToParcel writes, with dates as epoch milliseconds and -1 for
     * null.
     */
    protected ExpenseProject(Parcel in) {
        pid = in.readString();
        userId = in.readString();
        pName = in.readString();
        long time = in.readLong();
        pDate = time == -1 ? null : new Date(time);
        iend = in.readInt();
        version = in.readLong();
        opetatorType = in.readInt();
        time = in.readLong();
        writeDate = time == -1 ? null : new Date(time);
    }

    /**
     * Android looks this field up by the name CREATOR, so it must stay public static with that
     * name.
     */
    public static final Creator<ExpenseProject> CREATOR = new Creator<ExpenseProject>() {
        @Override
        public ExpenseProject createFromParcel(Parcel in) {
            return new ExpenseProject(in);
        }

        @Override
        public ExpenseProject[] newArray(int size) {
            return new ExpenseProject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the contract with the Parcel constructor; a new field must go at the
        // same position in both.
        dest.writeString(pid);
        dest.writeString(userId);
        dest.writeString(pName);
        dest.writeLong(pDate == null ? -1 : pDate.getTime());
        dest.writeInt(iend);
        dest.writeLong(version);
        dest.writeInt(opetatorType);
        dest.writeLong(writeDate == null ? -1 : writeDate.getTime());
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getpName() {
        return pName;
    }

    public Date getpDate() {
        return pDate;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public void setpDate(Date pDate) {
        this.pDate = pDate;
    }

    public int getIend() {
        return iend;
    }

    public void setIend(int iend) {
        this.iend = iend;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setOpetatorType(int opetatorType) {
        this.opetatorType = opetatorType;
    }

    public Date getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }
}
