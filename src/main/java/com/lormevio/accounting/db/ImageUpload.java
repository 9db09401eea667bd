/*
 * ORMLite mapping of an image file and its upload progress, with no JSON or Parcel form in this
 * class. Equal files share one row, found by the indexed signature together with the type, and
 * refCount records how many records point to that row. Callers read and write the flags and the
 * count through the plain accessors; no method here changes the count on its own.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A local image waiting for (or done with) its upload. Equal files share one row, found by
 * signature and type, and the row counts the records that use it.
 */
@DatabaseTable(tableName = "bk_image_upload")
public class ImageUpload {

    public static final String C_IMAGE_ID = "imageid";

    public static final String C_SIGN = "sign";

    public static final String C_TYPE = "type";

    public static final String C_HAS_THUMB = "hasThumb";

    public static final String C_HAS_UPLOAD = "hasUpload";

    public static final String C_PATH = "path";

    public static final String C_DATE = "imagedate";

    public static final String C_REF_COUNT = "refcount";

    /**
     * Primary key; the image's path is built from this id, with imageDate in front when it is set.
     */
    @DatabaseField(columnName = C_IMAGE_ID, id = true)
    private String imageId;

    /**
     * Indexed because shared rows are looked up by signature rather than by id.
     */
    @DatabaseField(columnName = C_SIGN, index = true)
    private String imageSign;

    @DatabaseField(columnName = C_TYPE)
    private int imageType;

    /**
     * Set once a thumbnail has been made for the file.
     */
    @DatabaseField(columnName = C_HAS_THUMB)
    private boolean hasThumb;

    /**
     * Set once the file has been uploaded.
     */
    @DatabaseField(columnName = C_HAS_UPLOAD)
    private boolean hasUpload;

    @DatabaseField(columnName = C_PATH)
    private String imagePath;

    /**
     * yyyy-MM-dd, put before the id in the image's path; null for an image without one.
     */
    @DatabaseField(columnName = C_DATE)
    private String imageDate;

    /**
     * A new image is used by the record it was uploaded for.
     */
    @DatabaseField(columnName = C_REF_COUNT)
    private int refCount = 1;

    public ImageUpload() {
    }

    public ImageUpload(String imageId) {
        this.imageId = imageId;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageSign(String imageSign) {
        this.imageSign = imageSign;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public boolean isHasThumb() {
        return hasThumb;
    }

    public void setHasThumb(boolean hasThumb) {
        this.hasThumb = hasThumb;
    }

    public void setHasUpload(boolean hasUpload) {
        this.hasUpload = hasUpload;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageDate() {
        return imageDate;
    }

    public void setImageDate(String imageDate) {
        this.imageDate = imageDate;
    }

    public int getRefCount() {
        return refCount;
    }

    public void setRefCount(int refCount) {
        this.refCount = refCount;
    }
}
