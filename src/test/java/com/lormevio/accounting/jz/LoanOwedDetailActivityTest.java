/*
 * Checks the detail screen of a lent loan after part of it came back. A 1000 loan from cash gets a
 * receipt of 200 with 10 of interest, and the screen is then reached through the main screen and
 * the lending account's list. Its static helpers drive the screen for other tests: change taps an
 * option of the change dialog, and openChange taps a row of the change list. Both return the
 * intent the detail screen started, for the caller to open with Robolectric.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.LoanOwedRecordActivityTest.lendToWang;
import static com.lormevio.accounting.jz.LoanOwedRecordActivityTest.openLoan;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.util.DateUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The loan of 1000 to 小王, of which 200 came back with 10 of interest, opened from its row on
 * the lending account's screen.
 */
@Config(qualifiers = "h1200dp")
public class LoanOwedDetailActivityTest extends MainScreenTestCase {

    /**
     * Taps the option (additional, receive_refund) of the detail screen's change dialog; returns
     * the screen it starts.
     */
    static Intent change(LoanOwedDetailActivity detail, int option) {
        // The dialog must be shown first, since the option's view is looked up in the latest
        // dialog.
        detail.findViewById(R.id.change_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    /**
     * Taps the row of the detail screen's change list that shows the title.
     */
    static Intent openChange(LoanOwedDetailActivity detail, String title) {
        ListView changes = detail.findViewById(R.id.change_list);
        // row finds the list's child that shows the title; performItemClick with its position goes
        // through the list's item listener the way a tap would.
        View item = row(changes, title);
        changes.performItemClick(item, changes.getPositionForView(item), 0);
        return shadowOf(detail).getNextStartedActivity();
    }

    /**
     * Types into the EditText with that id; the cast fails if the view is of any other kind.
     */
    static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void showsTheLoanWithItsChangesAmountsAndInterest() throws Exception {
        String userId = userWithDefaults(context());
        LoanOwed loan = lendToWang(context(), userId);
        // 200 comes back into cash on 2024-06-01 with 10 of interest and a memo; the call has to
        // write at least one row.
        assertTrue(DaoProvider.getInstance().getReportQuery().generateChangeCharge(context(), loan,
                new FundAccount(userId + "-1"), DateUtil.parseDate("2024-06-01"), 200, 10, "还了一部分").blockingGet() > 0);
        server = standIn();
        main = openMain(context());
        LoanOwedDetailActivity activity = openLoan(main);

        assertEquals("小王", text(activity, R.id.loan_owed_person));
        assertEquals("1000.00", text(activity, R.id.loan_owed_money));
        // What is left is the 1000 lent less the 200 received.
        assertEquals("800.00", text(activity, R.id.loan_owed_left_money));
        assertEquals("已收利息", text(activity, R.id.interest_money_type));
        assertEquals("10.00", text(activity, R.id.interest_money));
        // 1000 for the 31 days to June at 5% a year, then 800 for the 183 days to the due date
        assertEquals("预期利息", text(activity, R.id.text_interest));
        // Over a 365-day year the two parts come to about 4.25 and 20.05, which together show as
        // 24.30.
        assertEquals("24.30", text(activity, R.id.total_interest));
        assertEquals("2024-12-01", text(activity, R.id.date_end));
        // Three changes: the opening lend, the receipt and the interest income, each found below
        // by its title.
        assertEquals("变更记录:3条", text(activity, R.id.change_count));
        ViewGroup changes = activity.findViewById(R.id.change_list);
        assertEquals("1000.00", MainActivityTest.text(row(changes, "借出款"), R.id.money));
        assertEquals("200.00", MainActivityTest.text(row(changes, "收款"), R.id.money));
        assertEquals("2024-06-01", MainActivityTest.text(row(changes, "收款"), R.id.date));
        assertEquals("10.00", MainActivityTest.text(row(changes, "利息收入"), R.id.money));
        // the photo area's add tile keeps its icon's size
        ImageView addPhoto = (ImageView) ((ViewGroup) activity.findViewById(R.id.rv_images)).getChildAt(0);
        assertEquals(ImageView.ScaleType.CENTER, addPhoto.getScaleType());
    }
}
