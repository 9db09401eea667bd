/*
 * Tests the bill type picker that is opened for a budget: which types a tap selects, and what
 * string the screen returns when confirmed.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SelectBillTypeActivityTest extends AppTestCase {

    /**
     * Opens the screen on a budget's types, lets the user act on it, confirms and returns the
     * selection it gives back.
     */
    private String choose(String budgetTypes, String tapRow, int tapView) {
        // budgetTypes is the comma-separated preselection. The last argument of createIntent is
        // false in every call here.
        ActivityController<SelectBillTypeActivity> controller = open(SelectBillTypeActivity.class,
                SelectBillTypeActivity.createIntent(context(), budgetTypes, false));
        SelectBillTypeActivity activity = controller.get();
        // Either a named row is tapped, or a view is tapped by its id. tapView is ignored whenever
        // tapRow is given, so callers pass 0.
        if (tapRow != null) {
            row((ViewGroup) activity.findViewById(R.id.bill_type_list), tapRow).performClick();
        } else {
            activity.findViewById(tapView).performClick();
        }
        // Confirming finishes the screen with a result intent, and the selection is read from that
        // intent before the controller is destroyed.
        activity.findViewById(R.id.select_bill_ok).performClick();
        assertTrue(activity.isFinishing());
        String selection = shadowOf(activity).getResultIntent()
                .getStringExtra(SelectBillTypeActivity.EXTRA_BILL_TYPE_LIST);
        controller.destroy();
        return selection;
    }

    @Test
    public void returnsTheChosenTypesOrAllOfThem() throws Exception {
        userWithDefaults(context());
        // Tapping 交通, which is not selected, adds 1002 to the preselected 1001.
        assertEquals("1001,1002", choose("1001", "交通", 0));
        // Tapping the selected 餐饮 removes 1001, which leaves only 1002.
        assertEquals("1002", choose("1001,1002", "餐饮", 0));
        // Tapping the select-all view returns VALUE_ALL in place of a list of ids.
        assertEquals(SelectBillTypeActivity.VALUE_ALL, choose("1001", null, R.id.fl_select_all));
    }
}
