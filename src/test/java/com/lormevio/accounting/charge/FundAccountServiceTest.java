/*
 * Checks fund accounts against the charges booked on them. It covers creating and listing
 * accounts, a transfer with a fee, deleting a transfer, merging one account into another and
 * merging the server's accounts by write time. Most tests save two accounts made by account().
 * transferWithFee then books 100 of income into the wallet and a transfer of 48 with a fee of 2 to
 * the bank, so the wallet stands at 50 and the bank at 48 before each test's own step. Balances
 * are read through the config store, and stored rows through the DB helper's DAOs.
 */
package com.lormevio.accounting.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lormevio.accounting.dao.FundAccountDao;
import com.lormevio.accounting.data.chart.ChartItem;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class FundAccountServiceTest extends ChargeTestCase {

    @Test
    public void accountsAreCreatedAndATransferWithAFeeMovesTheirBalances() throws Exception {
        FundAccountDao accounts = daos.getFundAccountDao();
        FundAccount wallet = account("钱包", "1");
        FundAccount bank = account("工资卡", "2");
        // Each new account gives 1.
        assertEquals(1, (int) accounts.updateAccount(context(), wallet, false).blockingGet());
        assertEquals(1, (int) accounts.updateAccount(context(), bank, false).blockingGet());
        List<String> names = new ArrayList<>();
        for (FundAccount account : accounts.getUserFundAccounts(context(), userId).blockingGet()) {
            names.add(account.getAccountName());
        }
        // The two new accounts plus the default cash account make three; the third name checked is
        // the cash account's default name.
        assertEquals(3, names.size());
        assertTrue(names.contains("钱包") && names.contains("工资卡") && names.contains("现金"));

        String transferId = transferWithFee(wallet, bank);

        // The wallet gets 100 in and pays out 48 plus the fee of 2, leaving 50; the bank gets only
        // the 48.
        assertEquals(50, balance(wallet.getFundId()), 0.001);
        assertEquals(48, balance(bank.getFundId()), 0.001);
        double shown = 0;
        // The bank's chart item must show the same 48 as its balance, so the two reads agree.
        for (ChartItem item : daos.getConfigStore().getFundAccounts(context(), userId).blockingGet()) {
            shown += item.getCode().equals(bank.getFundId()) ? item.getAmount() : 0;
        }
        assertEquals(48, shown, 0.001);
        // The transfer's charge with bill id "3" is picked so the whole transfer can be asked for
        // from one of its sides.
        UserCharge in = db().getUserChargeDao().queryBuilder().where().eq("cid", transferId)
                .and().eq("ibillid", "3").queryForFirst();
        UserCharge[] sides = daos.getDataSync().getTransferCharges(context(), in.getChargeId()).blockingGet();
        // getTransferCharges gives the wallet side first, the bank side second and the fee of 2
        // third.
        assertEquals(wallet.getFundId(), sides[0].getFundAccount().getFundId());
        assertEquals(bank.getFundId(), sides[1].getFundAccount().getFundId());
        assertEquals(2, sides[2].getMoney(), 0.001);
    }

    /**
     * Deleting one side of a transfer deletes the whole transfer, so both balances are as before.
     */
    @Test
    public void deletingOneSideOfATransferDeletesItAll() throws Exception {
        FundAccount wallet = account("钱包", "1");
        FundAccount bank = account("工资卡", "2");
        daos.getFundAccountDao().updateAccount(context(), wallet, false).blockingGet();
        daos.getFundAccountDao().updateAccount(context(), bank, false).blockingGet();
        String transferId = transferWithFee(wallet, bank);
        UserCharge in = db().getUserChargeDao().queryBuilder().where().eq("cid", transferId)
                .and().eq("ibillid", "3").queryForFirst();
        // Deleting that one charge removes the transfer's effect from both accounts: the wallet is
        // back at 100 and the bank at 0.
        daos.getDataSync().deleteCharge(context(), in).blockingGet();
        assertEquals(100, balance(wallet.getFundId()), 0.001);
        assertEquals(0, balance(bank.getFundId()), 0.001);
        // The rows stay in the table, and every charge of the transfer now has operation type 2.
        for (UserCharge side : db().getUserChargeDao().queryForEq("cid", transferId)) {
            assertEquals(2, side.getOperationType());
        }
    }

    /**
     * Merging the card of a deleted transfer's in-side into cash leaves the wallet's out-side deleted.
     */
    @Test
    public void aDeletedTransferStaysDeletedWhenOneSidesAccountIsMerged() throws Exception {
        FundAccount wallet = account("钱包", "1");
        FundAccount bank = account("工资卡", "2");
        daos.getFundAccountDao().updateAccount(context(), wallet, false).blockingGet();
        daos.getFundAccountDao().updateAccount(context(), bank, false).blockingGet();
        String transferId = transferWithFee(wallet, bank);
        daos.getDataSync().deleteCharge(context(), db().getUserChargeDao().queryBuilder().where().eq("cid", transferId)
                .and().eq("ibillid", "3").queryForFirst()).blockingGet();
        // Merging the bank card into cash after the delete must not bring the transfer back: the
        // wallet stays at 100 and cash at 0.
        assertTrue(daos.getFundAccountDao().mergeAccount(context(), userId, bank, new FundAccount(cash), true).blockingGet() > 0);
        assertEquals(100, balance(wallet.getFundId()), 0.001);
        assertEquals(0, balance(cash), 0.001);
    }

    @Test
    public void anotherAccountWithTheSameNameIsFound() throws Exception {
        FundAccountDao accounts = daos.getFundAccountDao();
        // Only this account is saved; the next two are new objects that share its name or don't.
        accounts.updateAccount(context(), account("钱包", "1"), false).blockingGet();
        // deleteAccount gives true for an account named like a stored one and false for a name
        // that no account has.
        assertTrue(accounts.deleteAccount(context(), account("钱包", "2")).blockingGet());
        assertFalse(accounts.deleteAccount(context(), account("零钱", "2")).blockingGet());
    }

    /**
     * A credit card merged into cash: its charge moves, and the card goes with its bill data, in one
     * transaction that leaves the database free for the next write.
     */
    @Test
    public void aCardMergedAwayTakesItsBillDataWithIt() throws Exception {
        FundAccountDao accounts = daos.getFundAccountDao();
        FundAccount card = account("招行信用卡", "3");
        accounts.updateAccount(context(), card, false).blockingGet();
        // Bill data is written for the card so the merge has credit rows to take along.
        daos.getCreditExtraDao().updateCreditExtra(context(), row(db().getCreditDao(), new CreditExtra(card.getFundId()),
                "cfundid", card.getFundId(), "cuserid", userId, "ibilldate", 10, "irepaydate", 25), 0, false).blockingGet();
        // A charge of 30 on the card, which the merge must move to cash.
        UserCharge lunch = charge("1001", 30, "2024-05-10", card.getFundId());
        daos.getDataSync().saveCharge(context(), lunch, false).blockingGet();

        assertTrue(accounts.mergeAccount(context(), userId, card, new FundAccount(cash), true).blockingGet() > 0);
        // The charge keeps its id but now points at cash, so cash shows -30.
        assertEquals(cash, db().getUserChargeDao().queryForId(lunch.getChargeId()).getFundAccount().getFundId());
        assertEquals(-30, balance(cash), 0.001);
        // Both the credit row and the card row remain in their tables, each with operation type 2.
        assertEquals(2, VersionedRows.get(db().getCreditDao(), db().getCreditDao().queryForId(card.getFundId()),
                CreditExtra.C_OPERATOR_TYPE));
        assertEquals(2, db().getFundAccountDao().queryForId(card.getFundId()).getOperationType());
        // The merge's transaction has ended, so the next write does not find one still open.
        assertFalse(db().getWritableDatabase().inTransaction());
    }

    /**
     * The server's accounts: a stored one is replaced only by a later write, an unknown one is
     * added.
     */
    @Test
    public void mergeKeepsTheLaterWrite() throws Exception {
        FundAccountDao accounts = daos.getFundAccountDao();
        FundAccount wallet = account("钱包", "1");
        accounts.updateAccount(context(), wallet, false).blockingGet();
        // The highest version stored so far, passed as both version arguments of the merge.
        long version = daos.getDatabase().getMaxVersion(context(), userId).blockingGet();
        FundAccount older = account("旧钱包", "1");
        older.setFundId(wallet.getFundId());
        // One minute older than the stored wallet, so the stored name stays.
        older.setUpdateTime(new Date(wallet.getUpdateTime().getTime() - 60000));
        FundAccount laterCash = account("零花钱", "1");
        laterCash.setFundId(cash);
        // One minute in the future, so it is later than the default cash account and its name
        // wins.
        laterCash.setUpdateTime(new Date(System.currentTimeMillis() + 60000));
        FundAccount added = account("存折", "2");
        // An id that is not stored yet, so the account is added.
        added.setUpdateTime(new Date());
        List<FundAccount> remote = new ArrayList<>();
        Collections.addAll(remote, older, laterCash, added);
        assertTrue(accounts.mergeSyncData(context(), remote.iterator(), version, version));

        assertEquals("钱包", accounts.getFundAccountById(context(), userId, wallet.getFundId()).blockingGet().get().getAccountName());
        assertEquals("零花钱", accounts.getFundAccountById(context(), userId, cash).blockingGet().get().getAccountName());
        assertTrue(accounts.getFundAccountById(context(), userId, added.getFundId()).blockingGet().isPresent());
    }

    /**
     * 100 earned into the wallet, then 50 out of it: 48 reach the bank card and 2 are the fee, as
     * the transfer screen stores them. Gives the transfer's id.
     */
    private String transferWithFee(FundAccount wallet, FundAccount bank) {
        // The income is dated today, the same day the transfer starts.
        String today = DateUtil.formatDate(new Date());
        daos.getDataSync().saveCharge(context(), charge("2001", 100, today, wallet.getFundId()), false).blockingGet();
        String transferId = UUID.randomUUID().toString();
        TransferCycle transfer = new TransferCycle(transferId);
        transfer.setUserId(userId);
        transfer.setOutAccount(wallet);
        transfer.setInAccount(bank);
        // The money is what reaches the bank; the poundage comes out of the wallet on top of it,
        // as the 50 left in the wallet shows.
        transfer.setMoney(48);
        transfer.setPoundage(2);
        transfer.setMemo("");
        transfer.setCycleType(-1);
        // The start date is today with the time of day cut off by truncateToDay.
        transfer.setStartDate(DateUtil.truncateToDay(Calendar.getInstance()).getTime());
        // the transfer and its three charges
        assertEquals(4, (int) daos.getRestore().addTransferCycle(context(), transfer).blockingGet());
        return transferId;
    }

    private FundAccount account(String name, String kind) {
        // Every account gets a random id, so two calls with the same name still make two accounts;
        // kind is passed as a FundAccount of that id.
        FundAccount account = new FundAccount(UUID.randomUUID().toString(), name, null, "ft_cash", new FundAccount(kind),
                userId, "#fc7a60", null, "5");
        account.setIsDisplay(1);
        return account;
    }
}
