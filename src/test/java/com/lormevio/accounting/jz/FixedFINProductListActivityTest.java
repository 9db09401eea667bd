/*
 * Sets up a user with the default data and a savings card, creates an investment account, then
 * taps that account's row on the fund tab to start the product list. Each test drives one of the
 * list's forms (add, add more, redeem, settle) and checks the product's row and the balances of
 * the card (userId + "-2") and the investment account (userId + "-17"). For the add-more and
 * settle tests it also checks the screen that the card's detail reopens for the record. The
 * helpers share the main controller and the list set up in @Before. act and fromCard both expect
 * addProduct to have made exactly one product first.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.addCard;
import static com.lormevio.accounting.jz.AddRecordActivityTest.balance;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickAccount;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.FundFragmentTest.accountRow;
import static com.lormevio.accounting.jz.FundFragmentTest.openFundTab;
import static com.lormevio.accounting.jz.LoanOwedDetailActivityTest.fill;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.detailList;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.DateUtil;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The fixed-income products of an investment account, opened from its row on the fund tab, and
 * the screens that its rows and the bank card's detail open.
 */
@Config(qualifiers = "h1200dp")
public class FixedFINProductListActivityTest extends MainScreenTestCase {

    /**
     * The current user's id: account ids are built from it, with "-2" for the card that addCard
     * adds and "-17" for the investment account made below.
     */
    private String userId;
    /**
     * The controller is kept so that backToList can pause and resume the list as a returning
     * screen would.
     */
    private ActivityController<FixedFINProductListActivity> products;
    private FixedFINProductListActivity list;

    @Before
    public void openProducts() throws Exception {
        userId = userWithDefaults(context());
        addCard(context(), userId);
        // the card's screen paints its gradient, which addCard leaves without colours
        DBHelper.getInstance(context()).getFundAccountDao().updateRaw("update bk_fund_info set cstartcolor = '#4aa4e6',"
                + " cendcolor = '#7cc4f4' where cfundid = ?", userId + "-2");
        // The account is given the id userId + "-17" and the name 我的理财, and the fund tab row is
        // later found by that name.
        FundAccount investment = new FundAccount(userId + "-17", "我的理财", null, "ft_licai", new FundAccount("17"),
                userId, "#e6a23c", "0", "17");
        // The count of rows written must be positive, so setup stops here if the account was not
        // stored, before any screen opens.
        assertTrue(DaoProvider.getInstance().getFundAccountDao().updateAccount(context(), investment, true).blockingGet() > 0);
        server = standIn();
        main = openMain(context());
        // The tap starts the product list from the main activity, so its intent is read from
        // main's next started activity.
        accountRow(openFundTab(main.get()), "我的理财").performClick();
        products = open(FixedFINProductListActivity.class, shadowOf(main.get()).getNextStartedActivity());
        list = products.get();
    }

    /**
     * Adds a product of 10000 at 4% a year, paid from the savings card.
     */
    private void addProduct() {
        // Filling name, money, rate and the paying account before saving gives the row and
        // balances the tests start from: card -10000, investment +10000.
        fill(list, R.id.ffp_name, "稳盈");
        fill(list, R.id.ffp_money, "10000");
        fill(list, R.id.ffp_rate, "4");
        pickAccount(list, R.id.ffp_account, "储蓄卡");
        list.findViewById(R.id.ffp_save).performClick();
        // Lets the save's background work finish before the caller reads rows or balances.
        settle();
    }

    private String productRow() {
        ListView products = list.findViewById(R.id.ffp_list);
        // Exactly one row is required, so this helper cannot read an emptied list; the delete
        // checks count the children directly instead.
        assertEquals(1, products.getChildCount());
        return ((TextView) products.getChildAt(0)).getText().toString();
    }

    /**
     * Taps the product and the action of the dialog it offers; returns the screen that opens.
     */
    private <T extends Activity> T act(Class<T> screen, int action) {
        ListView products = list.findViewById(R.id.ffp_list);
        // Tapping the only product opens a dialog of actions; the tests use index 0 to add money,
        // 1 to redeem and 2 to settle.
        products.performItemClick(products.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, action, action);
        return open(screen, shadowOf(list).getNextStartedActivity()).get();
    }

    /**
     * Opens the card's detail from the fund tab, taps the product's row of the title and opens the
     * screen that it starts.
     */
    private <T extends Activity> T fromCard(Class<T> screen, String title) throws Exception {
        NormalAccountDetailActivity card = openAccount(main, NormalAccountDetailActivity.class, "储蓄卡");
        ListView details = detailList(card);
        // The card's detail fills its list asynchronously, so the test waits for the record's
        // title before tapping it.
        waitFor(() -> AddRecordActivityTest.shows(details, title));
        // the permission request the screen makes when it opens
        assertNull(shadowOf(card).getNextStartedActivity().getComponent());
        row(details, title).performClick();
        // The tap starts the screen asynchronously, so the test polls until an activity is queued
        // before taking it.
        waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
        return open(screen, shadowOf(card).getNextStartedActivity()).get();
    }

    /**
     * The list as it shows again when a screen it opened closes.
     */
    private void backToList() {
        products.pause().resume();
        // The tests read the updated row only after this, so the list's refresh depends on the
        // resume and on the settle that follows it.
        settle();
    }

