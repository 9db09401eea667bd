package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.ExpenseActivityTest.addProject;
import static com.lormevio.accounting.jz.ExpenseActivityTest.claim;
import static com.lormevio.accounting.jz.ExpenseActivityTest.saveClaim;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.charge.ChargeTestCase;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The claim's screen and the project dialog that it hosts.
 */
public class ExpenseChargeDetailActivityTest extends ChargeTestCase {

    /**
     * Taps the claim's project row, which lists the user's open projects in the dialog.
     */
    static Dialog openProjectDialog(Activity activity) {
        activity.findViewById(R.id.tv_project).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    static View projectRow(Dialog dialog, String name) {
        return AddRecordActivityTest.row((RecyclerView) dialog.findViewById(R.id.rv_project), name);
    }

    @Test
    public void pickingAProjectInTheDialogReportsIt() throws Exception {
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
        assertEquals(3, ((RecyclerView) dialog.findViewById(R.id.rv_project)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, projectRow(dialog, "出差").findViewById(R.id.iv_check).getVisibility());
        assertEquals(View.GONE, projectRow(dialog, "培训").findViewById(R.id.iv_check).getVisibility());
        projectRow(dialog, "培训").performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("培训", text(activity, R.id.tv_project));
        controller.destroy();
    }
}
