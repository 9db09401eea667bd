/*
 * Maps one reminder row of the bk_account_remind table through ORMLite annotations and lets it
 * travel between Android components as a Parcelable. Each row holds an id, the owning user, a
 * switch value, a time string and a repeat interval in days. The Parcel constructor must read
 * fields in the exact order writeToParcel writes them.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.util.Since;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 账单提醒类
 */
@Since(version = 1.1)
@Deprecated
@DatabaseTable(tableName = "bk_account_remind")
public class AccountRemind implements Parcelable {

    public final static String C_REMIND_ID = "iremindid";

    public final static String C_USER_ID = "cuserid";

    public final static String C_SWITCH = "iswitch";

    public final static String C_TIME = "itime";

    public final static String C_DAY_CYCLE = "idaycycle";

    /**
     * Primary key; ORMLite uses it to find and update the row.
     */
    @DatabaseField(columnName = C_REMIND_ID, id = true)
    private String remindId;

    /**
     * Stored as a foreign reference in the C_USER_ID column, which may not be null.
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true, canBeNull = false)
    private User user;

    /**
     * A new reminder starts with the switch value 0.
     */
    @DatabaseField(columnName = C_SWITCH)
    private int switchStatus = 0;

    /**
     * 几点钟
     */
    @DatabaseField(columnName = C_TIME)
    private String time;

    /**
     * 每多少天提醒一次
     */
    @DatabaseField(columnName = C_DAY_CYCLE)
    private int dayCycle;

    public AccountRemind() {
    }

    /**
     * Reads remindId, user, switchStatus, time and dayCycle in that order. A new field must go
     * into both this constructor and writeToParcel at the same position, or every later value
     * shifts.
     */
    protected AccountRemind(Parcel in) {
        remindId = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        switchStatus = in.readInt();
        time = in.readString();
        dayCycle = in.readInt();
    }

    /**
     * Android rebuilds instances through this CREATOR, which calls the Parcel constructor.
     */
    public static final Creator<AccountRemind> CREATOR = new Creator<AccountRemind>() {
        @Override
        public AccountRemind createFromParcel(Parcel in) {
            return new AccountRemind(in);
        }

        @Override
        public AccountRemind[] newArray(int size) {
            return new AccountRemind[size];
        }
    };

    public String getRemindId() {
        return remindId;
    }

    public void setRemindId(String remindId) {
        this.remindId = remindId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getSwitchStatus() {
        return switchStatus;
    }

    public void setSwitchStatus(int switchStatus) {
        this.switchStatus = switchStatus;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getDayCycle() {
        return dayCycle;
    }

    public void setDayCycle(int dayCycle) {
        this.dayCycle = dayCycle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id is written as null and read back as null.
        dest.writeString(remindId == null ? null : remindId.toString());
        dest.writeParcelable(user, flags);
        dest.writeInt(switchStatus);
        dest.writeString(time);
        dest.writeInt(dayCycle);
    }
}
