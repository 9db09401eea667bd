/*
 * Tests adding accounts from the fund tab's add button. add() walks the whole flow: it opens the
 * type list from the main screen, taps a type row, fills the name and balance in the dialog and
 * confirms. It returns the type screen, and whether that screen is finishing tells if the save was
 * accepted. openAccount() taps a row on the fund tab and checks that the started screen names that
 * account. Both helpers read the main field, so the test must set server and main before calling
 * them.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.FundFragmentTest.accountRow;
import static com.lormevio.accounting.jz.FundFragmentTest.openFundTab;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.lormevio.accounting.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding accounts from the fund tab's "添加账户".
 */
@Config(qualifiers = "h1200dp")
public class FundAccountTypeActivityTest extends MainScreenTestCase {

    /**
     * Opens the account types from the fund tab, taps the type and saves the name and balance.
     */
    private FundAccountTypeActivity add(String type, String name, String balance) throws Exception {
        // The fund tab is reopened on every call, so add() can run several times in one test; the
        // next started intent is read from the main activity's shadow.
        openFundTab(main.get()).findViewById(R.id.add_account).performClick();
        FundAccountTypeActivity types = open(FundAccountTypeActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).get();
        ExpandableListView list = types.findViewById(R.id.fund_types);
        View row = row(list, type);
        // The position is taken from the row view itself, so the click reports the same row the
        // type's name was found on.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The tap on a type is expected to show an AlertDialog with the name and balance fields;
        // getLatestDialog returns the most recently shown one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.account_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.account_balance)).setText(balance);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The pending work is settled before returning, so the caller's isFinishing and toast
        // checks see the result of the save.
        settle();
        return types;
    }

    /**
     * Taps the account on the fund tab and opens the screen it starts.
     */
    private <T extends Activity> T openAccount(String name, Class<T> screen) throws Exception {
        View row = accountRow(openFundTab(main.get()), name);
        row.performClick();
        T opened = open(screen, shadowOf(main.get()).getNextStartedActivity()).get();
        // Comparing the name on the opened screen guards against a tap that opens a different
        // account than the one asked for.
        assertEquals(name, text(opened.findViewById(android.R.id.content), R.id.account_name));
        return opened;
    }

    @Test
    public void addsACashAccountAndACreditCardWithTheirBalances() throws Exception {
        userWithDefaults(context());
        server = standIn();
        main = openMain(context());
        // A name of a single space is refused as if it were empty: the toast asks for a name and
        // the type screen stays open.
        assertFalse(add("现金", " ", "10").isFinishing());
        assertEquals("请输入账户名称", ShadowToast.getTextOfLatestToast());
        // "现金" already exists among the default accounts, so the duplicate check refuses it.
        assertFalse(add("现金", "现金", "10").isFinishing());
        assertEquals("账户名称已存在", ShadowToast.getTextOfLatestToast());

        assertTrue(add("现金", "钱包", "200").isFinishing());
        // A negative starting balance is accepted for a credit card and is shown later as -500.00.
        assertTrue(add("信用卡", "招商信用卡", "-500").isFinishing());
        View fund = openFundTab(main.get());
        assertEquals("200.00", text(accountRow(fund, "钱包"), R.id.account_left_money));
        assertEquals("-500.00", text(accountRow(fund, "招商信用卡"), R.id.account_left_money));
        // The account type decides the detail screen: a cash account opens
        // NormalAccountDetailActivity, a credit card opens CreditAccountDetailActivity.
        openAccount("钱包", NormalAccountDetailActivity.class);
        openAccount("招商信用卡", CreditAccountDetailActivity.class);
    }
}
