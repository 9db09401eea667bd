/*
 * Fills in missing time fields on charges with one raw SQL update through the charge DAO and
 * returns what executeRaw returns.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;

import java.sql.SQLException;

/**
 * Charges written without their add time or their time of day take them from their write time.
 */
public class UserChargeUpgrade {

    public static int updateUserChargeDateTimeFields(Context context, long version) throws SQLException {
        // ifnull keeps values already set, and substr takes characters 12 to 16, so a write time
        // laid out as yyyy-MM-dd HH:mm:ss gives HH:mm; rows without a write time or with
        // operatortype 2 are left as they are, and each row changed gets this version.
        return DBHelper.getInstance(context).getUserChargeDao().executeRaw("update bk_user_charge set "
                + "clientadddate = ifnull(clientadddate, cwritedate), cdetaildate = ifnull(cdetaildate, substr(cwritedate, 12, 5)), "
                + "iversion = ? where (clientadddate is null or cdetaildate is null) and cwritedate is not null "
                + "and operatortype != 2", String.valueOf(version));
    }
}
