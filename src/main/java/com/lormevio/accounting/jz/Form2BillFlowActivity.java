/*
 * Shows the charges of one member or one category in a date range, with a summary list above them.
 * The static intent builders put the query inputs into extras, and onCreate reads them back and
 * runs queryCharges inside a Single. It then feeds the rows to BillFlowAdapter, and the summary
 * either to CurveItemAdapter through sumByPeriod for a category or to LineItemAdapter through
 * sumByCategory for a member. queryCharges, sumByPeriod and sumByCategory are static and touch no
 * activity state.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillFlowAdapter;
import com.lormevio.accounting.adapter.CurveItemAdapter;
import com.lormevio.accounting.adapter.LineItemAdapter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.FormCurveItem;
import com.lormevio.accounting.data.FormLineItem;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.functions.Consumer;

/**
 * The charges of one member (with formType 0 expense, 1 income, 2 both) or of one category in a
 * range of the report, as BillFlowAdapter lists them; a tap opens the charge. Above them a member's
 * charges are summed by category (LineItemAdapter) and a category's by day or month
 * (CurveItemAdapter).
 */
public class Form2BillFlowActivity extends BaseActivity {

    private static final String KEY_IS_SAMPLE_DATA = "PARAM_IS_SAMPLE_DATA";
    private static final String KEY_USER_ID = "PARAM_USER_ID";
    private static final String KEY_BOOKS = "PARAM_BOOKS";
    private static final String KEY_MEMBERS = "PARAM_MEMBERS";
    private static final String KEY_START_DATE = "PARAM_START_DATE";
    private static final String KEY_END_DATE = "PARAM_END_DATE";
    private static final String KEY_MEMBER_ID = "PARAM_MEMBER_ID";
    private static final String KEY_FORM_TYPE = "PARAM_FORM_TYPE";
    private static final String KEY_CATEGORY_ID = "PARAM_CATEGORY_ID";
    private static final String KEY_CATEGORY_NAME = "PARAM_CATEGORY_NAME";

    private BillFlowAdapter adapter;

    /**
     * Opens the member view: with no category id, queryCharges filters by this memberId and by
     * formType.
     */
    public static Intent getMemberBillIntent(Context context, boolean isSampleData, String userId, ArrayList<AccountBook> books,
                                             ArrayList<FormMember> members, Date startDate, @Nullable Date endDate, String memberId, int formType) {
        Intent intent = baseIntent(context, isSampleData, userId, books, members, startDate, endDate);
        intent.putExtra(KEY_MEMBER_ID, memberId);
        intent.putExtra(KEY_FORM_TYPE, formType);
        return intent;
    }

    /**
     * Does the same as getMemberBillIntent with the same arguments.
     */
    public static Intent newIntent(Context context, boolean isSampleData, String userId, ArrayList<AccountBook> books,
                                   ArrayList<FormMember> members, Date startDate, @Nullable Date endDate, String memberId, int formType) {
        return getMemberBillIntent(context, isSampleData, userId, books, members, startDate, endDate, memberId, formType);
    }

    /**
     * Opens the category view: a non-null category id filters by that bill id and leaves formType
     * unused, while the member filter falls back to the members list because no memberId is
     * stored.
     */
    public static Intent getCategoryBillIntent(Context context, boolean isSampleData, String userId, ArrayList<AccountBook> books,
                                               ArrayList<FormMember> members, Date startDate, @Nullable Date endDate, String categoryId, String name) {
        Intent intent = baseIntent(context, isSampleData, userId, books, members, startDate, endDate);
        intent.putExtra(KEY_CATEGORY_ID, categoryId);
        intent.putExtra(KEY_CATEGORY_NAME, name);
        return intent;
    }

    /**
     * startDate must not be null, because its getTime is called. A null endDate is stored as the
     * current time, so the range runs to the moment the intent is built, and both dates travel as
     * epoch milliseconds.
     */
    private static Intent baseIntent(Context context, boolean isSampleData, String userId, ArrayList<AccountBook> books,
                                     ArrayList<FormMember> members, Date startDate, @Nullable Date endDate) {
        Intent intent = new Intent(context, Form2BillFlowActivity.class);
        intent.putExtra(KEY_IS_SAMPLE_DATA, isSampleData);
        intent.putExtra(KEY_USER_ID, userId);
        intent.putExtra(KEY_BOOKS, books);
        intent.putExtra(KEY_MEMBERS, members);
        intent.putExtra(KEY_START_DATE, startDate.getTime());
        intent.putExtra(KEY_END_DATE, endDate == null ? System.currentTimeMillis() : endDate.getTime());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form2_bill_flow);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Intent intent = getIntent();
        final boolean sample = intent.getBooleanExtra(KEY_IS_SAMPLE_DATA, false);
        final String userId = intent.getStringExtra(KEY_USER_ID);
        final ArrayList<AccountBook> books = intent.getParcelableArrayListExtra(KEY_BOOKS);
        final ArrayList<FormMember> members = intent.getParcelableArrayListExtra(KEY_MEMBERS);
        final Date start = new Date(intent.getLongExtra(KEY_START_DATE, System.currentTimeMillis()));
        final Date end = new Date(intent.getLongExtra(KEY_END_DATE, System.currentTimeMillis()));
        final String memberId = intent.getStringExtra(KEY_MEMBER_ID);
        // A missing form type defaults to 2, which adds no type filter in queryCharges.
        final int formType = intent.getIntExtra(KEY_FORM_TYPE, 2);
        final String categoryId = intent.getStringExtra(KEY_CATEGORY_ID);
        final String categoryName = intent.getStringExtra(KEY_CATEGORY_NAME);
        String title = categoryName;
        // The title is the category name when one is given, otherwise the name of the member whose
        // id matches (the last match if several do), otherwise empty; the fixed suffix is then
        // appended.
        if (categoryId == null && members != null) {
            for (FormMember member : members) {
                if (member.memberId.equals(memberId)) {
                    title = member.name;
                }
            }
        }
        setTitle((title == null ? "" : title) + getString(R.string.forms_bill_flow));

