/*
 * Shows a report screen that totals spending, income and balance over a date range for chosen
 * account books and members, drawn either as a pie chart or as a curve. Setup in initViews wires
 * the clicks and month picker and applies the saved filter choices. It then starts a chain:
 * loadFirstRecordDate decides between the user's data and a sample dataset; loadFilterOptions
 * loads the book and member lists; loadStartDateForSelection finds the earliest record;
 * applyStartDate then moves the month picker or calls refreshReport. Each chain step first calls
 * cancelPending, which swaps the shared CompositeDisposable, so results from an older chain are
 * dropped. Event-bus messages restart the chain at the matching step.
 */
package com.lormevio.accounting.jz;

import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.Form2CurveAdapter;
import com.lormevio.accounting.adapter.PieMemberAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.dao.ConfigStore;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.event.AccountBookChangeEvent;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.BookRefreshEvent;
import com.lormevio.accounting.event.BookSwitchEvent;
import com.lormevio.accounting.event.LoginEvent;
import com.lormevio.accounting.event.MemberChangeEvent;
import com.lormevio.accounting.event.SyncEvent;
import com.lormevio.accounting.data.DetailedStats;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.PieEntry;
import com.lormevio.accounting.data.PieItem;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;
import com.lormevio.accounting.ui.FilterPickerPopup;
import com.lormevio.accounting.ui.FormCurveView2;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.FormPieView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One switch in onClick handles every tab, header and filter control registered in initViews; the
 * date and sample-mode fields below are shared between that handler and the asynchronous
 * callbacks.
 */
public class FormsFragment2 extends BaseStateFragment implements View.OnClickListener {
    private View rootView;
    /**
     * Fallback start of the range, used when the month picker selects everything (year -1) and as
     * the lower bound passed to the custom range picker; loadStartDateForSelection overwrites it
     * with the earliest record date of the current selection.
     */
    private Date defaultStartDate = new Date(1451577600000L);
    /**
     * startDate and endDate are the range sent to every report query; the month picker, the custom
     * range result and the "all" choice replace them.
     */
    private Date startDate = defaultStartDate;
    private Date endDate = new Date();

    /**
     * Request code checked in onActivityResult to recognise the custom date range result.
     */
    private static final int REQUEST_DATE_RANGE = 0x22;
    /**
     * One popup instance is created lazily and reused for both the book picker and the member
     * picker.
     */
    private FilterPickerPopup bookMemberPicker;
    private PieMemberAdapter pieAdapter;
    private Form2CurveAdapter curveAdapter;

    /**
     * An empty selection is read as "all" by refreshReport and loadStartDateForSelection, which
     * substitute allBooks or allMembers; these fields are reassigned to new lists in several
     * places, so callbacks must read the field rather than keep a reference.
     */
    private ArrayList<AccountBook> selectedBooks = new ArrayList<>(3);
    private ArrayList<FormMember> selectedMembers = new ArrayList<>(3);

    /**
     * Picks the income/expense view: 0 is the out tab, 1 the in tab, 2 the all tab; it indexes
     * both the tab arrays in updateTypeTabs and the stats array in refreshReport.
     */
    private int typeIndex = 0;

    /**
     * Chooses which adapter the list shows; toggleChartType flips it and stores it in the user's
     * extra settings outside sample mode.
     */
    private boolean showPieView = true;
    /**
     * True after a range comes back from the picker activity; updateDateRangeViews then hides the
     * month picker and shows the range title and its delete button.
     */
    private boolean customDateRange;
    /**
     * True groups the report by income/expense type, false by member; updateMemberFilterState
     * forces it back to true whenever one member or none is selected.
     */
    private boolean typeFilterSelected = true;

    private View pieHeader;
    private View curveHeader;
    /**
     * 1-based cycle for the curve: 1 day, 2 week, 3 month, 4 year; updateCycleLabels lowers it
     * when the date span is too short for the chosen cycle.
     */
    private int cycleIndex = 1;

    /**
     * Holds the in-flight load chain and report queries; cancelPending disposes it and installs a
     * new one, and it stays null until the first cancelPending call.
     */
    private CompositeDisposable disposables;

    /**
     * True while the user has no records; queries then use a fixed sample user id and picker
     * choices are not saved to the user's settings.
     */
    private boolean sampleMode;

    /**
     * Every option offered by the pickers, refilled by loadFilterOptions; when the store returns
     * nothing they are filled with the current selection so labels and pickers still have entries.
     */
    private List<AccountBook> allBooks = new ArrayList<>();
    private List<FormMember> allMembers = new ArrayList<>();

    @Override
    int getLayoutId() {
        return R.layout.fragment_forms2;
    }

