/*
 * Maps one image row to bk_user_images through ORMLite, to JSON through jsoniter and to a Parcel.
 * An image belongs to the record whose id is in pid, and imageType tells which kind of record that
 * is. The pid index lets callers fetch all images of one record. The Parcel constructor and
 * writeToParcel use one field order and send a null write date as -1.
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
 * 附加图片: an image attached to an expense claim (image type 1) or a loan (image type 2), whose
 * id is its pid.
 */
@DatabaseTable(tableName = "bk_user_images")
public class UserImages implements Parcelable {

    public static final String C_IMAGE_ID = "imageid";

    public static final String C_USER_ID = "cuserid";

    /**
     * Holds the id of the owning record; which kind of record that is follows from the image type.
     */
    public static final String C_PID = "pid";

    public static final String C_IMAGE_TYPE = "imgtype";

    public static final String C_IMAGE_URL = "imgurl";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Primary key supplied by the caller, for example through the two-argument constructor.
     */
    @DatabaseField(columnName = C_IMAGE_ID, id = true)
    @JsonProperty(C_IMAGE_ID)
    private String imageId;

    @DatabaseField(columnName = C_USER_ID)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_PID, index = true)
    @JsonProperty(C_PID)
    private String pid;

    @DatabaseField(columnName = C_IMAGE_TYPE)
    @JsonProperty(C_IMAGE_TYPE)
    private int imageType;

    @DatabaseField(columnName = C_IMAGE_URL)
    @JsonProperty(C_IMAGE_URL)
    private String imageUrl;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    /**
     * The field name is spelled as it stands; it maps to the shared operatortype column and JSON
     * key.
     */
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int opetatorType;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date writeDate;

    public UserImages() {
    }

    /**
     * Leaves pid and URL null and the image type at 0.
     */
    public UserImages(String imageId, String userId) {
        this.imageId = imageId;
        this.userId = userId;
    }

    /**
     * Reads in the order writeToParcel writes. A field added to one must be added at the same
     * place in the other.
     */
    protected UserImages(Parcel in) {
        imageId = in.readString();
        userId = in.readString();
        pid = in.readString();
        imageType = in.readInt();
        imageUrl = in.readString();
        version = in.readLong();
        opetatorType = in.readInt();
        long time = in.readLong();
        // -1 is writeToParcel's marker for a null write date.
        writeDate = time == -1 ? null : new Date(time);
    }

    public static final Creator<UserImages> CREATOR = new Creator<UserImages>() {
        @Override
        public UserImages createFromParcel(Parcel in) {
            return new UserImages(in);
        }

        @Override
        public UserImages[] newArray(int size) {
            return new UserImages[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageId);
        dest.writeString(userId);
        dest.writeString(pid);
        dest.writeInt(imageType);
        dest.writeString(imageUrl);
        dest.writeLong(version);
        dest.writeInt(opetatorType);
        dest.writeLong(writeDate == null ? -1 : writeDate.getTime());
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    /**
     * userId, version, operator type and write date have setters but no getters. They are read
     * back only through the field mappings and the Parcel.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setOpetatorType(int opetatorType) {
        this.opetatorType = opetatorType;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }
}