        adapter = new BillFlowAdapter(this);
        ((RecyclerView) findViewById(R.id.form_list)).setAdapter(adapter);
        final ListView summaryList = (ListView) findViewById(R.id.form_summary_list);
        // The query runs when the Single is subscribed, on the schedulers set by
        // workerSThreadChange; the adapters are only touched in accept.
        addDisposable(Single.create(new SingleOnSubscribe<List<ChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeItemData>> e) throws Exception {
                e.onSuccess(queryCharges(getApplicationContext(), sample, userId, books, members, start, end, categoryId, memberId, formType));
            }
        }).compose(JZApp.<List<ChargeItemData>>workerSThreadChange()).subscribe(new Consumer<List<ChargeItemData>>() {
            @Override
            public void accept(List<ChargeItemData> items) throws Exception {
                adapter.setData(items, sample);
                if (categoryId != null) {
                    CurveItemAdapter curveItemAdapter = new CurveItemAdapter(Form2BillFlowActivity.this);
                    if (items.size() > 0) {
                        // The curve takes the category colour of the first (newest) row; with no
                        // rows, setLineColor is not called.
                        curveItemAdapter.setLineColor(parseColor(items.get(0).getTypeColor()));
                    }
                    // Grouping is by day when start and end format to the same month, otherwise by
                    // month: a range inside one month gives one point per day.
                    boolean byDay = DateUtil.getMonthFormat().format(start).equals(DateUtil.getMonthFormat().format(end));
                    curveItemAdapter.setDataWithPeriod(sumByPeriod(items, byDay), true, byDay ? 0 : 2);
                    summaryList.setAdapter(curveItemAdapter);
                } else {
                    LineItemAdapter lineItemAdapter = new LineItemAdapter(Form2BillFlowActivity.this);
                    lineItemAdapter.setData(sumByCategory(items), true);
                    summaryList.setAdapter(lineItemAdapter);
                }
            }
        }));
    }

    /**
     * The charges newest first, each with the money of the chosen members' shares: of memberId,
     * else of the members listed, in the books listed (else the user's own charges).
     */
    static List<ChargeItemData> queryCharges(Context context, boolean sample, String userId, List<AccountBook> books,
                                             List<FormMember> members, Date start, Date end, String categoryId,
                                             String memberId, int formType) throws Exception {
        // Arguments are collected in the order their ? marks appear in the final SQL: member ids
        // inside the subquery, then the two dates, then the book ids or the user id, then the
        // category or type. Moving a clause means moving its arguments with it.
        List<String> args = new ArrayList<>();
        StringBuilder memberSql = new StringBuilder();
        // A single memberId wins over the members list; with neither, the shares of every member
        // of a charge are summed.
        if (!TextUtils.isEmpty(memberId)) {
            memberSql.append(" and cmemberid = ?");
            args.add(memberId);
        } else if (members != null && members.size() > 0) {
            memberSql.append(" and cmemberid in (").append(placeholders(members.size())).append(')');
            for (FormMember member : members) {
                args.add(member.memberId);
            }
        }
        // The subquery sums member shares per charge, skipping rows with operatortype 2. The inner
        // join then drops charges with no matching share, so a charge appears only if a chosen
        // member has a share, and its money is the sum of those shares.
        StringBuilder sql = new StringBuilder("select uc.ichargeid, uc.ibillid, uc.cbooksid, uc.cuserid, uc.cbilldate, uc.cmemo,"
                + " uc.cimgurl, bt.cname, bt.cicoin, bt.ccolor, bt.itype, m.imoney from bk_user_charge uc"
                + " inner join (select ichargeid, sum(imoney) as imoney from bk_member_charge where operatortype != 2")
                .append(memberSql)
                .append(" group by ichargeid) m on m.ichargeid = uc.ichargeid"
                        + " inner join bk_user_bill_type bt on bt.cbillid = uc.ibillid and bt.cbooksid = uc.cbooksid"
                        + " where uc.operatortype != 2 and uc.cbilldate >= ? and uc.cbilldate <= ?");
        // Both ends of the range are inclusive and are compared as formatted strings.
        args.add(DateUtil.getDateFormat().format(start));
        args.add(DateUtil.getDateFormat().format(end));
        // Books, when given, replace the user filter, so charges of any user in those books are
        // included.
        if (books != null && books.size() > 0) {
            sql.append(" and uc.cbooksid in (").append(placeholders(books.size())).append(')');
            for (AccountBook book : books) {
                args.add(book.getBooksId());
            }
        } else {
            sql.append(" and uc.cuserid = ?");
            args.add(userId);
        }
        if (categoryId != null) {
            sql.append(" and uc.ibillid = ?");
            args.add(categoryId);
        } else if (formType == 0 || formType == 1) {
            // formType 0 is the expense tab, which is bill type 1
            sql.append(" and bt.itype = ?");
            args.add(String.valueOf(formType == 0 ? 1 : 0));
        }
        // One row per charge; rows with the same bill date are ordered by clientadddate, newest
        // first.
        sql.append(" group by uc.ichargeid order by uc.cbilldate desc, uc.clientadddate desc");
        // Sample mode runs the same query against SampleDB instead of the user's database.
        DBHelper db = sample ? SampleDB.getInstance(context) : DBHelper.getInstance(context);
        return db.getUserChargeDao().queryRaw(sql.toString(), ChargeItemData.getRowMapper(context),
                args.toArray(new String[args.size()])).getResults();
    }

    private static int parseColor(String color) {
        // A null or empty colour string falls back to a fixed colour instead of being parsed.
        return TextUtils.isEmpty(color) ? 0xFF888888 : MoneyUtils.parseColor(color);
    }

    private static String placeholders(int count) {
        // Returns count marks joined by commas: 3 gives "?,?,?", and both 0 and 1 give a single
        // "?", so callers only pass sizes above zero.
        StringBuilder sb = new StringBuilder("?");
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * One item per day (byDay) or month, in the order of the charges, with its share of the total.
     */
    static List<FormCurveItem> sumByPeriod(List<ChargeItemData> items, boolean byDay) {
        // The LinkedHashMap keeps buckets in the order first met; since charges arrive newest
        // first, the items run from the latest period to the earliest.
        Map<String, double[]> sums = new LinkedHashMap<>();
        Map<String, Date> starts = new LinkedHashMap<>();
        double total = 0;
        for (ChargeItemData item : items) {
            // For monthly buckets the day is set to 1 and the charge's time of day is kept; the
            // bucket key is that moment formatted by getDateFormat.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(item.getDate());
            if (!byDay) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
            }
            String key = DateUtil.getDateFormat().format(calendar.getTime());
            if (!sums.containsKey(key)) {
                // The first charge met in a bucket fixes that bucket's start date.
                sums.put(key, new double[1]);
                starts.put(key, calendar.getTime());
            }
            sums.get(key)[0] += item.getMoney();
            total += item.getMoney();
        }
        List<FormCurveItem> result = new ArrayList<>(sums.size());
        for (Map.Entry<String, double[]> entry : sums.entrySet()) {
            Date start = starts.get(entry.getKey());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            // A month bucket ends on the month's last day: from the 1st, adding one month reaches
            // the next 1st, and subtracting one day steps back whatever the month's length. A day
            // bucket starts and ends on the same date.
            if (!byDay) {
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }
            double money = entry.getValue()[0];
            // The share is the bucket's money over the sum of all charges, and a zero total gives
            // 0: buckets of 30 and 10 give 0.75 and 0.25.
            result.add(new FormCurveItem(start, calendar.getTime(), money, total == 0 ? 0 : (float) (money / total)));
        }
        return result;
    }

    /**
     * One item per category, in the order first met, with its share of the total and of the
     * largest category.
     */
    static List<FormLineItem> sumByCategory(List<ChargeItemData> items) {
        // Categories are keyed by type name, so two bill types with the same name merge, and the
        // colour kept is the first one met for that name.
        Map<String, double[]> sums = new LinkedHashMap<>();
        Map<String, String> colors = new LinkedHashMap<>();
        double total = 0, max = 0;
        for (ChargeItemData item : items) {
            if (!sums.containsKey(item.getTypeName())) {
                sums.put(item.getTypeName(), new double[1]);
                colors.put(item.getTypeName(), item.getTypeColor());
            }
            double[] sum = sums.get(item.getTypeName());
            sum[0] += item.getMoney();
            total += item.getMoney();
            // max is the largest running category sum and serves as the full bar. For example, A
            // 30, B 10 and A 20 give A 50 and B 10 with a total of 60: shares are 0.83 and 0.17,
            // and the ratios against max 50 are 1.0 and 0.2.
            max = Math.max(max, sum[0]);
        }
        List<FormLineItem> result = new ArrayList<>(sums.size());
        for (Map.Entry<String, double[]> entry : sums.entrySet()) {
            double money = entry.getValue()[0];
            result.add(new FormLineItem(entry.getKey(), money, parseColor(colors.get(entry.getKey())),
                    total == 0 ? 0 : (float) (money / total), max == 0 ? 0 : (float) (money / max)));
        }
        return result;
    }
}
