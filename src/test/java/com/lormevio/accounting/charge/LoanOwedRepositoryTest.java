/*
 * Follows a loan paid from cash and booked on a receivables account, through a partial repayment
 * to its end with interest. addLoanOwed writes the loan and its charges, generateChangeCharge
 * books a repayment and lowers the loan's money, and endLoanOwed closes the loan. Balances and the
 * totals from getLoanOwedTotals are read after each step. The loan is read back with
 * getLoanOwedById between steps, so each step works on the stored row.
 */
package com.lormevio.accounting.charge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lormevio.accounting.dao.LoanOwedDao;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtil;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class LoanOwedRepositoryTest extends ChargeTestCase {

    /**
     * 1000 lent from cash to Wang (type 0), booked on a receivables account; 300 come back, then
     * the rest with 20 interest, and the loan ends.
     */
    @Test
    public void aLoanIsPartlyRepaidAndEnded() throws Exception {
        LoanOwedDao loans = daos.getReportQuery();
        // The receivables account is saved before the loan refers to its id.
        FundAccount receivable = new FundAccount(UUID.randomUUID().toString(), "借给小王", null, "ft_yingshouqian",
                new FundAccount("9"), userId, "#f1658c", null, "10");
        receivable.setIsDisplay(1);
        daos.getFundAccountDao().updateAccount(context(), receivable, false).blockingGet();
        String loanId = UUID.randomUUID().toString();
        // 1000 lent from cash on March 1; the loan's own account is the receivable and both
        // targets are cash, and iend 0 keeps the loan open.
        LoanOwed loan = row(db().getLoanOwedDao(), new LoanOwed(), "loanid", loanId, "cuserid", userId, "itype", 0,
                "lender", "小王", "jmoney", 1000.0, "cborrowdate", DateUtil.parseDate("2026-03-01"),
                "cthefundid", receivable.getFundId(), "ctargetfundid", cash, "cetarget", cash, "iend", 0);
        // the loan and its two charges
        assertEquals(3, (int) loans.addLoanOwed(context(), loan, null).blockingGet());
        // Lending moves 1000 out of cash and onto the receivable.
        assertEquals(-1000, balance(cash), 0.001);
        assertEquals(1000, balance(receivable.getFundId()), 0.001);

        LoanOwed stored = loans.getLoanOwedById(context(), loanId).blockingGet().get();
        // 300 comes back into cash on April 1 with 0 interest, which gives the change record and
        // its two charges.
        assertEquals(3, (int) loans.generateChangeCharge(context(), stored, new FundAccount(cash),
                DateUtil.parseDate("2026-04-01"), 300, 0, "还了一部分").blockingGet());
        stored = loans.getLoanOwedById(context(), loanId).blockingGet().get();
        // 1000 less 300 leaves 700 owed, and both balances move by the same 300.
        assertEquals(700, stored.getLoanOwedMoney(), 0.001);
        assertEquals(-700, balance(cash), 0.001);
        assertEquals(700, balance(receivable.getFundId()), 0.001);
        // While the loan is open, the totals hold the 700 in the first slot.
        assertArrayEquals(new Double[]{700.0, 0.0, 0.0, 0.0},
                loans.getLoanOwedTotals(context(), userId, receivable.getFundId(), "2026-12-31").blockingGet());
        List<UserCharge> changes = loans.getChangeUcList(context(), userId, stored).blockingGet();
        // The list holds the change's two charges, the first with bill id "8".
        assertEquals(2, changes.size());
        assertEquals("8", changes.get(0).getBillId());

        // The end date and iend are set on the stored row before endLoanOwed writes it.
        row(db().getLoanOwedDao(), stored, "cenddate", DateUtil.parseDate("2026-05-01"), "iend", 1);
        // the loan, the two end charges and the interest
        assertEquals(4, (int) loans.endLoanOwed(context(), userId, stored, 700, 20).blockingGet());
        // Cash gets back the 700 plus 20 of interest, so -700 + 700 + 20 = 20, and the receivable
        // is at 0.
        assertEquals(20, balance(cash), 0.001);
        assertEquals(0, balance(receivable.getFundId()), 0.001);
        // After the end, the 700 sits in the second slot and the 20 of interest in the fourth.
        assertArrayEquals(new Double[]{0.0, 700.0, 0.0, 20.0},
                loans.getLoanOwedTotals(context(), userId, receivable.getFundId(), "2026-12-31").blockingGet());
        // The ended loan is still listed first on page 1 with a page size of 10.
        assertEquals(loanId, loans.getLoanOwedPage(context(), userId, receivable.getFundId(), 1, 10, 0)
                .blockingGet().first.get(0).getLoanId());
    }

    @Test
    public void aLoanIdThatDoesNotExistFindsNothing() {
        // An unknown id yields an empty Optional, not an error.
        assertFalse(daos.getReportQuery().getLoanOwedById(context(), "no-such-loan").blockingGet().isPresent());
    }
}
