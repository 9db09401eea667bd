/*
 * Repairs bill-type rows with raw SQL. duplicateChargeFix hard-deletes surplus copies across all
 * users, and losingUserBillTypeFix undeletes types that live charges still reference.
 */
package com.lormevio.accounting.db.dbDataCompat;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.util.Logger;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps each bill type of a book once, and keeps the bill types that charges use.
 */
public class UserBillTypeFixer {

    private static final Logger logger = new Logger("UserBillTypeFixer");

    /**
     * Removes the copies of a bill type that a book holds more than once, keeping the first.
     */
    public static int duplicateChargeFix(Context context) {
        try {
            // Each group of user, book and bill id keeps its lowest cid. Example: copies with cid
            // 4, 7 and 9 leave only 4. The rows are removed, not marked with operatortype 2.
            return DBHelper.getInstance(context).getUserBillTypeDao().executeRaw("delete from bk_user_bill_type where cid not in "
                    + "(select min(cid) from bk_user_bill_type group by cuserid, cbooksid, cbillid)");
        } catch (SQLException e) {
            logger.error("duplicateChargeFix failed", e);
            // A failure is logged and reported as 0, the same result as finding nothing to remove.
            return 0;
        }
    }

    /**
     * Brings back the deleted bill types of the user that charges still use.
     */
    public static int losingUserBillTypeFix(Context context, String userId, long version) throws SQLException {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Moves rows from operatortype 2 to 1 when a charge of the same user, book and bill id is
        // not deleted. The stamp uses the same text pattern as the column.
        return DBHelper.getInstance(context).getUserBillTypeDao().executeRaw("update bk_user_bill_type set operatortype = 1, "
                        + "iversion = ?, cwritedate = ? where cuserid = ? and operatortype = 2 and exists (select 1 from "
                        + "bk_user_charge c where c.cuserid = bk_user_bill_type.cuserid and c.cbooksid = bk_user_bill_type.cbooksid "
                        + "and c.ibillid = bk_user_bill_type.cbillid and c.operatortype != 2)",
                String.valueOf(version), now, userId);
    }
}
