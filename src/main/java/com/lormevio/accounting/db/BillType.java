/*
 * Maps the bill type table, which keeps only an id, and carries that id through Parcels.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonProperty;

/**
 * 账单类别, which the deprecated UserBill refers to by id.
 */
@DatabaseTable(tableName = "bk_bill_type")
public class BillType implements Parcelable {

    public static final String C_ID = "id";

    /**
     * The same constant names the primary key column and the JSON key.
     */
    @DatabaseField(columnName = C_ID, id = true)
    @JsonProperty(C_ID)
    private String id;

    /**
     * No-argument constructor that ORMLite and jsoniter use to build rows.
     */
    public BillType() {
    }

    public BillType(String id) {
        this.id = id;
    }

    protected BillType(Parcel in) {
        // Reads the one string that writeToParcel writes, so both methods must change together.
        id = in.readString();
    }

    /**
     * Lets Android rebuild a BillType from a Parcel or make an array of them.
     */
    public static final Creator<BillType> CREATOR = new Creator<BillType>() {
        @Override
        public BillType createFromParcel(Parcel in) {
            return new BillType(in);
        }

        @Override
        public BillType[] newArray(int size) {
            return new BillType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    public String getId() {
        return id;
    }
}
