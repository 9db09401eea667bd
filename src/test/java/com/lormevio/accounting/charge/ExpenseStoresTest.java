/*
 * Follows a cost project through the life of a claim. A project is added, a claim paid from cash
 * is saved with its charges, and settling the claim back into cash returns both accounts to zero
 * and ends the project. The open and ended project lists are read after each step to show where
 * the project stands. Two smaller tests cover the rule that an open project name is unique and the
 * error given when a remind has no claim.
 */
package com.lormevio.accounting.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lormevio.accounting.dao.ExpenseChargeDao;
import com.lormevio.accounting.dao.ExpenseProjectDao;
import com.lormevio.accounting.data.expense.EProjectItemData;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.exception.ChargeNotFoundException;
import com.lormevio.accounting.util.DateUtil;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class ExpenseStoresTest extends ChargeTestCase {

    /**
     * A trip paid in cash and claimed back: the claim moves the money from cash to the claim
     * account until it is settled back into cash, which ends the project.
     */
    @Test
    public void aClaimOfAProjectIsPaidAndSettled() throws Exception {
        ExpenseProjectDao projects = daos.getExpenseProjectDao();
        ExpenseChargeDao claims = daos.getExpenseChargeDao();
        ExpenseProject trip = project("出差");
        // A new project gives 1; the same name while that project is open gives -1, as the next
        // test shows.
        assertEquals(1, (int) projects.addExpenseProject(context(), trip).blockingGet());
        String claimId = UUID.randomUUID().toString();
        // A claim of 200 paid from cash on May 2, tied to the trip project by its id.
        ExpenseCharge ticket = row(db().getExpenseChargeDao(), new ExpenseCharge(), "ecid", claimId, "cuserid", userId,
                "ibillid", "1002", "imoney", 200.0, "ifundid", cash, "paydate", DateUtil.parseDate("2026-05-02"),
                "projectid", trip.getPid(), "cmemo", "机票");
        // the claim account shown again, the claim and its two charges
        assertEquals(4, (int) claims.saveExpenseWithImages(context(), ticket, null).blockingGet());
        // 200 leaves cash, and the same 200 sits on the claim account "-9" until the claim is
        // settled.
        assertEquals(-200, balance(cash), 0.001);
        assertEquals(200, balance(userId + "-9"), 0.001);
        List<ExpenseItem> open = projects.getExpenseProjectItems(context(), userId, false).blockingGet();
        // The open list holds two items; the project's item is at index 1, with the 200 in one
        // charge and no bills.
        assertEquals(2, open.size());
        EProjectItemData item = (EProjectItemData) open.get(1);
        assertEquals(200, item.money, 0.001);
        assertEquals(1, item.chargeCount);
        assertEquals(0, item.billCount);

        // The claim is read back so that the settle fund and date are set on the stored row.
        ExpenseCharge stored = claims.queryExpenseCharge(context(), claimId).blockingGet();
        stored.setSettleFund(new FundAccount(cash));
        stored.setSettleDate(DateUtil.parseDate("2026-05-20"));
        // the claim, its two settling charges and the ended project
        assertEquals(4, (int) claims.updateExpenseAmount(context(), stored, 0).blockingGet());
        // Settling moves the 200 from the claim account back into cash, so both return to 0.
        assertEquals(0, balance(cash), 0.001);
        assertEquals(0, balance(userId + "-9"), 0.001);
        assertTrue(projects.getExpenseProjectItems(context(), userId, false).blockingGet().isEmpty());
        // The ended list now has the project at index 1, and its iend column is 1.
        List<ExpenseItem> ended = projects.getExpenseProjectItems(context(), userId, true).blockingGet();
        assertEquals(trip.getPid(), ((EProjectItemData) ended.get(1)).projectId);
        assertEquals(1, projects.getProject(context(), trip.getPid()).blockingGet().get().getIend());
    }

    @Test
    public void anOpenProjectNameIsNotTakenTwice() throws Exception {
        ExpenseProjectDao projects = daos.getExpenseProjectDao();
        projects.addExpenseProject(context(), project("出差")).blockingGet();
        // The second add is refused with -1 and writes nothing, so the user still has one project.
        assertEquals(-1, (int) projects.addExpenseProject(context(), project("出差")).blockingGet());
        assertEquals(1, projects.getUserExpenseProjects(context(), userId).blockingGet().size());
    }

    @Test
    public void aRemindWithoutAClaimGivesChargeNotFound() {
        try {
            // blockingGet wraps the checked ChargeNotFoundException in a RuntimeException, so the
            // test checks the cause.
            daos.getExpenseChargeDao().queryExpenseByRemind(context(), new Remind("no-such-remind")).blockingGet();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof ChargeNotFoundException);
        }
    }

    private ExpenseProject project(String name) throws Exception {
        // Every call makes a new project id, so only the name can clash; iend 0 keeps the project
        // open.
        return row(db().getExpenseProjectDao(), new ExpenseProject(UUID.randomUUID().toString()), "cuserid", userId,
                "projectname", name, "epdate", DateUtil.parseDate("2026-05-01"), "iend", 0);
    }
}
