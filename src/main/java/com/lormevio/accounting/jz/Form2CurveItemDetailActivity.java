/*
 * Shows one income or expense category as a curve over a date range, filtered by the account books
 * and members passed in through newIntent, with a list and totals below the chart. onCreate reads
 * the extras, wires views and fills static labels. It then starts two asynchronous loads:
 * loadDateRange sets the month picker's lower bound and stores minDate, and loadChart queries the
 * category stats and renders them. Three places write startDate and endDate: the intent, the month
 * picker listener, and the custom range screen via onActivityResult. Range and cycle changes run
 * updateCycleTabs before loadChart, so the requested cycle is already clamped to what the range
 * allows.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.CurveDetailAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.CategoryStats;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.event.AccountBookChangeEvent;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.ui.FormCurveView2;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.PopupBackgroundDrawable;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;
import com.skin.core.SkinManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Form2CurveItemDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys shared by newIntent and readIntentExtras, which must agree on key and type; dates
     * travel as long milliseconds and are rebuilt into Date objects on read.
     */
    private static final String KEY_USER_ID = "PARAM_USER_ID";
    private static final String KEY_IS_SAMPLE_DATA = "PARAM_IS_SAMPLE_DATA";
    private static final String KEY_BOOKS = "PARAM_BOOKS";
    private static final String KEY_MEMBERS = "PARAM_MEMBERS";
    private static final String KEY_BILL_TYPE = "PARAM_BILL_TYPE";
    private static final String KEY_BILL_NAME = "PARAM_BILL_NAME";
    private static final String KEY_BILL_COLOR = "PARAM_BILL_COLOR";
    private static final String KEY_START_DATE = "PARAM_START_DATE";
    private static final String KEY_END_DATE = "PARAM_END_DATE";

    /**
     * Request code matched in onActivityResult to pick up the range chosen on the custom range
     * screen.
     */
    private static final int REQUEST_DATE_RANGE = 34;

    private String userId;
    private boolean sampleData;
    private ArrayList<AccountBook> books;
    private ArrayList<FormMember> members;
    private int billType;
    private String billName;
    private int billColor;
    private Date startDate;
    private Date endDate;

    private View rootView;
    private View headerView;
    private CurveDetailAdapter adapter;

    /**
     * True while the range came from the intent or the custom range screen, false once the month
     * picker or the delete button takes over; updateRangeViews shows either the picker or the
     * custom range title depending on it.
     */
    private boolean customRange = true;

    /**
     * Earliest charge date, filled in asynchronously by loadDateRange; stays null until that query
     * returns, or when it finds none.
     */
    private Date minDate;
    /**
     * Chart aggregation step: 1 day, 2 week, 3 month, 4 year, matching the four header tabs in
     * order; updateCycleTabs lowers it when the range is too short for the chosen step.
     */
    private int cycle = 4;

    /**
     * Both dates are dereferenced here, so they must not be null; books and members should be
     * non-null too, because bindTexts iterates both lists.
     */
    public static Intent newIntent(Context context,boolean isSampleData, String userId, ArrayList<AccountBook> books, ArrayList<FormMember> members, Date startDate, Date endDate, int billType, String billName, int billColor) {
        Intent intent = new Intent(context, Form2CurveItemDetailActivity.class);
        intent.putExtra(KEY_IS_SAMPLE_DATA, isSampleData);
        intent.putExtra(KEY_USER_ID, userId);
        intent.putExtra(KEY_BOOKS, books);
        intent.putExtra(KEY_MEMBERS, members);
        intent.putExtra(KEY_START_DATE, startDate.getTime());
        intent.putExtra(KEY_END_DATE, endDate.getTime());
        intent.putExtra(KEY_BILL_TYPE, billType);
        intent.putExtra(KEY_BILL_NAME, billName);
        intent.putExtra(KEY_BILL_COLOR, billColor);
        return intent;
    }

    /**
     * Missing dates default to the current time, a missing bill type to 1 and a missing color to a
     * fixed ARGB value; an empty userId or billName ends onCreate with an exception before any
     * view is wired.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        sampleData = intent.getBooleanExtra(KEY_IS_SAMPLE_DATA, false);
        userId = intent.getStringExtra(KEY_USER_ID);
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("null userId");
        }
        books = intent.getParcelableArrayListExtra(KEY_BOOKS);
        long startTime = intent.getLongExtra(KEY_START_DATE, System.currentTimeMillis());
        startDate = new Date(startTime);
        long endTime = intent.getLongExtra(KEY_END_DATE, System.currentTimeMillis());
        endDate = new Date(endTime);
        members = intent.getParcelableArrayListExtra(KEY_MEMBERS);
        billType = intent.getIntExtra(KEY_BILL_TYPE, 1);
        billName = intent.getStringExtra(KEY_BILL_NAME);
        billColor = intent.getIntExtra(KEY_BILL_COLOR, 0xfffc7a60);
        if (TextUtils.isEmpty(billName)) {
            throw new IllegalArgumentException("null billName");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form2_curve_detail);
        // Extras must be read first: initViews uses sampleData, bindTexts uses books, members and
        // the bill fields, and both loads need userId and the dates.
        readIntentExtras();
        initViews();
        bindTexts();
        loadDateRange();
        loadChart();
        // Book changes can move the earliest charge date, so they refresh the picker bound and the
        // chart; account changes only refresh the chart.
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object data) throws Exception {
                        if (data instanceof AccountBookChangeEvent) {
                            loadDateRange();
                            loadChart();
                        } else if (data instanceof AccountChangeEvent) {
                            loadChart();
                        }
                    }
                }));
    }

    private void loadDateRange() {
        // The picker's minimum month is the month of the earliest charge, or a fixed fallback
        // month when there is none; minDate is kept for the picker's "all" choice and for
        // minDateMillis.
        addDisposable(DaoProvider.getInstance().getConfigStore()
                .queryMinChargeDate(getContext(), sampleData, userId, false)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Result<Date>>() {
                    @Override
                    public void accept(Result<Date> dateResult) throws Exception {
                        Date minDate = dateResult.orNull();
                        Form2CurveItemDetailActivity.this.minDate = minDate;
                        Calendar calendar = Calendar.getInstance();
                        if (minDate == null) {
                            // Calendar months count from 0, so 11 is December; only year, month
                            // and day are set, so the time of day stays at the current time.
                            calendar.set(2015, 11, 1);
                        } else {
                            calendar.setTime(minDate);
                        }
                        FormMonthPickerView pickerView = ViewUtils.findView(rootView, R.id.form_date_range);
                        pickerView.setMinMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                    }
                }));
    }

    /**
     * minDate in milliseconds, or the same lower bound the month picker uses when it is not known.
     */
    private long minDateMillis() {
        if (minDate != null) {
            return minDate.getTime();
        }
        // Built the same way as the fallback in loadDateRange, so picker and range screen share
        // one lower bound.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2015, 11, 1);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or a cancelled pick leaves the range untouched; a missing start
        // falls back to minDateMillis and a missing end to now.
        if (resultCode == RESULT_OK && requestCode == REQUEST_DATE_RANGE) {
            long startTime = data.getLongExtra("RESULT_START_DATE", minDateMillis());
            long endTime = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            startDate = new Date(startTime);
            endDate = new Date(endTime);
            // A range from the custom screen switches the header to the custom title, and
            // updateCycleTabs clamps cycle before loadChart reads it.
            customRange = true;
            updateRangeViews();
            updateCycleTabs();
            loadChart();
        }
        // Runs for every result, so base activity handling still sees requests this screen does
        // not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        RecyclerView listView = ViewUtils.findView(rootView, R.id.form_list);
        headerView = ViewUtils.findView(rootView, R.id.form_detail_header);
        // The header layout is taken out of the RecyclerView and handed to CurveDetailAdapter;
        // headerView stays the lookup root for the chart, the cycle tabs and the header labels.
        listView.removeView(headerView);
        adapter = new CurveDetailAdapter(this, headerView);
        listView.setAdapter(adapter);
        ViewUtils.findView(rootView, R.id.form_books).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.form_members).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.form_date_range_sel).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.form_date_range_title).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.form_date_range_del).setOnClickListener(this);
        ViewUtils.findView(headerView, R.id.form_curve_cycle_day).setOnClickListener(this);
        ViewUtils.findView(headerView, R.id.form_curve_cycle_week).setOnClickListener(this);
        ViewUtils.findView(headerView, R.id.form_curve_cycle_month).setOnClickListener(this);
        ViewUtils.findView(headerView, R.id.form_curve_cycle_year).setOnClickListener(this);
        // sampleData must already be set here, which is why readIntentExtras runs before
        // initViews.
        ViewUtils.findView(headerView, R.id.sample_data_mark).setVisibility(sampleData ? View.VISIBLE : View.GONE);
        ((FormMonthPickerView) ViewUtils.findView(rootView, R.id.form_date_range)).setListener(new FormMonthPickerView.OnRangePickListener() {
            @Override
            public void onRangePicked(int year, int month) {
                // A picker selection ends custom range mode; the year and month branches below
                // each compute a closed range from the first to the last day.
                customRange = false;
                AnalyticsUtils.onEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");
                Calendar calendar = Calendar.getInstance();
                // year -1 spans minDate to now; while minDate is still null, startDate is null too
                // and updateCycleTabs leaves the tabs as they are.
                if (year == -1) { // 全部
                    startDate = minDate;
                    endDate = new Date();
                } else if (month == -1) { // 整年
                    calendar.set(year, 0, 1);
                    startDate = calendar.getTime();
                    // Jumping to the first day of the next year and stepping back one day lands on
                    // the last day of the year, whatever its length.
                    calendar.add(Calendar.YEAR, 1);
                    calendar.add(Calendar.DATE, -1);
                    endDate = calendar.getTime();
                } else { // 整月
                    calendar.set(year, month, 1);
                    startDate = calendar.getTime();
                    // Same step for a month: for month index 1 in a leap year, the first of the
                    // next month minus one day gives the 29th; both ends keep the current time of
                    // day.
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DATE, -1);
                    endDate = calendar.getTime();
                }
                updateCycleTabs();
                loadChart();
            }
        });
    }

    private void bindTexts() {
        setTitle(billName);
        TextView booksView = ViewUtils.findView(rootView, R.id.form_books);
        StringBuilder sb = new StringBuilder();
        // Names are joined with commas and the trailing comma removed; an empty list yields empty
        // text, since the delete only runs when something was appended.
        for (AccountBook book : books) {
            sb.append(book.getName()).append(',');
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        booksView.setText(sb);
        TextView membersView = ViewUtils.findView(rootView, R.id.form_members);
        sb = new StringBuilder();
        for (FormMember member : members) {
            sb.append(member.name).append(',');
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        membersView.setText(sb);
        // billType 0 selects the income label; any other value, including the default 1, selects
        // the expense label.
        String type = billType == 0 ? "收入" : "支出";
        TextView headerMoneyView = ViewUtils.findView(headerView, R.id.form_header_money);
        headerMoneyView.setText(billName + type);
        TextView headerPercentView = ViewUtils.findView(headerView, R.id.form_header_percent);
        headerPercentView.setText(billName + "占比");
        TextView footerPercentDescView = ViewUtils.findView(rootView, R.id.form_total_percent_desc);
        // Footer captions copy the header captions, so both read the same.
        footerPercentDescView.setText(headerPercentView.getText());
        TextView footerMoneyDescView = ViewUtils.findView(rootView, R.id.form_total_money_desc);
        footerMoneyDescView.setText(headerMoneyView.getText());
        // customRange starts true, so the first updateRangeViews call shows the intent's range as
        // a custom title rather than the month picker.
        updateCycleTabs();
        updateRangeViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.form_books:  // 所选账本
                showBooksPopup();
                break;
            case R.id.form_members: // 所选成员
                showMembersPopup();
                break;
            case R.id.form_date_range_sel: // 自定义时间轴
                AnalyticsUtils.onEvent(JZApp.getAppContext(), "form_date_custom", "报表-编辑饼图时间");
                // The selector and the title open the same range screen, bounded below by
                // minDateMillis; only the selector logs an analytics event, and the result arrives
                // in onActivityResult under REQUEST_DATE_RANGE.
                startActivityForResult(DataExportSegmentPickActivity
                        .getStartIntent(getContext(), minDateMillis(), -1L, "自定义时间", books, members), REQUEST_DATE_RANGE);
                break;
            case R.id.form_date_range_title: // 自定义时间段标题
                startActivityForResult(DataExportSegmentPickActivity
                        .getStartIntent(getContext(), minDateMillis(), -1L, "自定义时间", books, members), REQUEST_DATE_RANGE);
                break;
            case R.id.form_date_range_del: // 删除时间段
                AnalyticsUtils.onEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                // Leaves custom mode and clears the picker selection; startDate, endDate and the
                // chart stay as they were until the picker reports a new range.
                customRange = false;
                updateRangeViews();
                ((FormMonthPickerView) ViewUtils.findView(rootView, R.id.form_date_range)).resetSelection();
                break;
            case R.id.form_curve_cycle_day: // 日
                // Each tab sets its step, and updateCycleTabs may lower it before loadChart reads
                // it; tapping year on a range inside one month ends up loading weeks or days.
                cycle = 1;
                updateCycleTabs();
                loadChart();
                break;
            case R.id.form_curve_cycle_week: // 周
                cycle = 2;
                updateCycleTabs();
                loadChart();
                break;
            case R.id.form_curve_cycle_month: // 月
                cycle = 3;
                updateCycleTabs();
                loadChart();
                break;
            case R.id.form_curve_cycle_year: // 年
                cycle = 4;
                updateCycleTabs();
                loadChart();
                break;
        }
    }

    private void showBooksPopup() {
        TextView booksView = ViewUtils.findView(rootView, R.id.form_books);
        View descView = ViewUtils.findView(rootView, R.id.form_books_desc);
        int padding = MoneyUtils.dip2px(this, 4.0f);
        int shadowRadius = MoneyUtils.dip2px(this, 16.0f);
        int corner = MoneyUtils.dip2px(this, 4.0f);
        // Half the width difference between the books text and its caption goes to the background
        // drawable, while the window itself is anchored under the caption and shifted left by the
        // full books text width.
        int offsetX = (booksView.getWidth() - descView.getWidth()) / 2;
        TextView textView = new TextView(this);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.setPadding(shadowRadius, padding, shadowRadius, padding);
        PopupWindow window = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        PopupBackgroundDrawable background = new PopupBackgroundDrawable(corner, 0xff333333, offsetX, corner, 0xff000000, 2);
        window.setBackgroundDrawable(background);
        // With a background set, outside touches enabled and focus taken, a tap outside the popup
        // or the back key dismisses it.
        window.setOutsideTouchable(true);
        window.setFocusable(true);
        textView.setText("所选账本：" + booksView.getText());
        window.showAsDropDown(descView, -booksView.getWidth(), padding);
    }

    private void showMembersPopup() {
        TextView membersView = ViewUtils.findView(rootView, R.id.form_members);
        View descView = ViewUtils.findView(rootView, R.id.form_members_desc);
        int padding = MoneyUtils.dip2px(this, 4.0f);
        int shadowRadius = MoneyUtils.dip2px(this, 16.0f);
        int corner = MoneyUtils.dip2px(this, 4.0f);
        // Unlike the books popup, this one negative offset, half the summed widths, positions both
        // the drawable and the window; widths of 200 and 60 px give -130.
        int offsetX = -(membersView.getWidth() + descView.getWidth()) / 2;
        TextView textView = new TextView(this);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.setPadding(shadowRadius, padding, shadowRadius, padding);
        PopupWindow window = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        PopupBackgroundDrawable background = new PopupBackgroundDrawable(corner, 0xff333333, offsetX, corner, 0xff000000, 2);
        window.setBackgroundDrawable(background);
        window.setOutsideTouchable(true);
        window.setFocusable(true);
        textView.setText("所选成员：" + membersView.getText());
        window.showAsDropDown(descView, offsetX, padding);
    }

    private void updateCycleTabs() {
        // Without both dates it returns early, leaving cycle unclamped and the tabs unchanged.
        if (startDate == null || endDate == null) {
            return;
        }
        TextView[] tabs = new TextView[]{
                ViewUtils.findView(headerView, R.id.form_curve_cycle_day),
                ViewUtils.findView(headerView, R.id.form_curve_cycle_week),
                ViewUtils.findView(headerView, R.id.form_curve_cycle_month),
                ViewUtils.findView(headerView, R.id.form_curve_cycle_year)
        };
        // max is the largest step the range allows: 4 across years, 3 across months of one year,
        // and inside one month 2 or 1 depending on whether a week boundary is crossed.
        int max = 4;
        Calendar calendar0 = Calendar.getInstance();
        Calendar calendar1 = Calendar.getInstance();
        calendar0.setTime(startDate);
        calendar1.setTime(endDate);
        if (calendar0.get(Calendar.YEAR) == calendar1.get(Calendar.YEAR)) {
            if (calendar0.get(Calendar.MONTH) != calendar1.get(Calendar.MONTH)) {
                max = 3;
            } else {
                // Whole days between the two instants, by integer division of the millisecond
                // difference.
                long days = (calendar1.getTimeInMillis() - calendar0.getTimeInMillis()) / (24 * 3600 * 1000);
                if (days < 7) {
                    // weekday index with Monday as 0
                    int week0 = (calendar0.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    // Saturday (7) maps to 5 and Tuesday (3) to 1, so a Saturday-to-Tuesday range
                    // under seven days has week1 < week0, spans two weeks and allows max 2.
                    int week1 = (calendar1.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    if (week1 < week0) {
                        max = 2;
                    } else {
                        max = 1;
                    }
                } else {
                    // Seven or more days always span at least two weeks.
                    max = 2;
                }
            }
        }
        // Clamping keeps the chart from using a step longer than the range and keeps cycle within
        // 1 to 4, so the tabs index below stays in bounds.
        if (cycle > max) {
            cycle = max;
        }

        TextView headerDateView = ViewUtils.findView(headerView, R.id.form_header_date);
        // The header date caption repeats the label of the selected tab.
        headerDateView.setText(tabs[cycle - 1].getText());

        int textColorThird = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_third");
        int textColorPrimary = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_primary");
        for (int i = 0; i < tabs.length; i++) {
            TextView tabView = tabs[i];
            // Only tabs below max are shown, and when max is 1 all are hidden since day is the
            // only choice; the selected tab gets the third text color, the rest the primary one.
            tabView.setVisibility(i < max && max != 1 ? View.VISIBLE : View.GONE);
            tabs[i].setTextColor(i == cycle - 1 ? textColorThird : textColorPrimary);
        }
    }

    private void updateRangeViews() {
        // In custom mode the picker becomes INVISIBLE rather than GONE, so it keeps its layout
        // space while the title and delete button show.
        if (!customRange) {
            ViewUtils.findView(rootView, R.id.form_date_range).setVisibility(View.VISIBLE);
            ViewUtils.findView(rootView, R.id.form_date_range_sel).setVisibility(View.VISIBLE);
            ViewUtils.findView(rootView, R.id.form_date_range_title).setVisibility(View.GONE);
            ViewUtils.findView(rootView, R.id.form_date_range_del).setVisibility(View.GONE);
        } else {
            ViewUtils.findView(rootView, R.id.form_date_range).setVisibility(View.INVISIBLE);
            ViewUtils.findView(rootView, R.id.form_date_range_sel).setVisibility(View.GONE);
            ViewUtils.findView(rootView, R.id.form_date_range_title).setVisibility(View.VISIBLE);
            ViewUtils.findView(rootView, R.id.form_date_range_del).setVisibility(View.VISIBLE);
            TextView timeView = ViewUtils.findView(rootView, R.id.form_date_range_title);
            DateFormat format = DateUtil.getDateFormat();
            // Both ends use DateUtil's format, joined with " ~ ".
            timeView.setText(format.format(startDate) + " ~ " + format.format(endDate));
        }
    }

    private void loadChart() {
        // Fields are copied to finals so the query and curve building use this call's values, even
        // if a tap changes the fields before the result arrives.
        final Date start = startDate;
        final Date end = endDate;
        final int cycle = this.cycle;
        final String userId = this.userId;
        final boolean sampleData = this.sampleData;
        addDisposable(DaoProvider.getInstance().getConfigStore()
                .queryCategoryStats(this, sampleData, userId, books, members, start, end, cycle, billType, billName)
                .map(new Function<CategoryStats, Result<FormCurveBuilder.CategoryCurveData>>() {
                    @Override
                    public Result<FormCurveBuilder.CategoryCurveData> apply(CategoryStats data) throws Exception {
                        // Turns the raw stats into legends, points, axis labels and list entries
                        // for the same range, step and category; an empty Result leads to the
                        // empty state below.
                        return FormCurveBuilder.buildCategoryCurve(data, start, end, cycle, billName, billColor);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Result<FormCurveBuilder.CategoryCurveData>>() {
                    @Override
                    public void accept(Result<FormCurveBuilder.CategoryCurveData> result) throws Exception {
                        // Present data shows the list and fills the curve view, adapter and
                        // footer; absent data zeroes the footer and shows the empty view instead.
                        if (result.isPresent()) {
                            ViewUtils.findView(rootView, R.id.empty_list).setVisibility(View.GONE);
                            ViewUtils.findView(rootView, R.id.form_list).setVisibility(View.VISIBLE);
                            FormCurveView2 curveView = ViewUtils.findView(headerView, R.id.form_curve_view);
                            FormCurveBuilder.CategoryCurveData curveData = result.get();
                            curveView.setLineTypes(curveData.legends);
                            curveView.setLineDatas(curveData.points, curveData.count);
                            curveView.setXAxis(curveData.axisLabels);
                            // The adapter gets the same cycle the query used, so list rows match
                            // the chart's step.
                            adapter.setData(curveData.entries, curveData.itemsByKey, cycle, sampleData);
                            // Money and percent are summed over the entries, while the max footer
                            // takes the largest per-entry maxMoney.
                            double totalMoney = 0;
                            float totalPercent = 0;
                            double maxMoney = 0;
                            for (CategoryStats.CategoryEntry entry : curveData.entries) {
                                totalMoney += entry.money;
                                totalPercent += entry.percent;
                                maxMoney = Math.max(maxMoney, entry.maxMoney);
                            }
                            TextView footerMoneyView = ViewUtils.findView(rootView, R.id.form_total_money);
                            TextView footerPercentView = ViewUtils.findView(rootView, R.id.form_total_percent);
                            TextView footerMaxMoneyView = ViewUtils.findView(rootView, R.id.form_max_money);
                            footerMoneyView.setText(MoneyUtils.formatMoney(totalMoney));
                            // Percent is held as a fraction, so a total of 0.256 shows as "25.6%".
                            footerPercentView.setText(String.format(Locale.getDefault(), "%.1f%%", totalPercent * 100));
                            footerMaxMoneyView.setText(MoneyUtils.formatMoney(maxMoney));
                        } else {
                            TextView footerMoneyView = ViewUtils.findView(rootView, R.id.form_total_money);
                            TextView footerPercentView = ViewUtils.findView(rootView, R.id.form_total_percent);
                            TextView footerMaxMoneyView = ViewUtils.findView(rootView, R.id.form_max_money);
                            footerMoneyView.setText("0.00");
                            footerPercentView.setText("0%");
                            footerMaxMoneyView.setText("0.00");
                            ViewUtils.findView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
                            ViewUtils.findView(rootView, R.id.form_list).setVisibility(View.GONE);
                        }
                    }
                }));
    }
}