    @Override
    void initViews(View view, @Nullable Bundle savedInstanceState) {
        // Search root for nearly every view lookup below, and the guard the event-bus handler
        // checks before reloading.
        rootView = view.findViewById(R.id.rootView);
        customDateRange = false;
        showPieView = JZApp.getCurrentUser().getUserExtra().isFormShowPieView();
        RecyclerView listView = ViewUtils.findView(rootView, R.id.form_list);
        curveHeader = ViewUtils.findView(rootView, R.id.form_curve_header);
        pieHeader = ViewUtils.findView(rootView, R.id.form_pie_header);
        // A view can have only one parent, so both headers are detached from the list before being
        // handed to the adapters, which place them as header content.
        listView.removeView(pieHeader);
        listView.removeView(curveHeader);
        pieAdapter = new PieMemberAdapter(getContext(), pieHeader);
        curveAdapter = new Form2CurveAdapter(getContext(), curveHeader);
        // The saved chart preference read above decides the first adapter; toggleChartType swaps
        // it later.
        listView.setAdapter(showPieView ? pieAdapter : curveAdapter);
        ViewUtils.findView(rootView, R.id.form_img_type).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.form_books).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.form_members).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.form_type_out).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.form_type_in).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.form_type_all).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.form_date_range_sel).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.form_date_range_title).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.form_date_range_del).setOnClickListener(this);


        // Header toggles exist in both the pie and the curve header, and onClick treats each pair
        // as one control.
        ViewUtils.findView(pieHeader, R.id.form_pie_st_type).setOnClickListener(this);
        ViewUtils.findView(pieHeader, R.id.form_pie_st_member).setOnClickListener(this);

        ViewUtils.findView(curveHeader, R.id.form_curve_st_type).setOnClickListener(this);
        ViewUtils.findView(curveHeader, R.id.form_curve_st_member).setOnClickListener(this);
        ViewUtils.findView(curveHeader, R.id.form_curve_cycle_day).setOnClickListener(this);
        ViewUtils.findView(curveHeader, R.id.form_curve_cycle_week).setOnClickListener(this);
        ViewUtils.findView(curveHeader, R.id.form_curve_cycle_month).setOnClickListener(this);
        ViewUtils.findView(curveHeader, R.id.form_curve_cycle_year).setOnClickListener(this);

        FormMonthPickerView monthPickerView = ViewUtils.findView(rootView, R.id.form_date_range);
        // year -1 means the whole history; month -1 means the whole year; otherwise month is the
        // 0-based Calendar month. For month 1 (February): start is day 1, then one month is added
        // and one day subtracted, giving the last day of February, 28 or 29. Calendar.set leaves
        // the hour and minute of "now" in both dates.
        monthPickerView.setListener(new FormMonthPickerView.OnRangePickListener() {
            @Override
            public void onRangePicked(int year, int month) {
                customDateRange = false;
                AnalyticsUtils.onEvent(JZApp.getAppContext(),  "form_date_picked", "报表-点击时间轴");
                Calendar cld = Calendar.getInstance();
                if (year == -1) {
                    startDate = defaultStartDate;
                    endDate = new Date();
                } else {
                    if (month == -1) {
                        cld.set(year, 0, 1);
                        startDate = cld.getTime();
                        cld.add(Calendar.YEAR, 1);
                        cld.add(Calendar.DAY_OF_MONTH, -1);
                        endDate = cld.getTime();
                    } else {
                        cld.set(year, month, 1);
                        startDate = cld.getTime();
                        cld.add(Calendar.MONTH, 1);
                        cld.add(Calendar.DAY_OF_MONTH, -1);
                        endDate = cld.getTime();
                    }
                }
                // The cycle clamp must run before refreshReport, which copies cycleIndex into its
                // query.
                updateCycleLabels();
                refreshReport();
            }
        });

        // Saved selections are applied before setupViews so the first labels and filter toggles
        // already reflect them.
        applyUserExtra(JZApp.getCurrentUser().getUserExtra());
        setupViews();

        // Starts the asynchronous chain that ends in the first report being drawn.
        loadFirstRecordDate();
        // Account and account-book changes re-check whether any records exist, which may switch
        // sample mode; member, book-switch and book-refresh events only reload the filter options
        // and are ignored in sample mode.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof AccountChangeEvent) {
                    if (rootView == null) return;
                    loadFirstRecordDate();
                } else if (o instanceof AccountBookChangeEvent) {
                    if (rootView == null) return;
                    // Account-book changes without the refresh flag leave the report as it is.
                    if (!((AccountBookChangeEvent) o).refresh) return;
                    loadFirstRecordDate();
                } else if (o instanceof MemberChangeEvent) {
                    if (sampleMode) return;
                    if (rootView == null) return;
                    loadFilterOptions();
                } else if (o instanceof BookSwitchEvent) {
                    if (sampleMode) return;
                    if (rootView == null) return;
                    // Book-switch operations above 2 are ignored; only 0 to 2 reload the options.
                    if (((BookSwitchEvent) o).operation > 2)
                        return;
                    loadFilterOptions();
                } else if (o instanceof SyncEvent) {
                    // sync events need no refresh here
                } else if (o instanceof BookRefreshEvent) {
                    if (sampleMode) return;
                    if (rootView == null) return;
                    loadFilterOptions();
                } else if (o instanceof LoginEvent) {
                    // Only a login reloads; a logout event returns here.
                    if (!((LoginEvent) o).isLogin()) return;
                    applyUserExtra(JZApp.getCurrentUser().getUserExtra());
                    updateBooksLabel();
                    updateMembersLabel();
                    loadFirstRecordDate();
                }
            }
        }));
    }

    private void loadFirstRecordDate() {
        // Disposes whatever load or report request is still running, so a slower older result
        // cannot overwrite this one, and creates the container used just below.
        cancelPending();
        final DaoProvider daoProvider = DaoProvider.getInstance();
        final ConfigStore configStore = daoProvider.getConfigStore();
        disposables.add(configStore.getFirstRecordDate(getContext(), false, JZApp.getCurrentUserId(),true)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Result<Date>>() {
                    @Override
                    public void accept(Result<Date> r) throws Exception {
                        // An empty result means the user has no records yet.
                        Date firstDate = r.orNull();
                        if (firstDate == null) {
                            // no records of the user yet, show the sample data
                            if (!sampleMode) {
                                sampleMode = true;
                                UserExtra sampleUserExtra = SampleDB.getInstance(getContext()).getUserExtraDao().queryForId("81f31c02-c888-4e70-8c81-62fd0da56859");
                                // If the sample database lacks that row, a fresh extra with the
                                // same id is used, so applyFormBooks and applyFormMembers fall
                                // back to its account book and a default member.
                                if (sampleUserExtra == null) {
                                    sampleUserExtra = new UserExtra("81f31c02-c888-4e70-8c81-62fd0da56859");
                                    Log.e("---","Sample Db读取UserExtra失败，数据库没升级还是userId配置错误？？？");
                                }
                                applyUserExtra(sampleUserExtra);
                            }
                        } else {
                            if (sampleMode) {
                                sampleMode = false;
                                applyUserExtra(JZApp.getCurrentUser().getUserExtra());
                            }
                        }
                        // Runs in both branches, so the filter lists always reload for whichever
                        // dataset is now active.
                        loadFilterOptions();
                    }
                }));
    }

    /**
     * Stores the new default start and asks the month picker to select its year and month;
     * refreshReport is called here only when selectMonth returns false.
     */
    private void applyStartDate(Date start) {
        this.defaultStartDate = start;

        Calendar c = Calendar.getInstance();
        c.setTime(start);
        FormMonthPickerView monthPickerView = ViewUtils.findView(rootView, R.id.form_date_range);
        if (!monthPickerView.selectMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH))) {
            //更新饼图
            //更新线图
            refreshReport();
        }
    }

    /**
     * A disposed CompositeDisposable in RxJava 2 disposes anything later added to it, so a fresh
     * container is required after each dispose.
     */
    private void cancelPending() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        disposables = new CompositeDisposable();
    }

    /**
     * Loads books and members in parallel; loadedCount counts finished callbacks, and whichever
     * finishes second starts loadStartDateForSelection. Example: books arrive (count 1), members
     * arrive (count 2), start-date query begins.
     */
    private void loadFilterOptions() {
        cancelPending();

        final ConfigStore configStore = DaoProvider.getInstance().getConfigStore();
        final String userId = sampleMode ? "81f31c02-c888-4e70-8c81-62fd0da56859" : JZApp.getCurrentUser().getUserId();

        final AtomicInteger loadedCount = new AtomicInteger(0);
        // The sample marks in both headers follow sampleMode, so switching chart type keeps the
        // mark in place.
        if (sampleMode) {
            ViewUtils.findView(curveHeader, R.id.sample_data_curve_mark).setVisibility(View.VISIBLE);
            ViewUtils.findView(pieHeader, R.id.sample_data_pie_mark).setVisibility(View.VISIBLE);
        } else {
            ViewUtils.findView(curveHeader, R.id.sample_data_curve_mark).setVisibility(View.GONE);
            ViewUtils.findView(pieHeader, R.id.sample_data_pie_mark).setVisibility(View.GONE);
        }
        disposables.add(configStore.getFormBooks(getContext(), sampleMode, userId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<List<AccountBook>>() {
                    @Override
                    public void accept(List<AccountBook> books) throws Exception {
                        allBooks.clear();
                        allBooks.addAll(books);
                        // Keeps only previously selected books still present in the new list,
                        // swapped for the freshly loaded instance found by equals. Example:
                        // selected [A, B], loaded [B, C] gives [B].
                        ArrayList<AccountBook> selects = new ArrayList<>(selectedBooks.size());
                        for (int i = 0; i < selectedBooks.size(); i++) {
                            int idx = books.indexOf(selectedBooks.get(i));
                            if (idx >= 0) {
                                selects.add(books.get(idx));
                            }
                        }
                        selectedBooks = selects;

                        // Outside sample mode an empty selection is never left as is: the first
                        // available book is chosen and saved, or with no books at all the saved
                        // list is cleared and applyFormBooks falls back to the extra's account
                        // book.
                        if (selectedBooks.size() == 0 && !sampleMode) {
                            final UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                            if (allBooks.size() > 0) {
                                selectedBooks.add(allBooks.get(0));
                                userExtra.setFormBooks(selectedBooks);
                            } else {
                                userExtra.setFormBooks(null);
                                applyFormBooks(userExtra);
                            }
                            saveUserExtra(false, userExtra);
                        }

                        // With no books from the store, the selection doubles as the full list so
                        // the picker and the "all" label have something to show.
                        if (allBooks.size() == 0) {
                            allBooks.addAll(selectedBooks);
                        }
                        updateBooksLabel();

                        // Only the second of the two callbacks passes this check.
                        if (loadedCount.incrementAndGet() >= 2) {
                            loadStartDateForSelection();
                        }
                    }
                })
        );

        disposables.add(configStore.getFormMembers(getContext(), sampleMode, userId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<List<FormMember>>() {
                    @Override
                    public void accept(List<FormMember> members) throws Exception {
                        allMembers.clear();
                        allMembers.addAll(members);
                        // Same reconciliation as for books: surviving selected members are
                        // replaced by their freshly loaded instances.
                        ArrayList<FormMember> selects = new ArrayList<>(selectedMembers.size());
                        for (int i = 0; i < selectedMembers.size(); i++) {
                            int idx = members.indexOf(selectedMembers.get(i));
                            if (idx >= 0) {
                                selects.add(members.get(idx));
                            }
                        }
                        selectedMembers = selects;

                        // Outside sample mode an empty member selection becomes the first member,
                        // or with none available the saved list is cleared and the default member
                        // is applied.
                        if (selectedMembers.size() == 0 && !sampleMode) {
                            final UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                            if (allMembers.size() > 0) {
                                selectedMembers.add(allMembers.get(0));
                                userExtra.setFormMembers(selectedMembers);
                            } else {
                                userExtra.setFormMembers(null);
                                applyFormMembers(userExtra);
                            }
                            saveUserExtra(false, userExtra);
                        }

                        if (allMembers.size() == 0) {
                            allMembers.addAll(selectedMembers);
                        }
                        updateMembersLabel();

                        if (loadedCount.incrementAndGet() >= 2) {
                            loadStartDateForSelection();
                        }
                    }
                })
        );
    }

    /**
     * Copies the selection, or the full lists when nothing is selected, so later changes to the
     * fields do not alter this query. Sample mode must have records and throws otherwise; a real
     * account with no matching records uses the current time as start.
     */
    private void loadStartDateForSelection() {
        final ConfigStore configStore = DaoProvider.getInstance().getConfigStore();
        final List<AccountBook> books = new ArrayList<>(selectedBooks.size() == 0 ? allBooks : selectedBooks);
        final List<FormMember> members = new ArrayList<>(selectedMembers.size() == 0 ? allMembers : selectedMembers);
        // The mode is captured at request time so the callback judges the result by the mode the
        // query ran in.
        final boolean isSample = sampleMode;
        final String userId = isSample ? "81f31c02-c888-4e70-8c81-62fd0da56859" : JZApp.getCurrentUserId();
        disposables.add(configStore.getFirstRecordDateOfSelection(getContext(), isSample, userId, books, members)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Result<Date>>() {
                    @Override
                    public void accept(Result<Date> r) throws Exception {
                        if (isSample) {
                            if (!r.isPresent()) {
                                throw new RuntimeException("sample.db 没有流水？？？是不是搞错UserId了");
                            }
                            defaultStartDate = r.get();
                        } else {
                            //正式账户
                            if (!r.isPresent()) {
                                defaultStartDate = new Date();
                            } else {
                                defaultStartDate = r.get();
                            }
                        }

                        // Passes the new start to the month picker, which either moves its
                        // selection or leads to refreshReport.
                        applyStartDate(defaultStartDate);
                    }
                })
        );
    }

    /**
     * Replaces both selections from a saved settings object; used for the current user and for the
     * sample account.
     */
    private void applyUserExtra(UserExtra userExtra) {
        applyFormBooks(userExtra);
        applyFormMembers(userExtra);
    }

    private void applyFormBooks(UserExtra userExtra) {
        // Clears the list currently held in the field, so a list captured earlier by reference is
        // emptied too.
        selectedBooks.clear();
        ArrayList<AccountBook> books = userExtra.getFormBooks();
        if (books == null || books.size() == 0) {
            // With no saved books the extra's own account book becomes the single selection, so
            // the list is not left empty.
            selectedBooks.add(userExtra.getAccountBook());
        } else {
            selectedBooks.addAll(books);
        }
    }

    private void applyFormMembers(UserExtra userExtra) {
        selectedMembers.clear();
        ArrayList<FormMember> members = userExtra.getFormMembers();
        if (members == null || members.size() == 0) {
            // With no saved members a single default member built from the extra's user id is
            // selected.
            selectedMembers.add(new FormMember(userExtra.getUserId(), true, "我", "ffffa223"));
        } else {
            selectedMembers.addAll(members);
        }
    }

    /**
     * Flips the chart type, swaps the adapter and icon, saves the choice outside sample mode, and
     * reloads because refreshReport only queries data for the chart currently shown.
     */
    private void toggleChartType() {
        showPieView = !showPieView;

        RecyclerView listView = ViewUtils.findView(rootView, R.id.form_list);
        if (showPieView) {
            FormPieView pieView = ViewUtils.findView(pieHeader, R.id.form_pie_view);
            // The pie's animation progress is set back to zero before it is shown again.
            pieView.setAnimProgress(0);
        }
        listView.setAdapter(showPieView ? pieAdapter : curveAdapter);
        listView.getAdapter().notifyDataSetChanged();
        ((ImageView) ViewUtils.findView(rootView, R.id.form_img_type)).setImageResource(showPieView ? R.drawable.ic_form2_curve : R.drawable.ic_form2_pie);
        if (!sampleMode) {
            UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
            userExtra.setFormShowPieView(showPieView);
            saveUserExtra(false, userExtra);
        }
        refreshReport();
    }

    /**
     * Copies every filter field into finals because the callbacks run later and the fields may
     * change meanwhile; empty selections become the full lists. One query fills the totals, then
     * either the pie or the curve query runs depending on showPieView.
     */
    private void refreshReport() {
        // Without a start date or either selection list there is nothing to query.
        if (startDate == null || selectedBooks == null || selectedMembers == null) return;
        final ArrayList<AccountBook> selectedBooks = new ArrayList<>(this.selectedBooks.size() == 0 ? allBooks : this.selectedBooks);
        final ArrayList<FormMember> selectedMembers = new ArrayList<>(this.selectedMembers.size() == 0 ? allMembers : this.selectedMembers);
        final Date startDate = this.startDate;
        final Date endDate = this.endDate;
        final int type = typeIndex;
        final boolean isTypeSelected = typeFilterSelected;
        final int cycle = cycleIndex;
        final String userId = sampleMode ? "81f31c02-c888-4e70-8c81-62fd0da56859" : JZApp.getCurrentUserId();
        final boolean isSample = sampleMode;
        //load data
        ConfigStore configStore = DaoProvider.getInstance().getConfigStore();
        disposables.add(configStore.getFormStats(getContext(), isSample, userId, selectedBooks, selectedMembers, startDate, endDate)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<double[]>() {
                    @Override
                    public void accept(double[] stats) throws Exception {
                        TextView outMoney = ViewUtils.findView(rootView, R.id.form_type_out_money);
                        TextView inMoney = ViewUtils.findView(rootView, R.id.form_type_in_money);
                        TextView allMoney = ViewUtils.findView(rootView, R.id.form_type_all_money);
                        outMoney.setText(MoneyUtils.formatMoney(stats[0]));
                        inMoney.setText(MoneyUtils.formatMoney(stats[1]));
                        allMoney.setText(MoneyUtils.formatMoney(stats[2]));
                        if (showPieView) {
                            TextView tvPieTotal = ViewUtils.findView(pieHeader, R.id.form_pie_total_money);
                            TextView tvPieTotalDesc = ViewUtils.findView(pieHeader, R.id.form_pie_total_money_desc);
                            if (type == 0) {
                                tvPieTotal.setText(MoneyUtils.formatMoney(stats[0]));
                                tvPieTotalDesc.setText("总支出");
                            } else if (type == 1) {
                                tvPieTotal.setText(MoneyUtils.formatMoney(stats[1]));
                                tvPieTotalDesc.setText("总收入");
                            } else if (type == 2) {
                                tvPieTotal.setText(MoneyUtils.formatMoney(stats[2]));
                                tvPieTotalDesc.setText("总结余");
                            }
                        }
                    }
                }));

        if (showPieView) {
            disposables.add(configStore.getPieData(getContext(), isSample, userId, selectedBooks, selectedMembers, startDate, endDate, type,  isTypeSelected)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<List<PieEntry>>() {
                        @Override
                        public void accept(List<PieEntry> pie) throws Exception {
                            FormPieView pieView = ViewUtils.findView(pieHeader, R.id.form_pie_view);
                            final AdView adView = ViewUtils.findView(pieHeader, R.id.ad_form_total);
                            boolean hasData = pie.size() > 0;
                            // Three cases: balance grouped by type sums entries by getInOutType
                            // into income (type 0) and out slices and gives the adapter an empty
                            // list; balance grouped by member sums each entry's in and out amounts
                            // into the same two slices; any other case shows the entries directly.
                            // Example: type-0 entries of 100 and 50 plus an out entry of 30 give
                            // slices 150 and 30.
                            if (hasData && isTypeSelected && type == 2) {
                                double income = 0, out = 0;
                                for (PieEntry en : pie) {
                                    if (en.getInOutType() == 0) {
                                        income += en.getMoney();
                                    } else {
                                        out += en.getMoney();
                                    }
                                }
                                ArrayList<PieItem> pieItems = new ArrayList<>(2);
                                pieItems.add(new PieEntry(0, "总收入", income, "ic_zhuanru", 0xFFF24444));
                                pieItems.add(new PieEntry(1, "总支出", out, "ic_zhuanchu", 0xFF3BA34A));
                                pieView.setData(pieItems, true);
                                pieAdapter.setData(isSample, userId, selectedBooks, selectedMembers, startDate, endDate, type, true, new ArrayList<PieEntry>(0));
                                adView.setShowAd(true);
                            } else if (hasData && type == 2) {
                                adView.setShowAd(false);
                                double income = 0, out = 0;
                                for (PieEntry en : pie) {
                                    income += en.getInMoney();
                                    out += en.getOutMoney();
                                }
                                ArrayList<PieItem> pieItems = new ArrayList<>(2);
                                pieItems.add(new PieEntry(0, "总收入", income, "ic_zhuanru", 0xFFF24444));
                                pieItems.add(new PieEntry(1, "总支出", out, "ic_zhuanchu", 0xFF3BA34A));
                                pieView.setData(pieItems, true);
                                pieAdapter.setData(isSample, userId, selectedBooks, selectedMembers, startDate, endDate, type, false, pie);
                            } else {
                                adView.setShowAd(false);
                                ArrayList<PieItem> items = new ArrayList<>(pie.size());
                                items.addAll(pie);
                                pieView.setData(items, true);
                                pieAdapter.setData(isSample, userId, selectedBooks, selectedMembers, startDate, endDate, type, isTypeSelected, pie);
                            }
                            // The member header shows only for balance grouped by member with
                            // data; otherwise the divider takes the type tab's visibility, which
                            // is GONE when one member or none is selected.
                            if (hasData && !isTypeSelected && type == 2) {
                                ViewUtils.findView(pieHeader, R.id.form_pie_total_member_header).setVisibility(View.VISIBLE);
                                ViewUtils.findView(pieHeader, R.id.form_pie_bottom_div).setVisibility(View.GONE);
                            } else {
                                ViewUtils.findView(pieHeader, R.id.form_pie_total_member_header).setVisibility(View.GONE);
                                View tab = ViewUtils.findView(pieHeader, R.id.form_pie_st_type);
                                View div = ViewUtils.findView(pieHeader, R.id.form_pie_bottom_div);
                                div.setVisibility(tab.getVisibility());
                            }

                            // An empty pie result swaps the list for the empty view.
                            if (!hasData) {
                                ViewUtils.findView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
                                ViewUtils.findView(rootView, R.id.form_list).setVisibility(View.GONE);
                            } else {
                                ViewUtils.findView(rootView, R.id.empty_list).setVisibility(View.GONE);
                                ViewUtils.findView(rootView, R.id.form_list).setVisibility(View.VISIBLE);
                            }
                        }
                    }));
        } else {
            disposables.add(configStore
                    .getCurveData(getContext(), isSample, userId, selectedBooks, selectedMembers, startDate, endDate, isTypeSelected, cycle, type)
                    .map(new Function<DetailedStats, Result<FormCurveBuilder.MemberCurveData>>() {
                        @Override
                        public Result<FormCurveBuilder.MemberCurveData> apply(DetailedStats stats) throws Exception {
                            return FormCurveBuilder.buildCurve(stats, isTypeSelected, startDate, endDate, cycle, selectedMembers, type);
                        }
                    }).compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Result<FormCurveBuilder.MemberCurveData>>() {
                        @Override
                        public void accept(Result<FormCurveBuilder.MemberCurveData> r) throws Exception {
                            // An empty Result from buildCurve means no curve data, shown as the
                            // empty view.
                            if (!r.isPresent()) {
                                ViewUtils.findView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
                                ViewUtils.findView(rootView, R.id.form_list).setVisibility(View.GONE);
                            } else {
                                ViewUtils.findView(rootView, R.id.empty_list).setVisibility(View.GONE);
                                ViewUtils.findView(rootView, R.id.form_list).setVisibility(View.VISIBLE);
                                FormCurveView2 curveView = ViewUtils.findView(curveHeader, R.id.form_curve_view);
                                FormCurveBuilder.MemberCurveData cd = r.get();
                                // Carries the selected state of existing lines over to the rebuilt
                                // legends by key before they are installed, so user-toggled lines
                                // stay selected.
                                markLineVisibility(curveView, cd.legends);
                                curveView.setLineTypes(cd.legends);
                                curveView.setLineDatas(cd.points, cd.count);
                                curveView.setXAxis(cd.axisLabels);
                                curveAdapter.setData(userId, isSample, selectedBooks, selectedMembers, startDate, endDate, type, isTypeSelected, cycle, cd.entries, cd.itemsByKey);
                            }
                        }
                    }));
        }
    }

    private void markLineVisibility(FormCurveView2 curveView, List<FormCurveView2.LineType> lines) {
        for (FormCurveView2.LineType line : lines) {
            Boolean v = curveView.isLineSelected(line.key);
            // A null answer is read as "not selected".
            if (v != null && v == true) {
                line.setSelected(true);
            }
        }
    }

    /**
     * Brings every header control in line with the fields after the saved selections are applied;
     * updateMemberFilterState may force grouping by type.
     */
    private void setupViews() {
        updateDateRangeViews();

        updateTypeTabs();
        updateBooksLabel();
        updateMembersLabel();

        updateMemberFilterState();
        updateDateRangeViews();
    }

    /**
     * Limits the curve cycle to what the date span allows: different years allow all 4; same year
     * but different months allow 3; same month at least 7 days apart allows 2; a shorter span
     * allows 1 when both days fall in one Monday-start week, else 2.
     */
    private void updateCycleLabels() {
        if (startDate == null) return;
        if (endDate == null) return;
        int maxCycle = 4;
        TextView[] cycles = new TextView[]{
                ViewUtils.findView(curveHeader, R.id.form_curve_cycle_day),
                ViewUtils.findView(curveHeader, R.id.form_curve_cycle_week),
                ViewUtils.findView(curveHeader, R.id.form_curve_cycle_month),
                ViewUtils.findView(curveHeader, R.id.form_curve_cycle_year)
        };
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(startDate);
        cal2.setTime(endDate);
        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            if (cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)) {
                maxCycle = 3;
            } else {
                // Integer division truncates, so a span of six and a half days counts as 6.
                int deltaDays = (int) ((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / (24 * 60 * 60 * 1000));
                if (deltaDays < 7) {
                    // day index with Monday as 0, to tell whether both dates fall in one week
                    int i1 = (cal1.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    int i2 = (cal2.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    if (i1 <= i2) {
                        maxCycle = 1;
                    } else {
                        maxCycle = 2;
                    }
                } else {
                    maxCycle = 2;
                }
            }
        }
        TextView tmTitle = ViewUtils.findView(curveHeader, R.id.form_curve_list_title_1);
        // The chosen cycle is clamped before its label is copied into the list title, so the index
        // stays within the visible cycles.
        if (cycleIndex > maxCycle) {
            cycleIndex = maxCycle;
        }
        tmTitle.setText(cycles[cycleIndex - 1].getText());

        int cycleEnabled = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_third");
        int cycleDisabled = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_primary");
        for (int i = 0; i < cycles.length; i++) {
            TextView cycle = cycles[i];
            // Cycles beyond maxCycle are hidden, and with maxCycle 1 all four are hidden since
            // there is no choice left. Example: maxCycle 3 shows day, week and month and hides
            // year.
            cycle.setVisibility(i < maxCycle && maxCycle != 1 ? View.VISIBLE : View.GONE);
            cycles[i].setTextColor(i == cycleIndex - 1 ? cycleEnabled : cycleDisabled);
        }
    }

    /**
     * One selected book shows its name, a selection as large as the full list shows the "all"
     * label, and any other count is formatted, e.g. 2 of 5 books gives the count 2. The size-1
     * check comes first, so a single-book account shows the name.
     */
    private void updateBooksLabel() {
        TextView tvBooks = ViewUtils.findView(rootView, R.id.form_books);
        String bookLabel;
        if (selectedBooks.size() == 1) {
            bookLabel = selectedBooks.get(0).getName();
        } else if (selectedBooks.size() == allBooks.size()) {
            bookLabel = "全部账本";
        } else {
            bookLabel = String.format(Locale.getDefault(), "%d个账本", selectedBooks.size());
        }
        tvBooks.setText(bookLabel);
    }

    /**
     * Same labelling rule as for books: one member shows its name, a full selection the "all"
     * label, otherwise the count.
     */
    private void updateMembersLabel() {
        TextView tvMembers = ViewUtils.findView(rootView, R.id.form_members);
        String memberLabel;
        if (selectedMembers.size() == 1) {
            memberLabel = selectedMembers.get(0).name;
        } else if (selectedMembers.size() == allMembers.size()) {
            memberLabel = "全部成员";
        } else {
            memberLabel = String.format(Locale.getDefault(), "%d个成员", selectedMembers.size());
        }
        tvMembers.setText(memberLabel);
    }

    /**
     * Highlights the tab at typeIndex in both its amount and description text, and moves the
     * indicator by typeIndex widths of itself. Example: width 120 px and typeIndex 2 give a
     * translation of 240 px; before layout the width is 0 and so is the move.
     */
    private void updateTypeTabs() {
        TextView[] tabs = new TextView[]{
                ViewUtils.findView(rootView, R.id.form_type_out_money),
                ViewUtils.findView(rootView, R.id.form_type_in_money),
                ViewUtils.findView(rootView, R.id.form_type_all_money)
        };

        TextView[] tips = new TextView[]{
                ViewUtils.findView(rootView, R.id.form_type_out_desc),
                ViewUtils.findView(rootView, R.id.form_type_in_desc),
                ViewUtils.findView(rootView, R.id.form_type_all_desc)
        };

        SkinResources resources = SkinManager.getInstance().getSkinResources();
        int activeColor = resources.getColor("skin_color_text_third");
        int textColor = resources.getColor("skin_color_text_primary");
        int textDesc = resources.getColor("skin_color_text_second");

        for (int i = 0; i < tabs.length; i++) {
            if (i == typeIndex) {
                tabs[i].setTextColor(activeColor);
                tips[i].setTextColor(activeColor);
            } else {
                tabs[i].setTextColor(textColor);
                tips[i].setTextColor(textDesc);
            }
        }
        View indicator = ViewUtils.findView(rootView, R.id.form_type_indicator);
        float tx = typeIndex * indicator.getWidth();
        indicator.animate().translationX(tx).start();

        // While grouping by type, the curve shows only the line types typeFlags returns for the
        // current tab.
        if (typeFilterSelected) {
            ((FormCurveView2) ViewUtils.findView(curveHeader, R.id.form_curve_view)).setLineTypeVisible(FormCurveBuilder.typeFlags(typeIndex));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.form_books:
                showBookPicker();
                break;
            case R.id.form_members:
                showMemberPicker();
                break;
            case R.id.form_date_range_sel:
                AnalyticsUtils.onEvent(JZApp.getAppContext(),  "form_date_custom", "报表-编辑饼图时间");
                // Both the edit button and the range title open the same picker with the current
                // default start; only this entry logs an analytics event.
                startActivityForResult(DataExportSegmentPickActivity.getStartIntent(getContext(), defaultStartDate.getTime(), -1L, "自定义时间", selectedBooks, selectedMembers), REQUEST_DATE_RANGE);
                break;
            case R.id.form_date_range_title:
                startActivityForResult(DataExportSegmentPickActivity.getStartIntent(getContext(), defaultStartDate.getTime(), -1L, "自定义时间", selectedBooks, selectedMembers), REQUEST_DATE_RANGE);
                break;
            case R.id.form_date_range_del:
                AnalyticsUtils.onEvent(JZApp.getAppContext(),  "form_date_custom_delete", "报表-删除自定义饼图时间");
                // Returns to month-picker mode and resets the picker's selection; the dates
                // themselves are not changed here.
                customDateRange = false;
                updateDateRangeViews();
                FormMonthPickerView monthPickerView = ViewUtils.findView(rootView, R.id.form_date_range);
                monthPickerView.resetSelection();
                break;
            case R.id.form_curve_cycle_day:
                // Each cycle button sets its 1-based index, lets updateCycleLabels clamp it to the
                // span, then reloads.
                cycleIndex = 1;
                updateCycleLabels();
                refreshReport();
                break;
            case R.id.form_curve_cycle_week:
                cycleIndex = 2;
                updateCycleLabels();
                refreshReport();
                break;
            case R.id.form_curve_cycle_month:
                cycleIndex = 3;
                updateCycleLabels();
                refreshReport();
                break;
            case R.id.form_curve_cycle_year:
                cycleIndex = 4;
                updateCycleLabels();
                refreshReport();
                break;
            case R.id.form_img_type:
                toggleChartType();
                break;
            case R.id.form_type_out:
                // Each type tab sets typeIndex, updates the tab colours, indicator and curve line
                // filter, then reloads.
                typeIndex = 0;
                updateTypeTabs();
                refreshReport();
                break;
            case R.id.form_type_in:
                typeIndex = 1;
                updateTypeTabs();
                refreshReport();
                break;
            case R.id.form_type_all:
                typeIndex = 2;
                updateTypeTabs();
                refreshReport();
                break;
            case R.id.form_pie_st_type:
            case R.id.form_curve_st_type:
                // The grouping toggles act only on an actual change, so repeated taps do not
                // restart the queries.
                if (!typeFilterSelected) {
                    typeFilterSelected = true;
                    updateMemberFilterState();
                    refreshReport();
                }
                break;
            case R.id.form_pie_st_member:
            case R.id.form_curve_st_member:
                if (typeFilterSelected) {
                    typeFilterSelected = false;
                    updateMemberFilterState();
                    refreshReport();
                }
                break;

        }
    }

    /**
     * Shows the type/member grouping toggles only when at least two members are selected; with
     * fewer it hides them in both headers and forces grouping by type. Otherwise the active toggle
     * gets a tinted background and white text, the other a divider tint and normal text, in both
     * headers so swapping charts keeps them matching.
     */
    private void updateMemberFilterState() {
        TextView curveType = ViewUtils.findView(curveHeader, R.id.form_curve_st_type);
        TextView curveMember = ViewUtils.findView(curveHeader, R.id.form_curve_st_member);

        TextView pieType = ViewUtils.findView(pieHeader, R.id.form_pie_st_type);
        TextView pieMember = ViewUtils.findView(pieHeader, R.id.form_pie_st_member);
        if (selectedMembers == null || selectedMembers.size() <= 1) {
            typeFilterSelected = true;
            curveType.setVisibility(View.GONE);
            curveMember.setVisibility(View.GONE);
            pieType.setVisibility(View.GONE);
            pieMember.setVisibility(View.GONE);
            return;
        }
        curveType.setVisibility(View.VISIBLE);
        curveMember.setVisibility(View.VISIBLE);
        pieType.setVisibility(View.VISIBLE);
        pieMember.setVisibility(View.VISIBLE);

        SkinResources resources = SkinManager.getInstance().getSkinResources();
        int activeColor = resources.getColor("skin_color_text_third");
        int inactiveColor = resources.getColor("skin_color_divider");
        int textColor = resources.getColor("skin_color_text_primary");
        if (typeFilterSelected) {
            // SRC_IN keeps the background's shape and replaces its colour with the filter colour.
            curveType.getBackground().setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            pieType.getBackground().setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            curveType.setTextColor(Color.WHITE);
            pieType.setTextColor(Color.WHITE);

            curveMember.getBackground().setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            pieMember.getBackground().setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            curveMember.setTextColor(textColor);
            pieMember.setTextColor(textColor);
        } else {
            curveMember.getBackground().setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            pieMember.getBackground().setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            curveMember.setTextColor(Color.WHITE);
            pieMember.setTextColor(Color.WHITE);

            curveType.getBackground().setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            pieType.getBackground().setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            curveType.setTextColor(textColor);
            pieType.setTextColor(textColor);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Missing extras fall back to the current default start and the current time. The dates
        // are set before updateDateRangeViews, which formats them into the title, and before the
        // cycle clamp and reload.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_DATE_RANGE) {
            long start = data.getLongExtra("RESULT_START_DATE", defaultStartDate.getTime());
            long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            startDate = new Date(start);
            endDate = new Date(end);
            customDateRange = true;
            updateDateRangeViews();
            updateCycleLabels();
            refreshReport();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * INVISIBLE keeps the month picker's space in the layout while the custom range title is
     * shown, whereas the edit button is removed with GONE.
     */
    private void updateDateRangeViews() {
        if (!customDateRange) {
            ViewUtils.findView(rootView, R.id.form_date_range).setVisibility(View.VISIBLE);
            ViewUtils.findView(rootView, R.id.form_date_range_sel).setVisibility(View.VISIBLE);
            ViewUtils.findView(rootView, R.id.form_date_range_title).setVisibility(View.GONE);
            ViewUtils.findView(rootView, R.id.form_date_range_del).setVisibility(View.GONE);
        } else {
            ViewUtils.findView(rootView, R.id.form_date_range).setVisibility(View.INVISIBLE);
            ViewUtils.findView(rootView, R.id.form_date_range_sel).setVisibility(View.GONE);
            ViewUtils.findView(rootView, R.id.form_date_range_title).setVisibility(View.VISIBLE);
            ViewUtils.findView(rootView, R.id.form_date_range_del).setVisibility(View.VISIBLE);
            TextView tvDateRange = ViewUtils.findView(rootView, R.id.form_date_range_title);
            DateFormat format = DateUtil.getDateFormat();
            tvDateRange.setText(format.format(startDate) + " ~ " + format.format(endDate));
        }
    }

    /**
     * Builds the popup rows from a snapshot of allBooks so the indices returned on selection map
     * to the list that was shown, even if allBooks is reloaded while the popup is open. The icon
     * depends on whether a book is a BooksType, and preselected rows are found with contains.
     */
    private void showBookPicker() {
        if (bookMemberPicker == null) {
            bookMemberPicker = new FilterPickerPopup(getContext());
        }
        final List<AccountBook> books = new ArrayList<>(allBooks);
        List<FilterPickerPopup.Item> items = new ArrayList<>(allBooks.size());
        Set<Integer> selectedSet = new HashSet<>();
        int color = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_second");
        for (int i = 0, size = allBooks.size(); i < size; i++) {
            AccountBook book = allBooks.get(i);
            String icon = book instanceof BooksType ? "ic_books_normal" : "ic_books_share";
            items.add(new FilterPickerPopup.Item(icon, book.getName(), color));
            if (selectedBooks.contains(book)) {
                selectedSet.add(i);
            }
        }
        View v1 = ViewUtils.findView(rootView, R.id.form_books);
        View v2 = ViewUtils.findView(rootView, R.id.form_books_arrow);
        bookMemberPicker.show(v1, v2, items, selectedSet, new FilterPickerPopup.OnSelectListener() {
            @Override
            public void onSelected(Set<Integer> s) {
                ArrayList<AccountBook> selects = new ArrayList<>();
                for (int i = 0; i < books.size(); i++) {
                    if (s.contains(i)) {
                        selects.add(books.get(i));
                    }
                }
                selectedBooks = selects;
                // An empty pick outside sample mode restores the saved books, yet the raw pick,
                // possibly empty, is what gets saved; a later applyFormBooks reads an empty saved
                // list as "use the account book". In sample mode an empty pick stays empty and the
                // report treats it as all books.
                if (selectedBooks.size() == 0 && !sampleMode) {
                    applyFormBooks(JZApp.getCurrentUser().getUserExtra());
                }
                if (!sampleMode) {
                    UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                    userExtra.setFormBooks(selects);
                    saveUserExtra(false, userExtra);
                }
                updateBooksLabel();
                // The earliest record date depends on the selection, so the chain restarts from
                // the start-date query, which ends in applyStartDate.
                loadStartDateForSelection();
            }
        });
    }

    private void showMemberPicker() {
        if (bookMemberPicker == null) {
            bookMemberPicker = new FilterPickerPopup(getContext());
        }
        // Same snapshot and index mapping as the book picker; rows carry each member's own colour
        // and no icon.
        final List<FormMember> members = new ArrayList<>(allMembers);
        List<FilterPickerPopup.Item> items = new ArrayList<>(allMembers.size());
        Set<Integer> selectedSet = new HashSet<>();

        for (int i = 0, size = allMembers.size(); i < size; i++) {
            FormMember member = allMembers.get(i);
            items.add(new FilterPickerPopup.Item(null, member.name, member.color));
            if (selectedMembers.contains(member)) {
                selectedSet.add(i);
            }
        }
        View v1 = ViewUtils.findView(rootView, R.id.form_members);
        View v2 = ViewUtils.findView(rootView, R.id.form_members_arrow);
        bookMemberPicker.show(v1, v2, items, selectedSet, new FilterPickerPopup.OnSelectListener() {
            @Override
            public void onSelected(Set<Integer> s) {
                ArrayList<FormMember> selects = new ArrayList<>();
                for (int i = 0; i < members.size(); i++) {
                    if (s.contains(i)) {
                        selects.add(members.get(i));
                    }
                }
                selectedMembers = selects;
                // An empty pick outside sample mode restores the saved members before the raw pick
                // is saved.
                if (selectedMembers.size() == 0 && !sampleMode) {
                    applyFormMembers(JZApp.getCurrentUser().getUserExtra());
                }
                if (!sampleMode) {
                    UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                    userExtra.setFormMembers(selects);
                    saveUserExtra(false, userExtra);
                }
                updateMembersLabel();
                // The member count decides whether the grouping toggles are offered, so their
                // state is refreshed before the start-date query.
                updateMemberFilterState();
                loadStartDateForSelection();
            }
        });
    }

    /**
     * Writes the settings either to the sample database or through the user-extra DAO, on the
     * thread set by workerSThreadChange; the result is not read, and the subscription is
     * registered with addDisposable rather than the chain container.
     */
    private void saveUserExtra(final boolean isSample, final UserExtra userExtra) {
        if (isSample) {
            addDisposable(Single.create(new SingleOnSubscribe<Integer>() {
                @Override
                public void subscribe(SingleEmitter<Integer> e) throws Exception {
                    int r1 = SampleDB.getInstance(getContext()).getUserExtraDao().update(userExtra);
                    e.onSuccess(r1);
                }
            }).compose(JZApp.workerSThreadChange()).subscribe());
        } else {
            addDisposable(DaoProvider.getInstance()
                    .getUserExtraDao()
                    .updateUserExtra(getContext(), userExtra)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes pending loads and report queries so their callbacks do not touch the destroyed
        // views, leaving a fresh empty container behind.
        cancelPending();
    }
}
