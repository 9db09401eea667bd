/*
 * Exercises DBHelper on a fresh database. The first test reads sqlite_master and checks that each
 * entity's annotated table exists, then that JZApp yields one stored local user, with a UserExtra
 * row, that survives a reload. The second test writes an AutoConfig built from a UserCharge, and a
 * UserExtra, through their ORMLite DAOs and reads both back. It checks each field, and the rules
 * for the comma-joined fund id list on "all" and duplicate ids.
 */
package com.lormevio.accounting.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.DateUtil;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DataLayerTest extends AppTestCase {

    @Test
    public void newInstallCreatesEveryTableAndOneLocalUser() throws Exception {
        DBHelper helper = DBHelper.getInstance(context());
        SQLiteDatabase db = helper.getReadableDatabase();
        Set<String> tables = new HashSet<>();
        // Table names come from SQLite's own catalogue, so the check does not depend on any DAO
        // having been used first.
        Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        for (Class<?> entity : new Class<?>[]{User.class, UserExtra.class, UserCharge.class, FundAccount.class,
                BooksType.class, UserBillType.class, AutoConfig.class, AccountRemind.class, UserBill.class,
                LoanOwed.class, CreditExtra.class, ExpenseCharge.class, ExpenseProject.class, Wish.class}) {
            // The expected name is read from each entity's @DatabaseTable annotation, so the test
            // follows a renamed table; the name also serves as the failure message.
            String name = entity.getAnnotation(DatabaseTable.class).tableName();
            assertTrue(name, tables.contains(name));
        }

        User user = JZApp.getCurrentUser();
        assertNotNull(user.getUserId());
        assertEquals(user.getUserId(), JZApp.getCurrentUserId());
        // Loaded again as on the next start: the same user, and no second one is made.
        JZApp.setCurrentUser(null);
        assertEquals(user.getUserId(), JZApp.getCurrentUser().getUserId());
        assertEquals(1, helper.getUserDao().countOf());
        // The local user's UserExtra row is stored under the same user id.
        assertNotNull(helper.getUserExtraDao().queryForId(user.getUserId()));
    }

    @Test
    public void entitiesRoundTripThroughTheirDao() throws Exception {
        DBHelper helper = DBHelper.getInstance(context());
        Dao<AutoConfig, String> configs = helper.getAutoConfigDao();
        FundAccount cash = new FundAccount("1");
        // The fund account row is created before the config that refers to it, and its id "1" is
        // checked again after the read.
        helper.getFundAccountDao().create(cash);
        UserCharge charge = new UserCharge("c1");
        charge.setUserId("u1");
        charge.setBillId("1001");
        charge.setFundAccount(cash);
        charge.setMoney(12.5);
        charge.setMemo("rent");
        charge.setDate(DateUtil.parseDate("2024-05-31"));
        // The config takes its user, money, memo, fund account and date from the charge, as the
        // reads below show; 3 is the cycle.
        AutoConfig config = new AutoConfig(charge, 3);
        configs.create(config);
        AutoConfig read = configs.queryForId(config.getConfigId());
        assertEquals("u1", read.getUserId());
        assertEquals(12.5, read.getMoney(), 0.001);
        assertEquals("rent", read.getMemo());
        assertEquals(3, read.getCycle());
        assertEquals("1", read.getFundAccount().getFundId());
        // The date is compared through formatDate, the same text form it was parsed from.
        assertEquals("2024-05-31", DateUtil.formatDate(read.getDate()));

        Dao<UserExtra, String> extras = helper.getUserExtraDao();
        UserExtra extra = new UserExtra("u1");
        extra.setGesturePwd("1234");
        // "all" stands for every fund: no single id is added to it.
        assertEquals(false, extra.appendFundId("1"));
        // With an explicit list of "1", appending "2" returns true and the stored list reads
        // "1,2".
        extra.setFundIds("1");
        assertTrue(extra.appendFundId("2"));
        extras.create(extra);
        UserExtra back = extras.queryForId("u1");
        assertTrue(back.hasGesturePwd());
        assertEquals("1,2", back.getFundIds());
        // Appending an id that is already in the list returns false.
        assertEquals(false, back.appendFundId("2"));
    }
}
