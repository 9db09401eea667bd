/*
 * Covers the screen that adds an expense project. It is reached from the "添加项目" row of the project
 * dialog, on a claim's detail screen or on the claim form. A name is saved trimmed, with today's
 * date or the day picked on tv_date, and a blank name is refused with a toast. After a save, the
 * dialog that opened the screen lists the new project, and picking it assigns it. The user id,
 * database and DAOs come from ChargeTestCase, and each activity is destroyed at the end of its
 * test.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickDay;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.ExpenseActivityTest.claim;
import static com.lormevio.accounting.jz.ExpenseActivityTest.saveClaim;
import static com.lormevio.accounting.jz.ExpenseChargeDetailActivityTest.openProjectDialog;
import static com.lormevio.accounting.jz.ExpenseChargeDetailActivityTest.projectRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.charge.ChargeTestCase;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AddProjectActivityTest extends ChargeTestCase {

    /**
     * Types the name and taps save, then settles so the write ends before projects() reads the
     * store.
     */
    private static void save(AddProjectActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.et_name)).setText(name);
        activity.findViewById(R.id.btn_save).performClick();
        settle();
    }

    /**
     * The user's stored projects, read synchronously.
     */
    private List<ExpenseProject> projects() {
        return daos.getExpenseProjectDao().getUserExpenseProjects(context(), userId).blockingGet();
    }

    @Test
    public void theDialogsLastRowAddsAProjectThatItThenLists() throws Exception {
        ExpenseCharge claim = saveClaim(context(), row(db().getExpenseChargeDao(), new ExpenseCharge(),
                claim(userId, "1002", 200, "2026-05-02", null, "机票")));
        ActivityController<ExpenseChargeDetailActivity> detail = open(ExpenseChargeDetailActivity.class,
                ExpenseChargeDetailActivity.getStartIntent(context(), claim.getId()));
        // The add row starts AddProjectActivity plainly; its component is checked before the
        // screen is opened from that intent.
        projectRow(openProjectDialog(detail.get()), "添加项目").performClick();
        Intent opened = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(AddProjectActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<AddProjectActivity> controller = open(AddProjectActivity.class, opened);
        // The leading and trailing spaces are stripped, as the stored name 年会 shows.
        save(controller.get(), " 年会 ");
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        List<ExpenseProject> stored = projects();
        assertEquals(1, stored.size());
        assertEquals("年会", stored.get(0).getpName());
        // Without a picked date the project is dated today, compared by day only.
        assertEquals(DateUtil.formatDate(new Date()), DateUtil.formatDate(stored.get(0).getpDate()));

        // Reopening the dialog lists the new project, and tapping it sets it on the claim's
        // tv_project.
        projectRow(openProjectDialog(detail.get()), "年会").performClick();
        settle();
        assertEquals("年会", AddRecordActivityTest.text(detail.get(), R.id.tv_project));
        detail.destroy();
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        ActivityController<AddProjectActivity> controller = open(AddProjectActivity.class,
                new Intent(context(), AddProjectActivity.class));
        // A name of only spaces counts as empty once trimmed.
        save(controller.get(), "  ");
        assertEquals("请输入项目名称", ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().isFinishing());
        // The refused save leaves the screen open and stores nothing.
        assertTrue(projects().isEmpty());
        controller.destroy();
    }

    @Test
    public void aProjectAddedFromTheClaimFormOnAnEarlierDayHoldsItsClaimsAndIsRenamed() throws Exception {
        ActivityController<ExpenseActivity> expense = open(ExpenseActivity.class,
                new Intent(context(), ExpenseActivity.class));
        ExpenseActivity form = expense.get();
        form.findViewById(R.id.btn_add).performClick();
        projectRow(openProjectDialog(form), "添加项目").performClick();
        ActivityController<AddProjectActivity> controller = open(AddProjectActivity.class,
                shadowOf(form).getNextStartedActivity());
        // The date line reads 立项日期： followed by today until a day is picked.
        assertEquals("立项日期：" + DateUtil.formatDate(new Date()), text(controller.get(), R.id.tv_date));
        // Months count from 0, so 2025, 4, 1 is 2025-05-01.
        pickDay(controller.get().findViewById(R.id.tv_date), 2025, 4, 1);
        save(controller.get(), "出差");
        controller.destroy();

        ((EditText) form.findViewById(R.id.money)).setText("200");
        // The claim is dated 2025-05-02 in the form's ll_add section, a day after the project's
        // date.
        pickDay(form.findViewById(R.id.ll_add).findViewById(R.id.tv_date), 2025, 4, 2);
        projectRow(openProjectDialog(form), "出差").performClick();
        form.findViewById(R.id.btn_save).performClick();
        settle();
        expense.destroy();

        ExpenseProject trip = projects().get(0);
        // The project keeps the picked day, not the day it was saved.
        assertEquals("2025-05-01", DateUtil.formatDate(trip.getpDate()));
        ActivityController<ExpenseProjectDetailActivity> detail = open(ExpenseProjectDetailActivity.class,
                ExpenseProjectDetailActivity.newIntent(context(), trip.getPid(), false));
        // Renaming from the project's detail screen updates the stored name.
        ExpenseProjectDetailActivityTest.rename(detail.get(), "差旅");
        assertEquals("差旅", projects().get(0).getpName());
        detail.destroy();
    }
}
