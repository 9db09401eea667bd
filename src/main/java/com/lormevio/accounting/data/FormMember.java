/*
 * Describes a selectable member for the form filters, moved between screens as a parcel and into
 * storage by Java serialization. Equality and hashing ignore the selection, name and colour. They
 * compare only the member id with any trailing "-0" removed, so sets and lists find the same
 * member whichever id form they hold.
 */
package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A member shown in the forms. It is Serializable because UserExtra stores the chosen members as
 * a serialized list, and Parcelable for intents. id and memberId hold the same member id.
 */
public class FormMember implements Parcelable, Serializable {

    /**
     * A fixed value keeps stored lists readable after compatible changes to the class, which would
     * otherwise change the computed id.
     */
    private static final long serialVersionUID = 1L;

    public final String memberId;
    public final String id;
    public final boolean selected;
    public final String name;
    /**
     * Hex colour, as "ffffa223".
     */
    public final String color;

    public FormMember(String memberId, boolean selected, String name, String color) {
        this.memberId = memberId;
        this.id = memberId;
        this.selected = selected;
        this.name = name;
        this.color = color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields go in the order createFromParcel reads them. id is not written because the
        // constructor sets it from memberId.
        dest.writeString(memberId);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeString(name);
        dest.writeString(color);
    }

    public static final Creator<FormMember> CREATOR = new Creator<FormMember>() {
        @Override
        public FormMember createFromParcel(Parcel in) {
            return new FormMember(in.readString(), in.readByte() != 0, in.readString(), in.readString());
        }

        @Override
        public FormMember[] newArray(int size) {
            return new FormMember[size];
        }
    };

    /**
     * The user's own member is stored as userId + "-0", while FormsFragment2 names it by the user id
     * alone: both stand for the same member.
     */
    private String ownKey() {
        // For example "abc-0" gives "abc", and "abc" stays "abc".
        return memberId.endsWith("-0") ? memberId.substring(0, memberId.length() - 2) : memberId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FormMember && memberId != null && ((FormMember) o).memberId != null
                && ownKey().equals(((FormMember) o).ownKey());
    }

    @Override
    public int hashCode() {
        // Hashes the same stripped key that equals compares, so "abc-0" and "abc" give the same
        // hash, as hash-based collections require of equal objects.
        return memberId == null ? 0 : ownKey().hashCode();
    }
}
