/*
 * Builds a user with default data, then saves charges around period boundaries and reads the curve
 * through the same two steps the report page uses. ConfigStore.getCurveData queries and groups,
 * and FormCurveBuilder.buildCurve turns the stats into one point per period. labels and values
 * flatten the points so one assertion checks a whole series. The static helpers newUser,
 * addMember, saveCharge, books and members are shared by the other report tests.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.dao.ConfigStore;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.DetailedStats;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.ui.FormCurveView2;
import com.lormevio.accounting.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/**
 * The curve's periods as the report page builds them: ConfigStore.getCurveData groups the charges,
 * FormCurveBuilder lays one point per period of the range.
 */
public class FormCurveBuilderTest extends AppTestCase {

    private String userId;

    /** The current user with the app's default books, accounts, bill types and member 我. */
    static String newUser(Context context) throws Exception {
        // Every test works on the app's current user, so the default data is added to that id.
        String userId = JZApp.getCurrentUserId();
        GenerateDefaultUserData.addDefaultData(context, userId);
        return userId;
    }

    /** A second member of the user, saved as the sync saves one; returns its id. */
    static String addMember(Context context, String userId, String name) throws Exception {
        // The id is userId + "-" + name, which keeps one member per name for a given user.
        Member member = new Member(userId + "-" + name, name, userId, "#4aa4e6", new Date(), 0, 0);
        DBHelper.getInstance(context).getMemberDao().create(member);
        return member.getMemberId();
    }

    /**
     * Saves a charge of the user's daily book in cash as the recording screen does, the money
     * shared evenly by the members given (by 我 when none is).
     */
    static void saveCharge(Context context, String userId, String billId, String day, double money, String... memberIds) {
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUserId(userId);
        charge.setBillId(billId);
        charge.setBooksId(userId);
        // Every charge is paid from account userId + "-1" in the daily book (booksId = userId).
        charge.setFundAccount(new FundAccount(userId + "-1"));
        charge.setMoney(money);
        charge.setDate(DateUtil.parseDate(day));
        // With no member given, the whole charge goes to userId + "-0", the member 我.
        String[] members = memberIds.length == 0 ? new String[]{userId + "-0"} : memberIds;
        List<MemberCharge> shares = new ArrayList<>();
        for (String memberId : members) {
            // The money is split evenly with no rounding: 30 between two members gives 15 each.
            shares.add(new MemberCharge(charge, new Member(memberId), money / members.length));
        }
        charge.setMemberCharges(shares);
        // Blocking until the save finishes means the queries that follow already see the charge.
        DaoProvider.getInstance().getDataSync().saveCharge(context, charge, true).blockingGet();
    }

    static ArrayList<AccountBook> books(Context context, String userId) {
        return new ArrayList<>(DaoProvider.getInstance().getConfigStore().getFormBooks(context, false, userId).blockingGet());
    }

    static ArrayList<FormMember> members(Context context, String userId) {
        return new ArrayList<>(DaoProvider.getInstance().getConfigStore().getFormMembers(context, false, userId).blockingGet());
    }

    @Before
    public void setUp() throws Exception {
        userId = newUser(context());
    }

    /** The curve as FormsFragment2 builds it: all books and members, total or by member. */
    private FormCurveBuilder.MemberCurveData curve(String start, String end, int cycle, boolean total, int type) {
        Date st = DateUtil.parseDate(start);
        Date ed = DateUtil.parseDate(end);
        ArrayList<FormMember> members = members(context(), userId);
        ConfigStore store = DaoProvider.getInstance().getConfigStore();
        // The same arguments go to both steps. The query and the builder must agree on range,
        // cycle, total and type, or the points would not match the grouped stats.
        DetailedStats stats = store.getCurveData(context(), false, userId, books(context(), userId), members, st, ed, total, cycle, type).blockingGet();
        return FormCurveBuilder.buildCurve(stats, total, st, ed, cycle, members, type).get();
    }

    private static String labels(FormCurveBuilder.MemberCurveData curve) {
        StringBuilder sb = new StringBuilder();
        for (FormCurveView2.LineData point : curve.points) {
            sb.append(sb.length() > 0 ? " | " : "").append(point.label);
        }
        return sb.toString();
    }

    private static String values(FormCurveBuilder.MemberCurveData curve, String key) {
        StringBuilder sb = new StringBuilder();
        for (FormCurveView2.LineData point : curve.points) {
            sb.append(sb.length() > 0 ? " " : "").append(point.values.get(key));
        }
        return sb.toString();
    }

