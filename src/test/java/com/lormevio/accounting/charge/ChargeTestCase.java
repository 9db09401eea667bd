/*
 * Gives every charge test a fresh current user with the default data already written, plus helpers
 * the tests build on. makeUser runs before each test and sets userId and cash, so charge() and
 * balance() only work after it. charge() builds an unsaved everyday-book charge, balance() reads a
 * fund account's balance through the config store, and row() fills columns an entity has no
 * setters for before a test hands the entity to a DAO.
 */
package com.lormevio.accounting.charge;

import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;

/**
 * The app's current user with the default data a new user gets: the everyday book (id = user id),
 * the cash account (user id + "-1"), the claim account ("-9"), the user's own member ("-0") and
 * the bill types, special ones included.
 */
public abstract class ChargeTestCase extends AppTestCase {

    /**
     * One shared provider instance; every DAO the subclasses use comes from it.
     */
    protected final DaoProvider daos = DaoProvider.getInstance();
    protected String userId;
    protected String cash;

    @Before
    public void makeUser() throws Exception {
        userId = JZApp.getCurrentUserId();
        GenerateDefaultUserData.addDefaultData(context(), userId);
        // The cash account id follows the default-data naming, so tests can read its balance
        // without a lookup.
        cash = userId + "-1";
    }

    protected DBHelper db() {
        return DBHelper.getInstance(context());
    }

    /**
     * A charge of the everyday book as the record screen fills it: the whole money on the user's
     * own member.
     */
    protected UserCharge charge(String billId, double money, String day, String fundId) {
        // A random id makes every call a new charge.
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUserId(userId);
        charge.setBooksId(userId);
        charge.setBillId(billId);
        charge.setMoney(money);
        charge.setDate(DateUtil.parseDate(day));
        charge.setFundAccount(new FundAccount(fundId));
        List<MemberCharge> members = new ArrayList<>();
        // The single share equals the whole money: a charge of 30 gets one share of 30 on the "-0"
        // member.
        members.add(new MemberCharge(charge, new Member(userId + "-0"), money));
        charge.setMemberCharges(members);
        return charge;
    }

    protected double balance(String fundId) {
        // Blocks until the balance is computed, so an assertion right after a save sees that
        // save's effect.
        return daos.getConfigStore().getFundBalance(context(), userId, fundId).blockingGet();
    }

    /**
     * Sets columns that the entity has no setter for, as a row read from the sync file has them.
     */
    protected <T> T row(Dao<T, ?> dao, T row, Object... columnValues) throws SQLException {
        // Arguments come as name, value pairs and each name must be a String; an odd count ends in
        // an ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < columnValues.length; i += 2) {
            VersionedRows.set(dao, row, (String) columnValues[i], columnValues[i + 1]);
        }
        return row;
    }
}
