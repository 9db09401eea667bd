/*
 * Runs a credit card through spending, a partial repayment from cash and the lookups that read the
 * repayment back. The card and its bill data are saved first, then a charge. settleRepayment then
 * writes the repayment together with a transfer of two charges. The remaining checks read
 * balances, sums and the month's repayment from those rows, and a second test shows that a month
 * with no repayment yields an empty result.
 */
package com.lormevio.accounting.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lormevio.accounting.dao.CreditRepaymentDao;
import com.lormevio.accounting.data.RepaymentDetail;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtil;

import java.util.Date;
import java.util.UUID;

import org.junit.Test;

public class CreditRepaymentDaoImplTest extends ChargeTestCase {

    /**
     * 500 spent on a credit card in May; 300 of the May bill repaid from cash.
     */
    @Test
    public void aCardBillIsPartlyRepaidFromCash() throws Exception {
        CreditRepaymentDao repayments = daos.getCreditRepaymentDao();
        // The card is saved as a displayed account before its bill data and charges refer to its
        // id.
        FundAccount card = new FundAccount(UUID.randomUUID().toString(), "招行信用卡", null, "ft_xinyongka",
                new FundAccount("3"), userId, "#f2a33b", null, "3");
        card.setIsDisplay(1);
        daos.getFundAccountDao().updateAccount(context(), card, false).blockingGet();
        // The bill day 10 and repayment day 25 are set as raw columns through row().
        CreditExtra extra = row(db().getCreditDao(), new CreditExtra(card.getFundId()), "cfundid", card.getFundId(),
                "cuserid", userId, "ibilldate", 10, "irepaydate", 25);
        assertEquals(1, (int) daos.getCreditExtraDao().updateCreditExtra(context(), extra, 0, false).blockingGet());
        // The 500 spent on May 5 leaves the card at -500 before the repayment.
        daos.getDataSync().saveCharge(context(), charge("1003", 500, "2026-05-05", card.getFundId()), false).blockingGet();

        Date may = DateUtil.parseDate("2026-05-01");
        String repaymentId = UUID.randomUUID().toString();
        // A repayment of 300 for the May bill month, applied on May 20, with no instalments.
        CreditRepayment repayment = row(db().getCreditRepaymentDao(), new CreditRepayment(), "crepaymentid", repaymentId,
                "ccardid", card.getFundId(), "cuserid", userId, "iinstalmentcount", 0, "repaymentmoney", 300.0,
                "capplydate", DateUtil.parseDate("2026-05-20"), "crepaymentmonth", may);
        // the repayment and the transfer's two charges
        assertEquals(3, (int) repayments.settleRepayment(context(), repayment, new FundAccount(cash), card,
                DateUtil.parseDate("2026-05-20")).blockingGet());
        // The 500 spent less the 300 repaid leaves the card at -200; cash gave the 300 and stands
        // at -300.
        assertEquals(-200, balance(card.getFundId()), 0.001);
        assertEquals(-300, balance(cash), 0.001);
        assertTrue(repayments.isRepaid(context(), card.getFundId()).blockingGet());
        assertEquals(300, repayments.sumRepayments(context(), card.getFundId(), userId).blockingGet(), 0.001);
        assertEquals(repaymentId, repayments.getMonthRepayment(context(), userId, card.getFundId(), may)
                .blockingGet().get().getRepaymentId());
        // Both charges of the transfer are listed under the repayment id.
        assertEquals(2, repayments.listRepaymentCharges(context(), repaymentId, userId).blockingGet().size());

        // The cash side of the transfer leads back to the repayment detail, which carries the 300
        // and the card's name.
        UserCharge fromCash = repayments.getChargeByRepaymentId(context(), cash, repaymentId).blockingGet().get();
        RepaymentDetail detail = daos.getDataSync().getCreditRepaymentCharge(context(), fromCash.getChargeId()).blockingGet();
        assertEquals(300, detail.repayment.getRepaymentMoney(), 0.001);
        assertEquals("招行信用卡", detail.year);
    }

    @Test
    public void aMonthWithoutRepaymentHasNone() {
        // An unknown card has no repayment in May, so the result is an empty Optional rather than
        // an error.
        assertFalse(daos.getCreditRepaymentDao().getMonthRepayment(context(), userId, "no-such-card",
                DateUtil.parseDate("2026-05-01")).blockingGet().isPresent());
    }
}
