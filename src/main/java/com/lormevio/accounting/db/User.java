/*
 * Maps one bk_user row for ORMLite and jsoniter and carries it between Android components as a
 * Parcelable. Its UserExtra is a foreign row that is loaded with the user and kept out of JSON.
 * getBooksType reaches the current account book through it. The parcel carries the plain fields
 * and then the whole UserExtra, in a fixed order that the Parcel constructor reads back.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;

/**
 * 用户. A local user is made on first start; a registered one comes from the server.
 */
@DatabaseTable(tableName = "bk_user")
public class User implements Parcelable {

    /**
     * Column names that double as JSON keys, except cuserextra, which JSON skips.
     */
    public static final String C_USER_ID = "cuserid";

    public static final String C_MOBILE_NO = "cmobileno";

    public static final String C_REAL_NAME = "crealname";

    public static final String C_ICON = "cicon";

    public static final String C_SIGNATURE = "usersignature";

    /**
     * 1 for a registered user, 0 for a local one.
     */
    public static final String C_REGISTER_STATE = "iregisterstate";

    /**
     * The key of the user's UserExtra row, which is the user id. It stays on this device.
     */
    public static final String C_USER_EXTRA = "cuserextra";

    /**
     * The primary key, which is also the key of the UserExtra row.
     */
    @DatabaseField(columnName = C_USER_ID, id = true)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_MOBILE_NO)
    @JsonProperty(C_MOBILE_NO)
    private String mobileNo;

    @DatabaseField(columnName = C_REAL_NAME)
    @JsonProperty(C_REAL_NAME)
    private String realName;

    @DatabaseField(columnName = C_ICON)
    @JsonProperty(C_ICON)
    private String icon;

    @DatabaseField(columnName = C_SIGNATURE)
    @JsonProperty(C_SIGNATURE)
    private String userSignature;

    /**
     * A row stored without this value gets 0, so a user built here counts as local.
     */
    @DatabaseField(columnName = C_REGISTER_STATE, defaultValue = "0")
    @JsonProperty(C_REGISTER_STATE)
    private int registerState;

    /**
     * Loaded with the user, together with the current book it names.
     */
    @DatabaseField(columnName = C_USER_EXTRA, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    private UserExtra userExtra;

    /**
     * For ORMLite and jsoniter. It leaves userExtra null, and getBooksType needs that field set.
     */
    public User() {
    }

    /**
     * A new local user with its UserExtra, whose current book is the one keyed by the user id.
     * Both rows still have to be saved.
     */
    public User(String userId) {
        this.userId = userId;
        // UserExtra gets the same id, which links the two rows one to one.
        this.userExtra = new UserExtra(userId);
    }

    /**
     * Reads in the order writeToParcel writes: five strings, the register state, then the
     * UserExtra.
     */
    protected User(Parcel in) {
        userId = in.readString();
        mobileNo = in.readString();
        realName = in.readString();
        icon = in.readString();
        userSignature = in.readString();
        registerState = in.readInt();
        // The class loader lets the parcel find UserExtra's CREATOR.
        userExtra = in.readParcelable(UserExtra.class.getClassLoader());
    }

    /**
     * Android rebuilds instances through this field, which must be public static and named
     * CREATOR.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(mobileNo);
        dest.writeString(realName);
        dest.writeString(icon);
        dest.writeString(userSignature);
        dest.writeInt(registerState);
        // Writes the whole UserExtra and passes the same flags down to it.
        dest.writeParcelable(userExtra, flags);
    }

    public String getUserId() {
        return userId;
    }

    public boolean isUserRegistered() {
        // Any value other than 1, including the default 0, counts as not registered.
        return registerState == 1;
    }

    public UserExtra getUserExtra() {
        return userExtra;
    }

    /**
     * The book the user works in now, a BooksType or a ShareBooks.
     */
    @JsonIgnore
    public AccountBook getBooksType() {
        // Needs userExtra to be set. After the empty constructor, or after a JSON read, which
        // skips that field, userExtra is null and this call throws NullPointerException.
        return userExtra.getAccountBook();
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUserSignature() {
        return userSignature;
    }

    public void setUserSignature(String userSignature) {
        this.userSignature = userSignature;
    }
}