    @Test
    public void weeksBeginOnMondayAcrossTheYearEnd() {
        saveCharge(context(), userId, "1001", "2024-12-29", 10); // Sunday
        saveCharge(context(), userId, "1001", "2024-12-30", 20); // Monday
        saveCharge(context(), userId, "1002", "2025-01-01", 5);
        saveCharge(context(), userId, "2001", "2025-01-05", 100); // Sunday
        saveCharge(context(), userId, "1001", "2025-01-06", 7);

        // The range starts and ends on Wednesdays: its first and last weeks are whole weeks.
        FormCurveBuilder.MemberCurveData curve = curve("2024-12-25", "2025-01-08", 2, true, 2);
        // Cycle 2 gives weeks. The range 12.25–01.08 touches three Monday-to-Sunday weeks, each
        // labelled by its whole span across the year end.
        assertEquals(3, curve.count);
        assertEquals("1周：12.23~12.29 | 2周：12.30~01.05 | 3周：01.06~01.12", labels(curve));
        // Week 2 holds 20 on 12.30 and 5 on 01.01, so its expense is 25. With 100 of income its
        // balance is 75, and the other weeks carry only their expense as a negative balance.
        assertEquals("10.0 25.0 7.0", values(curve, "支出"));
        assertEquals("0.0 100.0 0.0", values(curve, "收入"));
        assertEquals("-10.0 75.0 -7.0", values(curve, "结余"));
        assertEquals("12.30~01.05", curve.axisLabels.get(1).line1);
    }

    @Test
    public void daysMonthsAndYearsSplitAtTheirBoundaries() {
        saveCharge(context(), userId, "1001", "2023-12-31", 8);
        saveCharge(context(), userId, "1001", "2024-01-01", 4);
        saveCharge(context(), userId, "1002", "2024-01-31", 6);
        saveCharge(context(), userId, "1001", "2024-02-01", 3);
        saveCharge(context(), userId, "1001", "2024-02-29", 2);
        saveCharge(context(), userId, "2001", "2024-03-01", 50);

        // Cycle 1 gives days. Days with no charge still get a point at 0.0, so the range has four
        // points.
        FormCurveBuilder.MemberCurveData days = curve("2023-12-30", "2024-01-02", 1, true, 0);
        assertEquals("2023年12月30日 | 2023年12月31日 | 2024年01月01日 | 2024年01月02日", labels(days));
        assertEquals("0.0 8.0 4.0 0.0", values(days, "支出"));

        // Cycle 3 gives months: December 8, January 4 + 6 = 10, February 3 + 2 = 5 (29 February
        // counts), and March has only the 50 of income.
        FormCurveBuilder.MemberCurveData months = curve("2023-12-15", "2024-03-10", 3, true, 2);
        assertEquals("2023年12月 | 2024年01月 | 2024年02月 | 2024年03月", labels(months));
        assertEquals("8.0 10.0 5.0 0.0", values(months, "支出"));
        assertEquals("0.0 0.0 0.0 50.0", values(months, "收入"));

        // Cycle 4 gives years: 2024 holds 4 + 6 + 3 + 2 = 15 of expense and 50 of income, so its
        // balance is 35.
        FormCurveBuilder.MemberCurveData years = curve("2023-12-15", "2024-03-10", 4, true, 2);
        assertEquals("2023年 | 2024年", labels(years));
        assertEquals("8.0 15.0", values(years, "支出"));
        assertEquals("-8.0 35.0", values(years, "结余"));
        assertEquals("2024年", years.axisLabels.get(1).line1);
    }

    @Test
    public void memberCurveGivesEachMemberItsShareInItsWeek() throws Exception {
        String xiaoming = addMember(context(), userId, "小明");
        saveCharge(context(), userId, "1001", "2024-03-04", 30, userId + "-0", xiaoming);
        saveCharge(context(), userId, "1002", "2024-03-10", 10); // Sunday, 我 alone
        saveCharge(context(), userId, "2001", "2024-03-11", 100, xiaoming);

        // Passing false for total gives one series a member, keyed by member name; type 0 carries
        // expense only.
        FormCurveBuilder.MemberCurveData expense = curve("2024-03-04", "2024-03-17", 2, false, 0);
        assertEquals("我 小明", expense.legends.get(0).key + " " + expense.legends.get(1).key);
        // In week one 我 has 15 (half of 30) plus the 10 charged on Sunday, so 25; 小明 has the other
        // 15.
        assertEquals("25.0 0.0", values(expense, "我"));
        assertEquals("15.0 0.0", values(expense, "小明"));

        FormCurveBuilder.MemberCurveData balance = curve("2024-03-04", "2024-03-17", 2, false, 2);
        assertEquals("-25.0 0.0", values(balance, "我"));
        // 小明's income of 100 falls on Monday 03.11, which starts the second week, so only that
        // week's balance turns positive.
        assertEquals("-15.0 100.0", values(balance, "小明"));
    }
}