    private void save(Activity form) {
        form.findViewById(R.id.ffp_save).performClick();
        settle();
        backToList();
    }

    @Test
    public void addsAProductFromABankCardAndItsPrincipalOpensFromTheCardsDetail() throws Exception {
        addProduct();

        // The row shows the name, principal, yearly rate to two places, today's date as the start,
        // and income that is still 0.00.
        assertEquals("稳盈 本金10000.00 年化4.00% " + DateUtil.formatDate(new Date()) + "起 收益0.00", productRow());
        // The principal leaves the card and lands in the investment account, so the two balances
        // mirror each other at -10000 and +10000.
        assertEquals(-10000, balance(context(), userId, userId + "-2"), 0.001);
        assertEquals(10000, balance(context(), userId, userId + "-17"), 0.001);
        FixedFINProductChargeDetailActivity principal = fromCard(FixedFINProductChargeDetailActivity.class, "固收理财投资本金");
        assertEquals("稳盈", text(principal, R.id.ffp_name));
        assertEquals("10000.00", text(principal, R.id.ffp_money));
        assertEquals("4.00", text(principal, R.id.ffp_rate));
        assertEquals("储蓄卡", text(principal, R.id.ffp_account));
        // Deleting the principal record removes the product itself and returns both balances to
        // zero.
        principal.findViewById(R.id.ffp_delete).performClick();
        settle();
        backToList();
        assertEquals(0, ((ListView) list.findViewById(R.id.ffp_list)).getChildCount());
        assertEquals(0, balance(context(), userId, userId + "-2"), 0.001);
        assertEquals(0, balance(context(), userId, userId + "-17"), 0.001);
    }

    @Test
    public void addsMoneyFromTheCardAndTheAdditionOpensFromTheCardsDetail() throws Exception {
        addProduct();
        // Action 0 opens the addition form with the product's paying card already filled in.
        FixedFINProductAdditionActivity addition = act(FixedFINProductAdditionActivity.class, 0);
        assertEquals("储蓄卡", text(addition, R.id.ffp_account));
        fill(addition, R.id.ffp_money, "2000");
        save(addition);

        assertTrue(productRow().startsWith("稳盈 本金12000.00"));
        // The principal is 10000 + 2000 = 12000, and both accounts move by the same amount.
        assertEquals(-12000, balance(context(), userId, userId + "-2"), 0.001);
        assertEquals(12000, balance(context(), userId, userId + "-17"), 0.001);
        FixedFINProductAdditionActivity added = fromCard(FixedFINProductAdditionActivity.class, "固收理财追加购买");
        assertEquals("2000.00", text(added, R.id.ffp_money));
        // Deleting only the addition takes the principal and the card back to the 10000 that
        // addProduct left.
        added.findViewById(R.id.ffp_delete).performClick();
        settle();
        backToList();
        assertTrue(productRow().startsWith("稳盈 本金10000.00"));
        assertEquals(-10000, balance(context(), userId, userId + "-2"), 0.001);
    }

    @Test
    public void redeemsPartIntoTheCardLessTheFee() {
        addProduct();
        FixedFINProductRedeemActivity redeem = act(FixedFINProductRedeemActivity.class, 1);
        fill(redeem, R.id.ffp_money, "1000");
        fill(redeem, R.id.ffp_fee, "5");
        // Redeeming 1000 with a fee of 5 leaves a principal of 10000 - 1000 = 9000, and the card
        // gets 1000 - 5: -10000 + 995 = -9005.
        save(redeem);

        assertTrue(productRow().startsWith("稳盈 本金9000.00"));
        assertEquals(-9005, balance(context(), userId, userId + "-2"), 0.001);
        assertEquals(9000, balance(context(), userId, userId + "-17"), 0.001);
    }

    @Test
    public void settlesWithInterestIntoTheCardAndTheCardsDetailShowsTheSettlement() throws Exception {
        addProduct();
        FixedFINProductEndActivity end = act(FixedFINProductEndActivity.class, 2);
        assertEquals("10000.00", text(end, R.id.ffp_money));
        // Settling returns the whole 10000 plus interest of 120, so the card ends at -10000 +
        // 10120 = 120 and the investment account at 0.
        fill(end, R.id.ffp_interest, "120");
        save(end);

        assertEquals("稳盈 已结算", productRow());
        assertEquals(120, balance(context(), userId, userId + "-2"), 0.001);
        assertEquals(0, balance(context(), userId, userId + "-17"), 0.001);
        // The settlement reopens from the card's row titled 固收理财利息收入 and still shows the principal
        // and the interest.
        FixedFINProductEndActivity settled = fromCard(FixedFINProductEndActivity.class, "固收理财利息收入");
        assertEquals("10000.00", text(settled, R.id.ffp_money));
        assertEquals("120.00", text(settled, R.id.ffp_interest));
    }

    @Test
    public void refusesAnEmptyAmount() {
        addProduct();
        FixedFINProductAdditionActivity addition = act(FixedFINProductAdditionActivity.class, 0);
        // Saving with the amount left blank shows a toast and writes nothing, so the card stays at
        // the -10000 from addProduct.
        addition.findViewById(R.id.ffp_save).performClick();
        settle();

        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        assertEquals(-10000, balance(context(), userId, userId + "-2"), 0.001);
    }
}
