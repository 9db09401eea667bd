/*
 * Finds live transfer halves whose partner charge is already deleted and marks them deleted too,
 * stamping them with the given version and the current time.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A transfer is two charges, "id_3" out of one account and "id_4" into the other; when one half is
 * deleted the other must go too.
 */
public class TransferChargeFixer {

    public static int fixTransferCharge(Context context, String userId, long version) throws SQLException {
        // Same pattern as the cwritedate column. Locale.US keeps the digits ASCII whatever the
        // device locale.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The partner id is the charge id minus its last character plus the other bill id: abc_3
        // becomes abc_4. Returns the number of rows updated.
        return DBHelper.getInstance(context).getUserChargeDao().executeRaw("update bk_user_charge set operatortype = 2, "
                        + "iversion = ?, cwritedate = ? where cuserid = ? and operatortype != 2 and ibillid in ('3', '4') "
                        + "and exists (select 1 from bk_user_charge p where p.operatortype = 2 and p.ichargeid = "
                        + "substr(bk_user_charge.ichargeid, 1, length(bk_user_charge.ichargeid) - 1) "
                        + "|| (case bk_user_charge.ibillid when '3' then '4' else '3' end))",
                String.valueOf(version), now, userId);
    }
}
