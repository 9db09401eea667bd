/*
 * Groups up to three charges of one fund transfer so they can travel together in a parcel.
 * getTransferOut and getFromCharge return the same charge, as do getTransferIn and getToCharge.
 * Only the fee can be replaced after construction.
 */
package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.UserCharge;

/**
 * The charges of one fund transfer, in the order getTransferCharges gives them: the charge out of
 * the source account (bill id 4), the charge into the target account (3) and the fee (29, or null).
 */
public class FundTransferMergeData implements Parcelable {

    private UserCharge transferOut;
    private UserCharge transferIn;
    private UserCharge transferFee;

    public FundTransferMergeData(UserCharge transferOut, UserCharge transferIn, UserCharge transferFee) {
        this.transferOut = transferOut;
        this.transferIn = transferIn;
        this.transferFee = transferFee;
    }

    /**
     * Reads the three charges in the same order writeToParcel writes them; changing either order
     * would mix up the out, in and fee charges.
     */
    protected FundTransferMergeData(Parcel in) {
        transferOut = in.readParcelable(UserCharge.class.getClassLoader());
        transferIn = in.readParcelable(UserCharge.class.getClassLoader());
        // A null fee is written as a null parcelable, so it comes back as null here.
        transferFee = in.readParcelable(UserCharge.class.getClassLoader());
    }

    public UserCharge getTransferOut() {
        return transferOut;
    }

    public UserCharge getFromCharge() {
        return transferOut;
    }

    public UserCharge getTransferIn() {
        return transferIn;
    }

    public UserCharge getToCharge() {
        return transferIn;
    }

    public UserCharge getTransferFee() {
        return transferFee;
    }

    /**
     * Passing null removes the fee from the group.
     */
    public void setTransferFee(UserCharge transferFee) {
        this.transferFee = transferFee;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(transferOut, flags);
        dest.writeParcelable(transferIn, flags);
        dest.writeParcelable(transferFee, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FundTransferMergeData> CREATOR = new Creator<FundTransferMergeData>() {
        @Override
        public FundTransferMergeData createFromParcel(Parcel in) {
            return new FundTransferMergeData(in);
        }

        @Override
        public FundTransferMergeData[] newArray(int size) {
            return new FundTransferMergeData[size];
        }
    };
}
