/*
 * Opens the curve item detail screen for one expense category over March, as the curve's adapter
 * does. It checks the per-week rows, the totals and the expansion of a week into its charges,
 * using the list helpers of Form2BillFlowActivityTest. A second test opens the screen with no
 * charges and feeds it a picked custom range.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.Form2BillFlowActivityTest.rows;
import static com.lormevio.accounting.jz.Form2BillFlowActivityTest.texts;
import static com.lormevio.accounting.jz.Form2BillFlowActivityTest.waitForRows;
import static com.lormevio.accounting.jz.FormCurveBuilderTest.books;
import static com.lormevio.accounting.jz.FormCurveBuilderTest.members;
import static com.lormevio.accounting.jz.FormCurveBuilderTest.newUser;
import static com.lormevio.accounting.jz.FormCurveBuilderTest.saveCharge;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.util.DateUtil;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Form2CurveItemDetailActivityTest extends AppTestCase {

    @Test
    public void showsTheCategorysWeeksOfTheMonthAndExpandsOneIntoItsCharges() throws Exception {
        String userId = newUser(context());
        saveCharge(context(), userId, "1001", "2024-03-04", 20);
        saveCharge(context(), userId, "1001", "2024-03-06", 30);
        saveCharge(context(), userId, "1002", "2024-03-06", 10);
        // Sunday is the last day of the week of 03.04, so this 5 joins that week and not the next.
        saveCharge(context(), userId, "1001", "2024-03-10", 5); // Sunday
        saveCharge(context(), userId, "1001", "2024-03-20", 15);
        saveCharge(context(), userId, "1001", "2024-04-02", 25);

        // As Form2CurveAdapter opens the expense category 餐饮 of the curve's March group.
        Intent intent = Form2CurveItemDetailActivity.newIntent(context(), false, userId, books(context(), userId),
                members(context(), userId), DateUtil.parseDate("2024-03-01"), DateUtil.parseDate("2024-03-31"), 1, "餐饮",
                0xfffc7a60);
        Form2CurveItemDetailActivity activity = Robolectric.buildActivity(Form2CurveItemDetailActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.form_list);
        // Three items: a head at position 0 and the two weeks that have 1001 charges, so rows are
        // read from position 1.
        waitForRows(list, 3);

        assertEquals("餐饮", activity.getTitle().toString());
        // A month's range is shown by week, newest first: money, share of the range, largest charge.
        assertEquals("周", texts(activity.findViewById(R.id.form_header_date)));
        // Week of 03.04: 20 + 30 + 5 = 55, largest 30. Week of 03.18: 15. Out of 70 these are
        // 78.6% and 21.4%. The 1002 charge and the April one are outside the query.
        assertEquals(Arrays.asList("03.18-03.24\n2024年 15.00 21.4% 15.00", "03.04-03.10\n2024年 55.00 78.6% 30.00"),
                rows(list, 1));
        assertEquals("70.00 100.0% 30.00", texts(activity.findViewById(R.id.form_total_money)) + " "
                + texts(activity.findViewById(R.id.form_total_percent)) + " " + texts(activity.findViewById(R.id.form_max_money)));

        // Position 2 is the week of 03.04. Expanding it adds a day header and a charge row for
        // each of its three days, so 3 + 6 = 9 items.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitForRows(list, 9);
        assertEquals(Arrays.asList("03.04-03.10\n2024年 55.00 78.6% 30.00", "03月10日 周日 5.00", "餐饮 -5.00",
                "03月06日 周三 30.00", "餐饮 -30.00", "03月04日 周一 20.00", "餐饮 -20.00"), rows(list, 2));
    }

    @Test
    public void aUserWithoutChargesPicksACustomRange() throws Exception {
        String userId = newUser(context());
        Intent intent = Form2CurveItemDetailActivity.newIntent(context(), false, userId, books(context(), userId),
                members(context(), userId), DateUtil.parseDate("2024-03-01"), DateUtil.parseDate("2024-03-31"), 1, "餐饮",
                0xfffc7a60);
        Form2CurveItemDetailActivity activity = Robolectric.buildActivity(Form2CurveItemDetailActivity.class, intent).setup().get();
        activity.findViewById(R.id.form_date_range_sel).performClick();
        // The result is sent straight back to the screen as milliseconds under the keys the screen
        // reads, with no picker activity built.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("RESULT_START_DATE", DateUtil.parseDate("2024-03-04").getTime())
                .putExtra("RESULT_END_DATE", DateUtil.parseDate("2024-03-10").getTime()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form_date_range_title).getVisibility());
    }
}
