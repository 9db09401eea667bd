/*
 * Deletes expense projects from the project management screen, reached from a claim's detail
 * through its project dialog. A project with no claims goes at once. A project holding a claim
 * first asks in a dialog and goes only after its ok, after which the cash balance shows nothing
 * left of the claim.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.ExpenseActivityTest.addProject;
import static com.lormevio.accounting.jz.ExpenseActivityTest.claim;
import static com.lormevio.accounting.jz.ExpenseActivityTest.saveClaim;
import static com.lormevio.accounting.jz.ExpenseChargeDetailActivityTest.openProjectDialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.charge.ChargeTestCase;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * ChargeTestCase supplies the userId, the cash account, db() and balance used here.
 */
public class EPManageActivityTest extends ChargeTestCase {

    /**
     * Taps the project and its delete option.
     */
    private static void delete(ListView projects, String name) {
        // The delete option is in the dialog the project tap opens and is found by its text.
        shadowOf(projects).clickFirstItemContainingText(name);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.option_list)).clickFirstItemContainingText("删除");
        settle();
    }

    @Test
    public void anEmptyProjectIsDeletedAndOneWithClaimsOnceAsked() throws Exception {
        addProject(context(), userId, "展会", "2026-03-01");
        ExpenseProject trip = addProject(context(), userId, "出差", "2026-05-01");
        ExpenseCharge ticket = saveClaim(context(), row(db().getExpenseChargeDao(), new ExpenseCharge(),
                claim(userId, "1002", 200, "2026-05-02", trip, "机票")));
        // the project dialog of a claim opens it from its 项目管理 row
        ActivityController<ExpenseChargeDetailActivity> detail = open(ExpenseChargeDetailActivity.class,
                ExpenseChargeDetailActivity.getStartIntent(context(), ticket.getId()));
        openProjectDialog(detail.get()).findViewById(R.id.ll_edit).performClick();
        ActivityController<EPManageActivity> controller = open(EPManageActivity.class,
                shadowOf(detail.get()).getNextStartedActivity());
        ListView projects = controller.get().findViewById(R.id.lv_project);
        assertEquals(2, projects.getAdapter().getCount());

        delete(projects, "展会");
        assertEquals(1, projects.getAdapter().getCount());
        delete(projects, "出差");
        // The project with the 200 claim is still listed: only the confirmation dialog has opened.
        assertEquals(1, projects.getAdapter().getCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        settle();
        // After ok the project is gone and, by the balance check, so is its claim; cash is back at
        // 0.
        assertEquals(0, projects.getAdapter().getCount());
        assertEquals(0, balance(cash), 0.001);
        // The manage screen is destroyed before the detail screen that started it.
        controller.destroy();
        detail.destroy();
    }
}
