/*
 * Syncs member-charge rows, which link a charge id to a member, between the local database and a
 * remote source. getSyncData first deletes duplicate rows for the same charge and member, then
 * returns the current user's rows changed since a given version. mergeSyncData applies incoming
 * rows in one transaction under the helper's write lock, deciding once per charge whether the
 * incoming set replaces the local one. deleteUserData removes the rows of all members belonging to
 * a user.
 */
package com.lormevio.accounting.charge;

import android.content.Context;
import android.util.Log;

import com.lormevio.accounting.dao.ChargeSync;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class MemberChargeRepository implements ChargeSync {
    Logger logger = new Logger();
    VersionProvider chargeSource;

    public MemberChargeRepository(VersionProvider chargeSource) {
        this.chargeSource = chargeSource;
    }

    @Override
    public List<MemberCharge> getSyncData(Context context, String userId, long lastVersion) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        // Keeps one row for each charge and member pair and deletes the rest by rowid.
        int delCount = helper.getMemberChargeDao().executeRaw("DELETE FROM bk_member_charge WHERE rowid NOT IN " +
                "(SELECT rowid FROM bk_member_charge GROUP BY ichargeid, cmemberid)");
        if (delCount > 0) {
            Log.e("---", "delete duplicat member charge count " + delCount);
        }
        QueryBuilder<UserCharge, String> userChargeBuilder = helper.getUserChargeDao().queryBuilder();
        QueryBuilder<MemberCharge, Long> memberChargeBuilder = helper.getMemberChargeDao().queryBuilder();
        Where<UserCharge, String> userChargeWhere = userChargeBuilder.where();
        userChargeWhere.eq("cuserid", userId);
        // The join restricts results to member charges whose charge row has the given cuserid.
        memberChargeBuilder.join(userChargeBuilder);
        Where<MemberCharge, Long> memberChargeWhere = memberChargeBuilder.where();
        memberChargeWhere.gt("iversion", lastVersion)
                .isNotNull("ichargeid").and(2);
        return memberChargeBuilder.query();
    }

    @Override
    public boolean mergeSyncData(final Context context, final Iterator<MemberCharge> memberChargesIterator,
                                      final long version, final long dbVersion) {
        Context appContext = context.getApplicationContext();
        final DBHelper helper = DBHelper.getInstance(appContext);
        // The lock is held for the whole transaction and released in finally, whether the merge
        // commits or fails.
        helper.getWriteLock().lock();
        try {
            ConnectionSource connectionSource = helper.getConnectionSource();
            return TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    //更新所有比当前版本号还大的数据
                    Dao<MemberCharge, Long> memberChargeDao = helper.getMemberChargeDao();
                    UpdateBuilder<MemberCharge, Long> updateBuilder = memberChargeDao.updateBuilder();
                    // Local rows with a version above the given one are moved to dbVersion+1
                    // before merging.
                    updateBuilder.updateColumnValue("iversion", dbVersion + 1);
                    updateBuilder.where().gt("iversion", version);
                    updateBuilder.update();

                    // Only ichargeid and cwritedate are loaded for the comparison row.
                    QueryBuilder<MemberCharge, Long> memberChargeQueryBuilder = memberChargeDao.queryBuilder()
                            .selectColumns("ichargeid").selectColumns("cwritedate");
                    DeleteBuilder<MemberCharge, Long> deleteBuilder = memberChargeDao.deleteBuilder();
                    Map<String, Boolean> chargeIdMaps = new HashMap<>();
                    while (memberChargesIterator.hasNext()) {
                        MemberCharge item = memberChargesIterator.next();

                        String chargeId = item.getUserCharge().getChargeId();
                        // The decision is cached per charge id, so every later item of the same
                        // charge follows the first item's outcome, and local rows are deleted at
                        // most once per charge.
                        Boolean needUpdate = chargeIdMaps.get(chargeId);
                        if (needUpdate == null) {
                            memberChargeQueryBuilder.where().eq("ichargeid", chargeId);
                            MemberCharge memberCharge = memberChargeQueryBuilder.queryForFirst();
                            // A charge with no local row, or whose local row has no charge link,
                            // takes the incoming rows.
                            if (memberCharge == null || memberCharge.getUserCharge() == null) {
                                needUpdate = true;
                            } else {
                                // Incoming rows win only when strictly newer; equal times keep the
                                // local rows and skip the insert.
                                if (item.getUpdateTime().getTime() > memberCharge.getUpdateTime().getTime()) {
                                    deleteBuilder.where().eq("ichargeid", chargeId);
                                    deleteBuilder.delete();
                                    needUpdate = true;
                                } else {
                                    needUpdate = false;
                                }
                            }
                            chargeIdMaps.put(chargeId, needUpdate);
                        }

                        if (needUpdate) {
                            memberChargeDao.create(item);
                        }
                    }
                    // Returning true commits; a SQLException rolls the transaction back, is logged
                    // and makes the method return false.
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeMemberCharge failed", e);
        } finally {
            helper.getWriteLock().unlock();
        }
        return false;
    }

    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        // The user id is passed as a bound parameter; the result is the row count reported by
        // executeRaw.
        return helper.getMemberChargeDao().executeRaw("delete from bk_member_charge where cmemberid in" +
                " (select cmemberid from bk_member where cuserid = ?);", userId);
    }

}
