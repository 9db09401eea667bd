/*
 * Maps a row of the charge image table. The class has only getters, so its values come only from
 * rows that ORMLite loads.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An image of a charge to import into the upload table: its id ("date/id" or a bare id), the
 * file name it was saved under and its type.
 */
@DatabaseTable(tableName = "bk_charge_image")
public class ChargeImage {

    public static final String C_IMAGE_ID = "imageid";

    public static final String C_IMAGE_NAME = "imagename";

    public static final String C_IMAGE_TYPE = "imagetype";

    /**
     * The key can take either form noted above, so code that reads it cannot rely on a slash being
     * present.
     */
    @DatabaseField(columnName = C_IMAGE_ID, id = true)
    private String imageId;

    @DatabaseField(columnName = C_IMAGE_NAME)
    private String imageName;

    @DatabaseField(columnName = C_IMAGE_TYPE)
    private int imageType;

    /**
     * ORMLite needs this constructor to build rows.
     */
    public ChargeImage() {
    }

    public String getImageId() {
        return imageId;
    }

    public String getImageName() {
        return imageName;
    }

    public int getImageType() {
        return imageType;
    }
}
