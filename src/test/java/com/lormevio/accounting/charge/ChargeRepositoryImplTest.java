/*
 * Exercises the charge repository and the report queries through the members it inherits from
 * ChargeTestCase: daos, db(), userId, cash, charge and balance. Every Rx result is taken with
 * blockingGet, so each step has finished before the next assertion. The later tests read the
 * version and operation columns to follow what sync sends and how a merge settles conflicts.
 */
package com.lormevio.accounting.charge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.dao.ChargeRepository;
import com.lormevio.accounting.dao.ConfigStore;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.DayTotal;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ChargeRepositoryImplTest extends ChargeTestCase {

    @Test
    public void recordsAreAddedReadByDayAndMonthEditedAndDeleted() throws Exception {
        ChargeRepository records = daos.getDataSync();
        ConfigStore reports = daos.getConfigStore();
        UserCharge meal = charge("1001", 30, "2026-05-10", cash);
        UserCharge salary = charge("2001", 100, "2026-05-10", cash);
        UserCharge taxi = charge("1002", 12, "2026-05-11", cash);
        for (UserCharge charge : Arrays.asList(meal, salary, taxi)) {
            // the charge and its one member row
            assertEquals(2, (int) records.saveCharge(context(), charge, false).blockingGet());
        }
        Date may = DateUtil.parseDate("2026-05-01");
        // The pair reads 100 for the salary alone and 42 for meal plus taxi, 30 + 12, since all
        // three are dated in May.
        assertArrayEquals(new double[]{100, 42}, reports.getMonthTotals(context(), userId, userId, may).blockingGet(), 0.001);
        List<DayTotal> days = reports.getDayTotals(context(), new FundAccount(cash), "2026-05", userId).blockingGet();
        assertEquals(2, days.size());
        // Days come newest first, and each holds the day's net: 11 May is -12, and 10 May is 100 -
        // 30 = 70.
        assertEquals("2026-05-11", days.get(0).getDay());
        assertEquals(-12, days.get(0).getMoney(), 0.001);
        assertEquals("2026-05-10", days.get(1).getDay());
        assertEquals(70, days.get(1).getMoney(), 0.001);
        List<ChargeItemData> items = reports.getChargeItems(context(), userId, null, 7, userId).blockingGet();
        assertEquals(3, items.size());
        // Items also come newest first, so taxi, the only charge on 11 May, leads.
        assertEquals(taxi.getChargeId(), items.get(0).getChargeId());
        assertEquals("交通", items.get(0).getTypeName());

        UserCharge stored = records.getChargeById(context(), meal.getChargeId()).blockingGet().get();
        assertEquals("餐饮", stored.getUserBillType().getName());
        assertEquals(1, stored.getMemberCharges().size());
        // Saving the stored copy again updates the row instead of adding one: spending moves from
        // 42 to 52, which is 40 + 12.
        stored.setMoney(40);
        records.saveCharge(context(), stored, false).blockingGet();
        assertArrayEquals(new double[]{100, 52}, reports.getMonthTotals(context(), userId, userId, may).blockingGet(), 0.001);

        records.deleteCharge(context(), records.getChargeById(context(), taxi.getChargeId()).blockingGet().get()).blockingGet();
        // Deleting taxi takes 12 off spending. Its day drops out of the day totals and its item
        // out of the list.
        assertArrayEquals(new double[]{100, 40}, reports.getMonthTotals(context(), userId, userId, may).blockingGet(), 0.001);
        assertEquals(1, reports.getDayTotals(context(), new FundAccount(cash), "2026-05", userId).blockingGet().size());
        assertEquals(2, reports.getChargeItems(context(), userId, null, 7, userId).blockingGet().size());
        // 60 is the 100 of income less the 40 the edited meal now spends.
        assertEquals(60, balance(cash), 0.001);
    }

    @Test
    public void aChargeIdThatDoesNotExistFindsNothingAndDeletesNothing() {
        // An unknown id gives an empty Result, not an error, and deleting it reports 0 rows.
        assertFalse(daos.getDataSync().getChargeById(context(), "no-such-charge").blockingGet().isPresent());
        assertEquals(0, (int) daos.getDataSync().deleteChargeRecordById(context(), "no-such-charge").blockingGet());
    }

    /**
     * Add, edit and delete each stamp the charge and its member rows with the next version and
     * their operation (0, 1, 2); a deleted charge stays as a row that the sync still sends.
     */
    @Test
    public void writesStampTheNextVersionAndTheirOperationAndSyncSendsWhatChangedSince() throws Exception {
        ChargeRepository records = daos.getDataSync();
        Dao<UserCharge, String> charges = db().getUserChargeDao();
        Dao<MemberCharge, Long> members = db().getMemberChargeDao();
        // Versions are counted from the current maximum, so the test does not depend on how many
        // rows setup wrote.
        long start = daos.getDatabase().getMaxVersion(context(), userId).blockingGet();
        UserCharge meal = charge("1001", 30, "2026-05-10", cash);
        String id = meal.getChargeId();

        records.saveCharge(context(), meal, false).blockingGet();
        assertStamp(charges.queryForId(id), start + 1, 0);
        // Saving a charge read back from the store counts as an edit even when nothing changed,
        // and it still takes a new version.
        records.saveCharge(context(), records.getChargeById(context(), id).blockingGet().get(), false).blockingGet();
        assertStamp(charges.queryForId(id), start + 2, 1);
        // The member row carries the same version as its charge.
        assertEquals(start + 2, VersionedRows.get(members, members.queryForEq("ichargeid", id).get(0), "iversion"));
        records.deleteCharge(context(), records.getChargeById(context(), id).blockingGet().get()).blockingGet();
        assertStamp(charges.queryForId(id), start + 3, 2);
        MemberCharge member = members.queryForEq("ichargeid", id).get(0);
        assertEquals(start + 3, VersionedRows.get(members, member, "iversion"));
        assertEquals(2, VersionedRows.get(members, member, "operatortype"));

        // Only rows above the given version are sent. After start + 2 that is the deleted charge
        // alone, with operation 2; after start + 3 it is nothing.
        List<UserCharge> changed = records.getSyncData(context(), userId, start + 2);
        assertEquals(1, changed.size());
        assertEquals(2, changed.get(0).getOperationType());
        assertTrue(records.getSyncData(context(), userId, start + 3).isEmpty());
        assertEquals(start + 3, (long) daos.getDatabase().getMaxVersion(context(), userId).blockingGet());
    }

    /**
     * The server's rows: an unknown one is added, a stored one is replaced only by a later write,
     * and a local change made since the last sync is moved above the new sync version.
     */
    @Test
    public void mergeKeepsTheLaterWriteAndResendsLocalChanges() throws Exception {
        ChargeRepository records = daos.getDataSync();
        Dao<UserCharge, String> charges = db().getUserChargeDao();
        UserCharge meal = charge("1001", 30, "2026-05-10", cash);
        UserCharge salary = charge("2001", 100, "2026-05-10", cash);
        // lastSync is read before the two saves, so both saves count as local changes made since
        // the last sync.
        long lastSync = daos.getDatabase().getMaxVersion(context(), userId).blockingGet();
        records.saveCharge(context(), meal, false).blockingGet();
        records.saveCharge(context(), salary, false).blockingGet();

        // Conflicts are settled by update time. This server copy is 60 seconds older than the
        // local meal, so the local 30 stays. The salary copy is 60 seconds newer, so 120 replaces
        // 100.
        UserCharge olderMeal = fromServer(meal.getChargeId(), "1001", 99, meal.getUpdateTime().getTime() - 60000);
        UserCharge laterSalary = fromServer(salary.getChargeId(), "2001", 120, salary.getUpdateTime().getTime() + 60000);
        UserCharge added = fromServer("server-charge", "1002", 7, System.currentTimeMillis());
        assertTrue(records.mergeSyncData(context(), userId, Arrays.asList(olderMeal, laterSalary, added).iterator(),
                lastSync, 100));

        assertEquals(30, charges.queryForId(meal.getChargeId()).getMoney(), 0.001);
        assertEquals(120, charges.queryForId(salary.getChargeId()).getMoney(), 0.001);
        assertEquals(7, charges.queryForId("server-charge").getMoney(), 0.001);
        // 101 is one above the 100 passed to mergeSyncData, so a sync from version 100 still picks
        // up the kept local meal.
        assertEquals(101L, VersionedRows.get(charges, charges.queryForId(meal.getChargeId()), "iversion"));
    }

    /**
     * Builds a server copy of a charge dated 10 May, with a chosen id and write time.
     */
    private UserCharge fromServer(String id, String billId, double money, long writeTime) {
        UserCharge charge = charge(billId, money, "2026-05-10", cash);
        charge.setChargeId(id);
        charge.setUpdateTime(new Date(writeTime));
        charge.setVersion(50);
        return charge;
    }

    private void assertStamp(UserCharge row, long version, int operation) throws Exception {
        // Checks the version column by name, alongside the operation type read from the entity.
        assertEquals(version, VersionedRows.get(db().getUserChargeDao(), row, "iversion"));
        assertEquals(operation, row.getOperationType());
    }
}
