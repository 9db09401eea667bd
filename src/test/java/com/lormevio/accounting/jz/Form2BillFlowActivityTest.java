/*
 * Saves six charges for a user and a second member 小明, then opens the bill flow screen either as a
 * category flow or as a member flow. Each test waits for the worker thread to fill the
 * RecyclerView and reads it, and the summary ListView, as space-joined text. waitForRows, rows and
 * texts are static so that the other report tests reuse them.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FormCurveBuilderTest.addMember;
import static com.lormevio.accounting.jz.FormCurveBuilderTest.books;
import static com.lormevio.accounting.jz.FormCurveBuilderTest.members;
import static com.lormevio.accounting.jz.FormCurveBuilderTest.newUser;
import static com.lormevio.accounting.jz.FormCurveBuilderTest.saveCharge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class Form2BillFlowActivityTest extends AppTestCase {

    private String userId;
    private String xiaoming;

    /**
     * Waits (ten seconds at most) for the worker thread's result to fill the list with count rows,
     * then lays the list out tall enough for all of them.
     */
    static void waitForRows(RecyclerView list, int count) throws InterruptedException {
        // Each round waits 20 ms and 500 rounds make ten seconds. Idling the main looper each
        // round lets the posted results reach the adapter.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The count is asserted as at least count, so a timeout fails here and not later in rows.
        assertTrue(list.getAdapter().getItemCount() >= count);
        // A 20000 px tall layout binds a view holder for every row; an off-screen row would have
        // none, and rows would fail on null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /** The texts shown in the list's rows from position first on, one string a row. */
    static List<String> rows(RecyclerView list, int first) {
        List<String> rows = new ArrayList<>();
        for (int i = first; i < list.getAdapter().getItemCount(); i++) {
            // This needs waitForRows to have laid the list out first, since only bound positions
            // have a view holder.
            rows.add(texts(list.findViewHolderForAdapterPosition(i).itemView));
        }
        return rows;
    }

    /** The non-empty texts of the shown text views under view, in layout order. */
    static String texts(View view) {
        // Hidden views add nothing, so labels that are not VISIBLE drop out of the row's text.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView is checked before ViewGroup and returns its text even when empty; the parent
        // loop then skips the empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    sb.append(sb.length() > 0 ? " " : "").append(text);
                }
            }
        }
        return sb.toString();
    }

    private static List<String> summary(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built straight from the adapter with no view to reuse, so the summary
            // list needs no layout.
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    @Before
    public void setUp() throws Exception {
        userId = newUser(context());
        // addMember returns the id userId + "-小明", which the member flow filters on below.
        xiaoming = addMember(context(), userId, "小明");
        saveCharge(context(), userId, "1001", "2024-03-04", 20);
        // The 30 is split between 我 (userId + "-0") and 小明, so each member's share is 15.
        saveCharge(context(), userId, "1001", "2024-03-06", 30, userId + "-0", xiaoming);
        saveCharge(context(), userId, "1002", "2024-03-06", 10);
        saveCharge(context(), userId, "1001", "2024-03-20", 15);
        saveCharge(context(), userId, "1001", "2024-04-02", 25);
        saveCharge(context(), userId, "2001", "2024-04-02", 100, xiaoming);
    }

    @Test
    public void categoryFlowListsTheCategorysChargesOfTheRangeByDay() throws Exception {
        // As PieMemberAdapter opens a category slice of March.
        Intent intent = Form2BillFlowActivity.getCategoryBillIntent(context(), false, userId, books(context(), userId),
                members(context(), userId), DateUtil.parseDate("2024-03-01"), DateUtil.parseDate("2024-03-31"), "1001", "餐饮");
        Form2BillFlowActivity activity = Robolectric.buildActivity(Form2BillFlowActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.form_list);
        // Six items: a day header and a charge row for each of the three March days that have a
        // 1001 charge.
        waitForRows(list, 6);

        assertEquals("餐饮流水", activity.getTitle().toString());
        // Only 1001 charges from March count, giving 20 + 30 + 15 = 65. The 1002 charge and the
        // April one are left out, and rows show the whole charge, not a member's share.
        assertEquals(Arrays.asList("03月20日 周三 -15.00", "餐饮 -15.00", "03月06日 周三 -30.00", "餐饮 -30.00",
                "03月04日 周一 -20.00", "餐饮 -20.00"), rows(list, 0));
        // Each day's share of the category's 65.00 in the range.
        assertEquals(Arrays.asList("20日 23.08% 15.00", "6日 46.15% 30.00", "4日 30.77% 20.00"),
                summary((ListView) activity.findViewById(R.id.form_summary_list)));
    }

    /**
     * A member flow of March and April for 小明 alone: 15 of expense in March and 100 of income in
     * April, grouped by month.
     */
    @Test
    public void memberFlowListsOnlyTheMembersSharesByMonth() throws Exception {
        // As PieMemberAdapter opens a member's row of the balance over March and April.
        ArrayList<FormMember> member = new ArrayList<>();
        for (FormMember m : members(context(), userId)) {
            if (m.memberId.equals(xiaoming)) {
                member.add(m);
            }
        }
        Intent intent = Form2BillFlowActivity.getMemberBillIntent(context(), false, userId, books(context(), userId), member,
                DateUtil.parseDate("2024-03-01"), DateUtil.parseDate("2024-04-30"), xiaoming, 2);
        Form2BillFlowActivity activity = Robolectric.buildActivity(Form2BillFlowActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.form_list);
        waitForRows(list, 2);

        assertEquals("小明流水", activity.getTitle().toString());
        assertEquals(Arrays.asList("04月 2024年 100.00 流入：100.00 流出：0.00", "03月 2024年 -15.00 流入：0.00 流出：15.00"),
                rows(list, 0));
        // Tapping March (position 1) expands it into its day, which adds two rows after the two
        // month rows, hence four.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitForRows(list, 4);
        assertEquals(Arrays.asList("03月06日 周三 -15.00", "餐饮 -15.00"), rows(list, 2));
        // Shares are taken of 100 + 15 = 115: 100 / 115 ≈ 87.0% and 15 / 115 ≈ 13.0%, each with
        // one decimal.
        assertEquals(Arrays.asList("工资  87.0% 100.00", "餐饮  13.0% 15.00"),
                summary((ListView) activity.findViewById(R.id.form_summary_list)));
    }
}
