/*
 * Opens a claim's screen from its start intent and checks three things: edits made through its
 * project and type dialogs reach storage, and settling on ExpenseSettleActivity ends the claim and
 * moves the balances. Claims are written first with the ExpenseActivityTest helpers. Each check
 * that depends on storage either reads the claim back through the DAO or reopens the screen, so a
 * change that touched only the view would fail.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.ExpenseActivityTest.addProject;
import static com.lormevio.accounting.jz.ExpenseActivityTest.claim;
import static com.lormevio.accounting.jz.ExpenseActivityTest.saveClaim;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.charge.ChargeTestCase;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The claim's screen, the project and type dialogs that it hosts, and settling the claim.
 */
public class ExpenseChargeDetailActivityTest extends ChargeTestCase {

    /**
     * Taps the claim's project row, which lists the user's open projects in the dialog.
     */
    static Dialog openProjectDialog(Activity activity) {
        // settle lets the dialog's project list fill before the latest dialog is returned.
        activity.findViewById(R.id.tv_project).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    static View projectRow(Dialog dialog, String name) {
        // Finds a project's row by name inside the dialog's own list, not the screen's list.
        return AddRecordActivityTest.row((RecyclerView) dialog.findViewById(R.id.rv_project), name);
    }

    @Test
    public void pickingAProjectInTheDialogStoresIt() throws Exception {
        ExpenseProject trip = addProject(context(), userId, "出差", "2026-05-01");
        addProject(context(), userId, "培训", "2026-04-01");
        ExpenseCharge ticket = saveClaim(context(), row(db().getExpenseChargeDao(), new ExpenseCharge(),
                claim(userId, "1002", 200, "2026-05-02", trip, "机票")));

        // a claim's row in the expense lists opens it
        ActivityController<ExpenseChargeDetailActivity> controller = open(ExpenseChargeDetailActivity.class,
                ExpenseChargeDetailActivity.getStartIntent(context(), ticket.getId()));
        ExpenseChargeDetailActivity activity = controller.get();
        assertEquals("200.00", text(activity, R.id.tv_money));
        assertEquals("出差", text(activity, R.id.tv_project));

        Dialog dialog = openProjectDialog(activity);
        // Two open projects give three rows in the dialog.
        assertEquals(3, ((RecyclerView) dialog.findViewById(R.id.rv_project)).getAdapter().getItemCount());
        // Only the claim's current project carries the check mark.
        assertEquals(View.VISIBLE, projectRow(dialog, "出差").findViewById(R.id.iv_check).getVisibility());
        assertEquals(View.GONE, projectRow(dialog, "培训").findViewById(R.id.iv_check).getVisibility());
        // A pick closes the dialog and is written at once, which the DAO read below confirms.
        projectRow(dialog, "培训").performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("培训", text(activity, R.id.tv_project));
        assertEquals("培训", daos.getExpenseChargeDao().queryExpenseCharge(context(), ticket.getId()).blockingGet()
                .getProject().getpName());
        controller.destroy();
    }

    @Test
    public void pickingATypeInTheDialogStoresIt() throws Exception {
        ExpenseCharge taxi = saveClaim(context(), row(db().getExpenseChargeDao(), new ExpenseCharge(),
                claim(userId, "1002", 30, "2026-05-03", null, "打车")));
        ActivityController<ExpenseChargeDetailActivity> controller = open(ExpenseChargeDetailActivity.class,
                ExpenseChargeDetailActivity.getStartIntent(context(), taxi.getId()));
        // an expense category's claim is out until a type is picked
        assertEquals("支出", text(controller.get(), R.id.tv_type));
        // The rl_in choice in the type dialog is the one that changes what the reopened screen
        // shows.
        controller.get().findViewById(R.id.tv_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_in).performClick();
        settle();
        // The screen is destroyed and reopened after the pick, so the type it shows must come from
        // storage and not from the old view.
        controller.destroy();

        controller = open(ExpenseChargeDetailActivity.class,
                ExpenseChargeDetailActivity.getStartIntent(context(), taxi.getId()));
        assertEquals("收入", text(controller.get(), R.id.tv_type));
        controller.destroy();
    }

    @Test
    public void anOpenClaimIsSettledWithABadDebt() throws Exception {
        ExpenseCharge lunch = saveClaim(context(), row(db().getExpenseChargeDao(), new ExpenseCharge(),
                claim(userId, "1001", 80, "2026-05-04", null, "午饭")));
        ActivityController<ExpenseChargeDetailActivity> controller = open(ExpenseChargeDetailActivity.class,
                ExpenseChargeDetailActivity.getStartIntent(context(), lunch.getId()));
        // The settle button starts ExpenseSettleActivity. Robolectric only records the started
        // intent, so the test takes it from the shadow and opens it by hand.
        controller.get().findViewById(R.id.btn_settle).performClick();
        ActivityController<ExpenseSettleActivity> settling = open(ExpenseSettleActivity.class,
                shadowOf(controller.get()).getNextStartedActivity());
        ((EditText) settling.get().findViewById(R.id.et_extra)).setText("-5");
        // Saving with an extra of -5 records a bad debt of 5 on the 80 claim.
        settling.get().findViewById(R.id.btn_save).performClick();
        settle();
        settling.destroy();
        // 80 paid in cash, 75 came back
        assertEquals(-5, balance(cash), 0.001);
        // Nothing is left owed on the claim account, and the stored claim's iEnd is now 1.
        assertEquals(0, balance(userId + "-9"), 0.001);
        assertEquals(1, daos.getExpenseChargeDao().queryExpenseCharge(context(), lunch.getId()).blockingGet().getiEnd());
        // Pausing and resuming makes the screen reload the settled claim, after which the settle
        // button is hidden.
        controller.pause().resume();
        settle();
        assertEquals(View.GONE, controller.get().findViewById(R.id.btn_settle).getVisibility());
        controller.destroy();
    }
}
