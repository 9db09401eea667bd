/*
 * Seeds two charges for today and one for yesterday, then opens the day list the way the accounts
 * screen's calendar button does. Checks today's header totals and that tapping a row opens that
 * charge's detail.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.shows;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DayChargeActivityTest extends AppTestCase {

    @Test
    public void listsTodaysChargesWithTheirTotalsAndOpensOne() throws Exception {
        String userId = userWithDefaults(context());
        String today = DateUtil.formatDate(new Date());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // lunch is kept so its id can be matched against the intent the tap starts.
        UserCharge lunch = saveCharge(context(), userId, "1001", userId + "-1", 30, today, "午饭", null);
        // This 100 counts as income in the header.
        saveCharge(context(), userId, "2001", userId + "-1", 100, today, null, null);
        saveCharge(context(), userId, "1002", userId + "-1", 8, DateUtil.formatDate(yesterday.getTime()), null, null);

        // AccountFragment opens it from its calendar button
        ActivityController<DayChargeActivity> controller = open(DayChargeActivity.class,
                new Intent(context(), DayChargeActivity.class));
        RecyclerView list = controller.get().findViewById(R.id.day_charge_list);
        // A header row plus today's two charges; yesterday's 8 is left out.
        assertEquals(3, list.getAdapter().getItemCount());
        TextView header = list.getChildAt(0).findViewById(R.id.day_total);
        // Income of 100 less expense of 30 gives +70.00.
        assertEquals("+70.00", header.getText().toString());
        assertEquals("收入: 100.00", ((TextView) list.getChildAt(0).findViewById(R.id.day_in)).getText().toString());
        assertEquals("支出: 30.00", ((TextView) list.getChildAt(0).findViewById(R.id.day_out)).getText().toString());
        assertFalse(shows(list, "交通"));

        row(list, "餐饮").performClick();
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ChargeDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The detail screen receives the id of the tapped charge under PARAM_CHARGE_ID.
        assertEquals(lunch.getChargeId(), opened.getStringExtra("PARAM_CHARGE_ID"));
        // Destroying the controller ends the activity so it does not outlive the test.
        controller.destroy();
    }
}
