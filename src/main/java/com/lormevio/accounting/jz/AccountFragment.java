/*
 * Drives the main bookkeeping screen: a paged list of charges, the month's income and spending
 * totals, a badge that shows budget status or shared-book member count, and a set of floating
 * buttons that follow the scroll. onCreateView builds the views, starts the first loads and
 * subscribes to the app event bus, whose events trigger reloads. Data comes from DaoProvider
 * streams, and the subscribers write the results into the views. toAddRecord and pendingResult tie
 * the add and edit screens' results to a list reload that scrolls to and animates the saved
 * record. currentDate and queryDisposable make sure only the latest requested month's totals reach
 * the header.
 */
package com.lormevio.accounting.jz;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountMainListAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.AddRecordEvent;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeListItem;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.dialog.BudgetRemindDialog;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.event.AccountBookChangeEvent;
import com.lormevio.accounting.event.AccountBooksEvent;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.BookRefreshEvent;
import com.lormevio.accounting.event.BookSwitchEvent;
import com.lormevio.accounting.event.BudgetChangeEvent;
import com.lormevio.accounting.event.SyncDoneEvent;
import com.lormevio.accounting.event.SyncFailEvent;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LoadingDrawable;
import com.lormevio.accounting.ui.MainPullView;
import com.lormevio.accounting.ui.PullDrawable;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.BackPressUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.SpUtils;
import com.lormevio.accounting.util.ToastUtils;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener for every clickable view here and is handed to the list adapter as
 * its listener. Back presses reach it through BackPressUtils.
 */
public class AccountFragment extends BaseFragment implements View.OnClickListener, BackPressUtils.BackPressListener {

    /**
     * Request codes for the add and edit screens; onActivityResult maps the add code to result
     * type 0 and the edit code to type 1.
     */
    private static final int REQUEST_ADD_RECORD = 0x111;
    private static final int REQUEST_EDIT_RECORD = 0x112;
    /**
     * Passed to getChargeItems as the page size for the first page and for each appended page.
     */
    private static final int PAGE_SIZE = 7;


    private AccountMainListAdapter adapter;
    FloatingActionButton moreButton;
    FloatingActionButton searchButton;
    FloatingActionButton scrollTopButton;
    TextView dateView;
    private View rootView;
    /**
     * Row height in pixels, read from a dimension resource; used to turn a pixel scroll offset
     * into a list index in updateDateByScroll.
     */
    private float itemHeight;
    /**
     * Vertical distance from the pull container's top to the date label's top, measured once after
     * the first layout.
     */
    private float headerOffset;
    /**
     * Duration in milliseconds shared by the float-button slide, the date fade and the background
     * alpha animations.
     */
    private final int animDuration = 200;
    /**
     * Extra height added to the empty-state image: 80dp while the summary banner is inflated, and
     * 0 after it is closed.
     */
    private int listPaddingTop = 0;
    /**
     * True while the add or edit screen is open. It is saved in the instance state so that it
     * survives recreation, and onChargeChanged reads it to skip a reload.
     */
    private boolean toAddRecord = false;

    /**
     * Pairs the saved charge with how it was produced: type 0 for a new record, anything else for
     * an edit. scrollToPendingItem uses the type to choose the add or edit animation.
     */
    private static class AddRecordResult {
        final UserCharge charge;
        final int type;

        AddRecordResult(UserCharge charge, int type) {
            this.charge = charge;
            this.type = type;
        }
    }

    /**
     * Set in onActivityResult and read by scrollToPendingItem after the reload it triggers; null
     * means there is nothing to scroll to.
     */
    private AddRecordResult pendingResult = null;
    private Logger logger = new Logger("AccountFragment");
    /**
     * Last scroll offset in pixels; a change in it cancels the adapter's pending row animation.
     */
    private float lastOffset = -1;
    /**
     * Date of the last month-summary request; updateDateOnScrollState compares against it before
     * asking again.
     */
    private Date currentDate = null;
    /**
     * Keeps the budget reminder dialog to at most one showing per fragment instance.
     */
    private boolean budgetDialogShown = false;
    /**
     * Set when a book update arrives while the floating controls are visible; onResume then
     * collapses them and clears it.
     */
    private boolean needCollapseFloat = false;
    /**
     * Non-null only when the year-end summary banner was inflated in initViews.
     */
    private ViewStub endSummaryStub;

    public AccountFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views must exist before the loads below start, because their callbacks write
        // straight into rootView.
        rootView = inflater.inflate(R.layout.fragment_account, container, false);
        initViews();
        if (savedInstanceState != null) {
            // Restores the flag that onSaveInstanceState wrote under the same key.
            toAddRecord = savedInstanceState.getBoolean("mIsToAddRecord");
        }
        refreshBudgetState();
        // A null date asks for the first page, and append=false replaces the adapter's contents.
        loadChargeList(null, false, false);
        loadMonthSummary(new Date(), false);
        // Every object posted on the app event bus arrives here; known event types go to their
        // handlers and other objects are ignored. The subscription goes through addDisposable, so
        // its lifetime follows the base fragment's disposable handling.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof AccountChangeEvent) {
                    onChargeChanged((AccountChangeEvent) o);
                } else if (o instanceof AddRecordEvent) {
                    openAddRecord((AddRecordEvent) o);
                } else if (o instanceof BudgetChangeEvent) {
                    onBudgetChanged((BudgetChangeEvent) o);
                } else if (o instanceof AccountBookChangeEvent) {
                    onAccountBookSwitched((AccountBookChangeEvent) o);
                } else if (o instanceof BookSwitchEvent) {
                    onBookUpdated((BookSwitchEvent) o);
                } else if (o instanceof SyncDoneEvent) {
                    showDataLoading();
                } else if (o instanceof SyncFailEvent) {
                    hideDataLoading();
                } else if (o instanceof BookRefreshEvent) {
                    loadChargeList(null, false, false);
                }
            }
        }));
        return rootView;
    }

    /**
     * Shows the loading row in place of the divider and gives it a fresh animated drawable on each
     * call; hideDataLoading reverses this.
     */
    final void showDataLoading() {
        ViewUtils.findView(rootView, R.id.iv_divider).setVisibility(View.GONE);
        ViewUtils.findView(rootView, R.id.ll_loading).setVisibility(View.VISIBLE);
        ImageView ivLoading = (ImageView) ViewUtils.findView(rootView, R.id.iv_dataloading);
        SkinResources skin = SkinManager.getInstance().getSkinResources();
        int color = skin.getColor("skin_color_data_loading");
        // A skin result of -1 is taken to mean the skin has no value, and the fixed grey below is
        // used instead.
        if (color == -1) {
            color = 0xffCCCCCC;
        }
        LoadingDrawable loadingDrawable = new LoadingDrawable(color);
        ivLoading.setImageDrawable(loadingDrawable);
        loadingDrawable.start();
    }

    /**
     * The badge shows budget status for a personal book and the member count for a shared book;
     * this picks the matching loader.
     */
    private void refreshBudgetState() {
        if (!JZApp.getCurrentUser().getUserExtra().isShareBook()) {
            loadBudgets();
        } else {
            loadShareMemberCount();
        }
    }

    /**
     * Fills the badge with the number of members of the current shared book; on a personal book it
     * only logs and returns.
     */
    private void loadShareMemberCount() {
        if (!JZApp.getCurrentUser().getUserExtra().isShareBook()) {
            logger.error("loadShareMemberCount at not shareBook!!!");
            return;
        }
        String booksId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
        addDisposable(DaoProvider.getInstance().getExport()
                .getMemberCount(getContext(), booksId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The Consumer is raw, so the emitted value arrives as Object and is cast
                        // to the Integer the DAO emits.
                        showMemberCount((Integer) o);
                    }

                    // Styles the badge with the skin's secondary text colour and rounded
                    // background when present, then shows the count with a suffix, e.g. 3 becomes
                    // "3人".
                    public void showMemberCount(Integer integer) {
                        TextView tvBudget = (TextView) ViewUtils.findView(rootView, R.id.budget_msg);
                        SkinResources skin = SkinManager.getInstance().getSkinResources();
                        int textColor = skin.getColor("skin_color_text_second");
                        Drawable drawable = skin.getDrawable("skin_btn_full_round_corner");
                        if (textColor != -1) {
                            tvBudget.setTextColor(textColor);
                        }
                        if (drawable != null) {
                            tvBudget.setBackgroundDrawable(drawable);
                        }
                        tvBudget.setText(String.format(Locale.getDefault(), "%d人", integer));
                    }
                }));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persists toAddRecord under the key that onCreateView reads back.
        outState.putBoolean("mIsToAddRecord", toAddRecord);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // queryDisposable is not registered through addDisposable, so an unfinished month query is
        // disposed here by hand.
        if (null != queryDisposable) {
            if (!queryDisposable.isDisposed()) {
                queryDisposable.dispose();
            }
        }
        // Cancels Picasso requests tagged "AccountMainListAdapter", the tag used for the list's
        // images.
        Picasso.with(getContext()).cancelTag((Object) "AccountMainListAdapter");
        super.onDestroyView();
    }

    @Override
    protected void onSkinChanged() {
        super.onSkinChanged();
        // The cached animator listeners capture tint colours when they are created; clearing them
        // makes the next expand or collapse rebuild them from the new skin.
        collapseListener = null;
        expandListener = null;
        ImageView ivLoading = (ImageView) ViewUtils.findView(rootView, R.id.iv_dataloading);
        SkinResources skin = SkinManager.getInstance().getSkinResources();
        LoadingDrawable loadingDrawable = (LoadingDrawable) ivLoading.getDrawable();
        // Recolours the loading drawable only while it is on screen, and keeps the old colour if
        // the skin has none (-1).
        if (ivLoading.getVisibility() == View.VISIBLE
                && loadingDrawable != null) {
            int color = skin.getColor("skin_color_data_loading");
            if (color != -1) {
                loadingDrawable.setColor(color);
            }
        }
        updateFloatButtonTint();
    }

    private void initViews() {
        // The banner is inflated only when the stored flag "SP_ANNUAL_BILL" is 1 and this user has
        // not closed it; the closed flag is stored per user id.
        if (SpUtils.getInt(getContext(), "SP_ANNUAL_BILL", 0) == 1 && !SpUtils.getBoolean(getContext(), "endSummaryClosed2018" + JZApp.getCurrentUser().getUserId(), false)) {
            endSummaryStub = (ViewStub) rootView.findViewById(R.id.vs_end_summary);
            View endSummary = endSummaryStub.inflate();
            endSummary.findViewById(R.id.tv_end_summary).setOnClickListener(this);
            endSummary.findViewById(R.id.btn_close).setOnClickListener(this);
        }
        ListView listView = (ListView) ViewUtils.findView(rootView, R.id.account_list);
        // Inflating a ViewStub removes it from its parent, so a null parent confirms the banner is
        // in the layout. The list then gets 126dp of top padding and the empty image gets 80dp
        // extra.
        if (endSummaryStub != null
                && endSummaryStub.getParent() == null) {
            listView.setPadding(0, MoneyUtils.dp2px(getContext(), 126), 0, 0);
            listPaddingTop = MoneyUtils.dp2px(getContext(), 80);
        }
        final ImageView takeAccount = (ImageView) ViewUtils.findView(rootView, R.id.take_account);
        final PullDrawable pullDrawable = new PullDrawable();
        takeAccount.setImageDrawable(pullDrawable);
        ViewUtils.findView(rootView, R.id.budget_msg).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.account_books).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.btn_float_search).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.btn_float_scroll_up).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.btn_float_more).setOnClickListener(this);
        dateView = (TextView) rootView.findViewById(R.id.btn_date_time);
        moreButton = (FloatingActionButton) rootView.findViewById(R.id.btn_float_more);
        searchButton = (FloatingActionButton) rootView.findViewById(R.id.btn_float_search);
        scrollTopButton = (FloatingActionButton) rootView.findViewById(R.id.btn_float_scroll_up);
        // Must be set before the scroll listener below runs, since both offset maths divide by it.
        itemHeight = getResources().getDimension(R.dimen.charge_flow_item_height);
        takeAccount.setOnClickListener(this);
        rootView.findViewById(R.id.calendar_container).setOnClickListener(this);
        adapter = new AccountMainListAdapter(getContext());
        adapter.setListener(this);

        listView.setAdapter(adapter);

        setCalendarDay();


        // Idle-state changes refresh the month summary or the budget; every scroll event updates
        // the date label and the floating buttons.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                updateDateOnScrollState(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateDateByScroll(view, firstVisibleItem);
            }
        });


        // Sizes the empty-state image once its width is known; the result also becomes the base
        // height for pull stretching.
        updateEmptyListHeight();
        final ImageView emptyListView = (ImageView) ViewUtils.findView(rootView, R.id.empty_list_main);
        final MainPullView pullView = (MainPullView) ViewUtils.findView(rootView, R.id.account_content);
        // Pulling down stretches the empty-state image, and a pull released past the action point
        // opens the add screen.
        pullView.setPullListener(new MainPullView.PullListener() {
            @Override
            public void onPullStart() {
                setHeaderOffset(0);
                pullDrawable.start();
            }

            @Override
            public void onPull(float offset) {
                // Stretches only in the empty state; while the list is showing, pulling just
                // animates the pull drawable.
                if (emptyListView.getVisibility() == View.VISIBLE) {
                    setHeaderOffset((int) offset);
                }
            }

            @Override
            public void onPullEnd(boolean doAction) {
                setHeaderOffset(0);
                pullDrawable.stop();
                // Clicking take_account runs the same path as a tap: analytics,
                // startActivityForResult and setting toAddRecord.
                if (doAction) {
                    AnalyticsUtils.onEvent(JZApp.getAppContext(), "pull_add_record", "下拉记一笔");
                    // View.callOnClick exists from API 15; older devices fall back to
                    // performClick.
                    if (Build.VERSION.SDK_INT >= 15) {
                        ViewUtils.findView(rootView, R.id.take_account).callOnClick();
                    } else {
                        ViewUtils.findView(rootView, R.id.take_account).performClick();
                    }
                }
            }

            // The image's tag holds the height measured by updateEmptyListHeight, so the offset
            // always stretches from that base, e.g. tag 661 and offset 40 give 701. Before any
            // measurement it triggers one instead.
            void setHeaderOffset(int offset) {
                if (emptyListView.getTag() != null) {
                    int height = (Integer) emptyListView.getTag();
                    ViewGroup.LayoutParams layoutParams = emptyListView.getLayoutParams();
                    layoutParams.height = height + offset;
                    emptyListView.setLayoutParams(layoutParams);
                } else {
                    updateEmptyListHeight();
                }
            }
        });
        updateBookIcon();
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Posted so that getTop values come from a finished layout; before that both tops can
        // still be zero.
        listView.post(new Runnable() {
            @Override
            public void run() {
                headerOffset = dateView.getTop() - pullView.getTop();
            }
        });
        updateFloatButtonTint();
    }

    /**
     * While expanded (scroll-top button visible), the more button takes the secondary tint and the
     * others the primary one. If the skin has no primary list, both colours come from the app's
     * own resources.
     */
    private void updateFloatButtonTint() {
        ColorStateList primaryColor = SkinManager.getInstance().getSkinResources().getColorStateList("skin_color_float_btn_primary");
        ColorStateList secondColor = SkinManager.getInstance().getSkinResources().getColorStateList("skin_color_float_btn_second");
        if (primaryColor != null) {
            moreButton.setBackgroundTintList(scrollTopButton.getVisibility() == View.VISIBLE ? secondColor : primaryColor);
            searchButton.setBackgroundTintList(primaryColor);
        } else {
            primaryColor = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_primary);
            secondColor = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_second);
            moreButton.setBackgroundTintList(scrollTopButton.getVisibility() == View.VISIBLE ? secondColor : primaryColor);
            searchButton.setBackgroundTintList(primaryColor);
        }

        scrollTopButton.setBackgroundTintList(primaryColor);
    }

    /**
     * Maps the list's pixel scroll position to the row under the date label and shows that row's
     * date. It also shows the floating controls once the list leaves the top and hides them at the
     * top.
     */
    private void updateDateByScroll(AbsListView view, int firstVisibleItem) {
        View firstView = view.getChildAt(0);

        // No child view means an empty list, so the floating controls are hidden and nothing else
        // applies.
        if (null == firstView) {
            toggleFloatButtons(false);
            return;
        }
        int firstItemOffset = firstView.getTop();//是当前ListView的itemOff
        // Scroll distance in pixels, assuming every row has itemHeight. E.g. itemHeight 60, first
        // visible index 3 and its top at -20 give 180 + 20 = 200.
        int listViewItemOffset = (int) (itemHeight * firstVisibleItem - firstItemOffset);//ListView的offset
        if (lastOffset != listViewItemOffset) {
            // Any scroll change cancels the row animation waiting in the adapter, so it never
            // plays on a row that has moved.
            adapter.setPendingAnimPosition(-1);
            lastOffset = listViewItemOffset;
        }
        // 列表在顶部时隐藏悬浮按钮
        if (firstVisibleItem == 0 && firstView.getTop() <= view.getPaddingTop() + 10) {
            toggleFloatButtons(false);

        } else {
            // The list is away from the top. Showing runs only when the more button is not yet
            // visible, so the show animation is not restarted on every scroll event.
            View vMoreBtn = ViewUtils.findView(rootView, R.id.btn_float_more);
            if (vMoreBtn.getVisibility() != View.VISIBLE) {
                toggleFloatButtons(true);
            }
        }

        // Picks the row whose centre lines up with the date label. E.g. headerOffset 100, scroll
        // 200, label height 40 and item height 60 give (100 + 200 + (40 - 60) / 2) / 60 = 290 /
        // 60, which truncates to row 4.
        int position = (int) ((headerOffset + listViewItemOffset + (dateView.getHeight() - itemHeight) / 2) / itemHeight);

        List<ChargeListItem> datas = adapter.getItems();
        // An index outside the adapter's items leaves the label unchanged.
        if (position < 0) {
        } else if (position >= datas.size()) {
        } else {
            //如果当前选中item 选中时为DayListItem，向下推移一位；即则DayListItem下为第一条的DateListItem
            if (datas.get(position).type == 0) {
                // Type 0 rows are day headers with no charge of their own, so the row below
                // supplies the date.
                position += 1;
            }
            ChargeItemData header = datas.get(position).chargeItem;
            Date headDate = header.getDate();
            Date dateTag = (Date) dateView.getTag();
            // The label is rewritten only when the date differs from the one in its tag, which
            // avoids formatting on every scroll frame.
            if (dateTag == null || headDate.getTime() != dateTag.getTime()) {
                dateView.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(headDate));
                dateView.setTag(headDate);
            }
        }
    }

    /**
     * Runs on scroll-state changes for personal books only. At the top the badge goes back to
     * budget status; elsewhere it shows the visible month's balance.
     */
    private void updateDateOnScrollState(AbsListView view) {
        if (JZApp.getCurrentUser().getUserExtra().isShareBook()) {
            return;
        }
        int position = view.getFirstVisiblePosition();
        boolean isTop = (position == 0);
        if (isTop) {
            // Reloading budgets puts budget text back on the badge, replacing a month balance that
            // loadMonthSummary may have written.
            loadBudgets();
        }
        List<ChargeListItem> dateListItems = adapter.getItems();
        if (position < 0) {
        } else if (position >= dateListItems.size()) {
        } else {
            //如果当前选中item 选中时为DayListItem;即则DayListItem下为第一条的DateListItem
            if (dateListItems.get(position).type == 0) {
                position += 1;
            }
            ChargeItemData date = dateListItems.get(position).chargeItem;

            if (date != null) {
                Date date1 = date.getDate();
                // 仅日期变化时刷新，不在顶部时同时显示结余
                if (date1 != currentDate) {
                    // Away from the top, showBudget=true makes loadMonthSummary overwrite the
                    // badge with that month's income minus spending.
                    loadMonthSummary(date1, !isTop);
                }
            }

        }
    }

    /**
     * Shows today's day of month as two digits, e.g. 5 becomes "05" and 23 stays "23".
     */
    private void setCalendarDay() {
        TextView calendar = (TextView) ViewUtils.findView(rootView, R.id.calendar);
        int i = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        calendar.setText((i <= 9 ? "0" : "") + i);
    }

    /**
     * Writes one budget's status into the badge, using the skin's primary text colour and rounded
     * background when the skin has them.
     */
    private void updateBudgetView(BudgetOutData budgetOutData) {
        TextView budgetView = (TextView) ViewUtils.findView(rootView, R.id.budget_msg);
        SkinResources skin = SkinManager.getInstance().getSkinResources();
        int textColor = skin.getColor("skin_color_text_primary");
        Drawable budgetBg = skin.getDrawable("skin_btn_full_round_corner");
        if (textColor != -1) {
            budgetView.setTextColor(textColor);
        }
        if (budgetBg != null) {
            budgetView.setBackgroundDrawable(budgetBg);
        }
        if (budgetOutData == null) {
            // onClick compares the badge text with this exact string to decide whether to open the
            // add-budget screen.
            budgetView.setText("添加预算");
        } else {
            // Remaining money is budget minus spent. E.g. 1000 and 1200 give -200, shown as "超支 "
            // with 200 formatted by MoneyUtils; a zero result still counts as remaining.
            double v = budgetOutData.budget.getBudgetMoney() - budgetOutData.spent;
            budgetView.setText((v >= 0 ? "剩余 " : "超支 ") + MoneyUtils.formatMoney(Math.abs(v)));
        }
    }

    /**
     * Back presses reuse the append path of loadChargeList with the adapter's last date; the true
     * result is returned to BackPressUtils.
     */
    @Override
    public boolean onBackPressed() {
        loadChargeList(adapter.getLastDate(), true, false);
        return true;
    }

    /**
     * Reacts to any change to a record. While the add or edit screen is open, onActivityResult
     * will reload with the scroll to the new record, so the plain reload here is skipped unless
     * the event type is 2.
     */
    private void onChargeChanged(AccountChangeEvent event) {
        if (!toAddRecord || event.type == 2) {
            loadChargeList(null, false, false);
        }
        if (!JZApp.getCurrentUser().getUserExtra().isShareBook())
            loadBudgets();
        loadMonthSummary(new Date(), false);
    }

    /**
     * Loads one page of charges starting after the given date (null for the first page) for the
     * current user and book. The page is converted into list rows with day headers and handed to
     * showChargeList. With scroll2Pending set, the page is followed by a scroll to the pending
     * record.
     */
    private void loadChargeList(Date date, final boolean append, final boolean scroll2Pending) {
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        addDisposable(DaoProvider.getInstance().getConfigStore()
                .getChargeItems(getContext(), user.getUserId(), date, PAGE_SIZE, booksId)
                .map(new Function<List<ChargeItemData>, List<ChargeListItem>>() {
                    @Override
                    public List<ChargeListItem> apply(List<ChargeItemData> items) {
                        return ChargeListItem.fromChargeItems(items);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ChargeListItem>>() {
                    @Override
                    public void accept(List<ChargeListItem> chargeListItems) {
                        // An empty appended page only ends paging. An empty first page switches
                        // the screen to the empty state.
                        if (null == chargeListItems || chargeListItems.size() == 0) {
                            if (append) {
                                adapter.setLoading(false);
                                adapter.setCanLoadMore(false);
                            } else {
                                showChargeList(null, false, scroll2Pending);
                            }
                        } else {
                            showChargeList(chargeListItems, append, scroll2Pending);
                        }
                    }
                }));
    }

    /**
     * Sets the empty-state image's height after layout: its width times the drawable's aspect
     * ratio, plus listPaddingTop and half the add button's height plus 1. E.g. a 300x200 drawable
     * at width 900 with padding 0 and a 120px button gives 600 + 60 + 1 = 661.
     */
    private void updateEmptyListHeight() {
        final ImageView vTakeRecord = (ImageView) ViewUtils.findView(rootView, R.id.take_account);
        final ImageView emptyListView = (ImageView) ViewUtils.findView(rootView, R.id.empty_list_main);
        emptyListView.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = emptyListView.getDrawable();
                // With no drawable there is no aspect ratio, so the height and tag stay as they
                // were.
                if (drawable == null) {
                    return;
                }
                float ratio = (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth();
                int viewHeight = (int) (emptyListView.getWidth() * ratio) + listPaddingTop;
                //默认打开页面时会有一次调用
                ViewGroup.LayoutParams layoutParams = emptyListView.getLayoutParams();
                layoutParams.height = viewHeight + (vTakeRecord.getHeight() / 2) + 1;
                emptyListView.setLayoutParams(layoutParams);
                // Stores the computed height as the base that the pull listener's setHeaderOffset
                // stretches from.
                emptyListView.setTag(layoutParams.height);
            }
        });
    }

    /**
     * Swaps between the empty image and the list, feeds the adapter, and after layout either
     * scrolls to the pending record or re-syncs the date label.
     */
    private void showChargeList(final List<ChargeListItem> items, boolean append, final boolean scrollToPending) {
        ImageView emptyListView = (ImageView) ViewUtils.findView(rootView, R.id.empty_list_main);
        ListView listView = (ListView) ViewUtils.findView(rootView, R.id.account_list);
        adapter.setLoading(false);
        if (null == items || items.size() == 0) {
            adapter.setCanLoadMore(false);
            emptyListView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // 需要设置高度
            updateEmptyListHeight();
            adapter.setData(null, false);
            // Hides the floating controls if they were showing, since an empty screen has no
            // scroll position to follow.
            if (dateView.getVisibility() == View.VISIBLE) {
                toggleFloatButtons(false);
            }
        } else {
            emptyListView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.setCanLoadMore(true);
            adapter.setData(items, append);
            if (!append) {
                // A fresh first page always starts at the top; appended pages keep the current
                // position.
                listView.setSelection(0);
            }
            // Posted so both follow-ups run after the list has laid out the new rows.
            rootView.post(scrollToPending ? new Runnable() {

                @Override
                public void run() {
                    scrollToPendingItem();
                }
            } : new Runnable() {
                @Override
                public void run() {
                    refreshScrollPosition();
                }
            });
        }
    }

    /**
     * Shows the record saved on the add or edit screen: it loads further pages until the record is
     * in the adapter, then scrolls to it and plays its animation.
     */
    private void scrollToPendingItem() {
        if (pendingResult == null) {
            return;
        }

        final AddRecordResult result = pendingResult;
        final int position = adapter.indexOf(result.charge);
        if (position < 0) {
            // Not among the loaded rows yet, so the next page is appended with scroll2Pending set,
            // which brings control back here. The loop ends when the record is found or an empty
            // page turns off further loading.
            loadChargeList(adapter.getLastDate(), true, true);
        } else {
            ListView listView = (ListView) ViewUtils.findView(rootView, R.id.account_list);
            // Leaves up to two rows above the record, e.g. index 10 selects row 8 and index 1
            // selects row 0.
            listView.setSelection(Math.max(0, position - 2));
            // Posted so the animation starts after the selection has been laid out.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (result.type == 0) {
                        adapter.showAddAnim(position);
                    } else {
                        adapter.showEditAnim(position);
                    }
                }
            });
        }
    }

    /**
     * Re-syncs the date label and floating buttons with the current position without a scroll
     * event.
     */
    private void refreshScrollPosition() {
        ListView listView = (ListView) ViewUtils.findView(rootView, R.id.account_list);
        updateDateByScroll(listView, listView.getFirstVisiblePosition());
    }

    private boolean isAllBillType(Budget budget) {
        // A budget with bill type "all" covers every category, unlike one tied to a single bill
        // type.
        return budget.getBillType().equals("all");
    }

    /**
     * Loads the personal book's budgets active today and orders them so the "all" budget of each
     * type group comes first. It computes each budget's spending over its own date range and bill
     * type, then updates the badge and may show the reminder.
     */
    private void loadBudgets() {
        if (getContext() == null)
            return;
        final User user = JZApp.getCurrentUser();
        if (user.getUserExtra().isShareBook())
            return;
        addDisposable(DaoProvider.getInstance().getBudgetDao().getBudgets(getContext(), user.getUserId(), user
                .getUserExtra().getCurBooksType(), new Date())
                .toFlowable()
                .flatMap(new Function<List<Budget>, Flowable<List<Budget>>>() {
                    @Override
                    public Flowable<List<Budget>> apply(List<Budget> budgets) {
                        // Budgets keep their input order, but each "all" budget is moved to the
                        // start of its group: type 0 to index 0, type 1 to index type0, others to
                        // type0+type1. E.g. [A type1, B type0 all, C type1 all] becomes [B, C, A].
                        List<Budget> sortedBills = new LinkedList<>();
                        if (budgets.size() > 0) {
                            int type0 = 0;
                            int type1 = 0;
                            for (Budget bill : budgets) {
                                sortedBills.add(bill);
                                Budget b = sortedBills.get(sortedBills.size() - 1);
                                if (b.getType() == 0) {
                                    type0 += 1;
                                    if (isAllBillType(b)) {
                                        sortedBills.remove(b);
                                        sortedBills.add(0, b);
                                    }
                                } else if (b.getType() == 1) {
                                    type1 += 1;
                                    if (isAllBillType(b)) {
                                        sortedBills.remove(b);
                                        sortedBills.add(type0, b);
                                    }
                                } else {
                                    if (isAllBillType(b)) {
                                        sortedBills.remove(b);
                                        sortedBills.add(type0 + type1, b);
                                    }
                                }
                            }
                        }
                        return Flowable.<List<Budget>>just(sortedBills);
                    }
                })
                .flatMap(new Function<List<Budget>, Flowable<Budget>>() {
                    @Override
                    public Flowable<Budget> apply(List<Budget> budgets) {
                        // Flattens the ordered list so that each budget's spending is computed
                        // separately; toList below rebuilds the list in the same order.
                        return Flowable.fromIterable(budgets);
                    }
                })
                .map(new Function<Budget, BudgetOutData>() {
                    @Override
                    public BudgetOutData apply(Budget budget) throws Exception {
                        // Blocks on the total query; this is inside the stream that subscribeOn
                        // places on the worker scheduler.
                        double spent = DaoProvider.getInstance().getConfigStore().getTotalMoney(getContext(),
                                user.getUserId(), user.getUserExtra().getCurBooksType(), budget.getStartDate(),
                                budget.getEndDate(),
                                budget.getBillType()).blockingGet();
                        return new BudgetOutData(budget, spent);
                    }
                })
                .toList()
                .subscribeOn(JZApp.workerScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(JZApp.workerScheduler())
                .subscribe(new Consumer<List<BudgetOutData>>() {
                    @Override
                    public void accept(List<BudgetOutData> datas) throws Exception {
                        // The badge is updated before the reminder check; both read the same
                        // computed list.
                        updateBudgetMsg(datas);
                        showRemindBudget(datas);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("getBudgetWithDate failed->", throwable);
                        ToastUtils.makeText(getContext(), "读取预算支出数据失败", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * Picks the first budget, in sorted order, whose remaining money has fallen to its reminder
     * amount and that has not reminded yet. E.g. budget 1000, reminder 200 and spent 850 give 1000
     * - 850 - 200 = -50, which qualifies.
     */
    private void showRemindBudget(List<BudgetOutData> datas) {
        BudgetOutData budgetOutData = null;
        if (datas.size() > 0) {
            for (BudgetOutData data :
                    datas) {
                //已达到提醒额度，并没有提示过
                if ((data.budget.getBudgetMoney() - data.spent - data.budget.getRemindMoney()) <= 0 && data.budget.getHasRemind() == 0) {
                    budgetOutData = data;
                    break;
                }
            }
        }
        showBudgetDialog(budgetOutData);
    }

    /**
     * Chooses the budget shown on the badge: the first overspent one, otherwise the first in
     * sorted order. An empty list passes null, which shows the add-budget text.
     */
    private void updateBudgetMsg(List<BudgetOutData> datas) {
        BudgetOutData budgetOutData = null;
        if (datas.size() > 0) {
            for (BudgetOutData data :
                    datas) {
                //已超支
                if (data.budget.getBudgetMoney() < data.spent) {
                    budgetOutData = data;
                    break;
                }
            }
            if (budgetOutData == null) {
                budgetOutData = datas.get(0);
            }
        }
        updateBudgetView(budgetOutData);
    }

    /**
     * The month-summary query in flight. It is kept apart from addDisposable so that a newer
     * request can cancel an older one, and it is also disposed in onDestroyView.
     */
    private Disposable queryDisposable;

    /**
     * @param date       加载date指定的月份
     * @param showBudget 是否在预算栏显示当月结余
     */
    private void loadMonthSummary(final Date date, final boolean showBudget) {
        // Skips the load when the fragment is not attached to a context.
        if (getContext() == null) {
            return;
        }
        // Recorded before the query starts, so updateDateOnScrollState compares against the month
        // asked for most recently.
        currentDate = date;
        final User user = JZApp.getCurrentUser();
        String booksType = user.getUserExtra().getAccountBook().getBooksId();
        // Cancels any earlier month query, so a slower earlier query cannot overwrite the totals
        // of the month requested later.
        if (queryDisposable != null) {
            if (!queryDisposable.isDisposed()) {
                queryDisposable.dispose();
            }
        }
        // Shared books use the book-wide totals query, and personal books use the per-user one.
        // The result array holds income at index 0 and spending at index 1.
        queryDisposable = (JZApp.getCurrentUser().getUserExtra().isShareBook()
                ? DaoProvider.getInstance().getConfigStore().getShareMonthTotals(getContext(), booksType, date)
                : DaoProvider.getInstance().getConfigStore().getMonthTotals(getContext(), user.getUserId(), booksType, date))
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<double[]>() {
                    @Override
                    public void accept(double[] doubles) {
                        // The callback may arrive after the fragment has detached, in which case
                        // nothing is written.
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        // Calendar.MONTH counts from 0, so 1 is added for the label, e.g. a March
                        // date gives "3月收入".
                        String income = (calendar.get(Calendar.MONTH) + 1) + "月收入";
                        String spend = (calendar.get(Calendar.MONTH) + 1) + "月支出";
                        ((TextView) ViewUtils.findView(rootView, R.id.month_income)).setText(income);
                        ((TextView) ViewUtils.findView(rootView, R.id.month_spend)).setText(spend);
                        ((TextView) ViewUtils.findView(rootView, R.id.income_money)).setText(MoneyUtils.formatMoney(doubles[0]));
                        ((TextView) ViewUtils.findView(rootView, R.id.spend_money)).setText(MoneyUtils.formatMoney(doubles[1]));
                        // Replaces the budget text with the month balance, e.g. income 3000 and
                        // spending 3500 give a balance of -500, shown with the "jieyu" colour and
                        // background because income is below spending.
                        if (showBudget) {
                            TextView budgetView = (TextView) ViewUtils.findView(rootView, R.id.budget_msg);
                            String jieYu = (calendar.get(Calendar.MONTH) + 1) + "月结余:" + MoneyUtils.formatMoney(doubles[0] - doubles[1]);
                            budgetView.setText(jieYu);
                            int bgRes;
                            if (doubles[0] < doubles[1]) {
                                budgetView.setTextColor(ContextCompat.getColor(context, R.color.jieyu));
                                bgRes = R.drawable.btn_full_round_corner_jieyu;
                            } else {
                                budgetView.setTextColor(ContextCompat.getColor(context, R.color.yusuan));
                                bgRes = R.drawable.btn_full_round_corner_yusuan;
                            }
                            budgetView.setBackgroundResource(bgRes);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        ToastUtils.makeText(JZApp.getAppContext(), "读取收入支出数据失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Persists a budget on the worker scheduler and only logs the update result or failure.
     */
    private void saveBudgetRemind(final Budget budget) {
        addDisposable(DaoProvider.getInstance().getBudgetDao().updateBudget(getContext(), budget)
                .subscribeOn(JZApp.workerScheduler())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        new Logger().debug("integer ->" + integer);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        new Logger().error("updateBudget failed ->", throwable);
                    }
                }));
    }

    /**
     * Shows the reminder for the chosen budget. Dismissing it marks the budget as reminded, so
     * later loads skip it.
     */
    private void showBudgetDialog(final BudgetOutData budgetOutData) {
        if (budgetOutData == null)
            return;
        BudgetRemindDialog dialog = new BudgetRemindDialog(getActivity());
        dialog.setBudgetData(budgetOutData);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 保存是否提醒 已提醒
                Budget budget = budgetOutData.budget;
                // The flag is set on the same Budget object before saving, so the in-memory budget
                // also counts as reminded.
                budget.setHasRemind(1);
                saveBudgetRemind(budget);
            }
        });
        // budgetDialogShown keeps this instance from opening a second reminder, even for a
        // different budget.
        if (!dialog.isShowing() && !budgetDialogShown) {
            dialog.show();
            budgetDialogShown = true;
        }
    }

    @Override
    public void onClick(View v) {

        // Cases that break fall through to startActivity with the intent they built; cases that
        // return handle the click themselves.
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_float_search:
                AnalyticsUtils.onEvent(getContext(), "main_search", "首页-搜索");
                intent = new Intent(getContext(), SearchActivity.class);
                break;
            case R.id.btn_float_scroll_up:
                AnalyticsUtils.onEvent(getContext(), "main_to_top", "首页-回到顶部");
                ((ListView) ViewUtils.findView(rootView, R.id.account_list)).smoothScrollToPosition(0);
                return;
            case R.id.btn_float_more:
                if (scrollTopButton == null) {
                    logger.error("???? vScrollTop is null!");
                    return;
                }
                // The scroll-top button is only visible while expanded, so its visibility decides
                // the direction of the toggle.
                boolean toExpand = scrollTopButton.getVisibility() != View.VISIBLE;
                if (toExpand) {
                    AnalyticsUtils.onEvent(getContext(), "main_float_expand", "首页-按键展开");
                } else {
                    AnalyticsUtils.onEvent(getContext(), "main_float_collapsed", "首页-按键收起");
                }
                animateFloatButtons(toExpand);
                return;
            case R.id.account_books:
                AnalyticsUtils.onEvent(getContext(), "open_account_books", "首页-打开账本");
                JZApp.getEBus().post(new AccountBooksEvent());
                return;
            case R.id.calendar_container:
                AnalyticsUtils.onEvent(getContext(), "main_calendar", "首页-日历");
                intent = new Intent(getContext(), DayChargeActivity.class);
                break;
            case R.id.take_account:
                AnalyticsUtils.onEvent(getContext(), "main_add_record", "首页-记一笔");
                // Started for a result so that onActivityResult can reload and scroll to the saved
                // record; toAddRecord stops onChargeChanged from reloading meanwhile.
                startActivityForResult(new Intent(getContext(), AddRecordActivity.class),
                        REQUEST_ADD_RECORD);
                getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
                toAddRecord = true;
                return;
            case R.id.budget_msg:
                // On a shared book the badge shows the member count and opens the member list. On
                // a personal book it opens either the add-budget or the budget screen.
                if (JZApp.getCurrentUser().getUserExtra().isShareBook()) {
                    AnalyticsUtils.onEvent(JZApp.getAppContext(), "sb_home_member_count", "共享记账-首页-共享账本人数");
                    intent = ShareBooksMbListActivity.getStartIntent(getContext());
                } else {
                    AnalyticsUtils.onEvent(getContext(), "tab_budget", "首页-预算");
                    String budgetMsg = ((TextView) ViewUtils.findView(rootView, R.id.budget_msg)).getText()
                            .toString();
                    if ("添加预算".equals(budgetMsg)) {
                        intent = AddBudgetActivity.getStartIntent(getContext(), null);
                    } else {
                        // Text containing "结余" means the badge currently shows a month balance
                        // from loadMonthSummary, so the click does nothing.
                        if (budgetMsg.contains("结余"))
                            return;
                        intent = new Intent(getContext(), BudgetActivity.class);
                    }
                }
                break;
            case R.id.tv_end_summary:
                // Unregistered users get the activity's login prompt instead of the report; this
                // cast requires the hosting activity to be MainActivity.
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    intent = EndSummaryActivity.getStartIntent(getContext(), "https://report.example/app/bill/index.html",
                            "2017年账单");
                } else {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.showLoginRequired("亲爱的用户，请登录后再查看2017年账单吧！");
                    return;
                }
                break;
            case R.id.btn_close:
                closeEndSummary();
                return;
            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * Hides the banner, puts the list padding back to 46dp, drops the extra empty-image height,
     * and stores the per-user closed flag that initViews checks.
     */
    private void closeEndSummary() {
        if (endSummaryStub != null) {
            endSummaryStub.setVisibility(View.GONE);
            ViewUtils.findView(rootView, R.id.account_list).setPadding(0, MoneyUtils.dp2px(getContext(), 46), 0, 0);
            listPaddingTop = 0;
            updateEmptyListHeight();
            SpUtils.put(getContext(), "endSummaryClosed2018" + JZApp.getCurrentUser().getUserId(), true);
        }
    }

    /**
     * Slides the search and scroll-top buttons out of, or back into, the more button's position,
     * and swaps the more button's animated icon.
     */
    private void animateFloatButtons(boolean toShow) {
        {
            Animatable drawable = (Animatable) moreButton.getDrawable();
            if (drawable.isRunning()) {
                drawable.stop();
            }
            scrollTopButton.animate().cancel();
            searchButton.animate().cancel();
            // Each delta is the distance from a button to the more button. E.g. more at 900 and
            // search at 700 give 200, so the search button starts or ends 200px lower, over the
            // more button.
            int moreTop = moreButton.getTop();
            int searchDeltaY = moreTop - searchButton.getTop();
            int scrollUpDeltaY = moreTop - scrollTopButton.getTop();

            try {
                if (toShow) {
                    // Expanding sets both buttons at the more button's spot and animates their
                    // translation back to zero.
                    moreButton.setImageResource(R.drawable.ic_close_to_plus_ad);

                    searchButton.setVisibility(View.VISIBLE);
                    scrollTopButton.setVisibility(View.VISIBLE);
                    searchButton.setTranslationY(searchDeltaY);
                    scrollTopButton.setTranslationY(scrollUpDeltaY);

                    searchButton.animate().translationY(0).setDuration(animDuration).start();
                    // Only the scroll-top animation carries a listener, and it switches the more
                    // button to the secondary tint when the expansion starts.
                    scrollTopButton.animate().translationY(0).setDuration(animDuration).setListener(newExpandListener()).start();
                } else {
                    moreButton.setImageResource(R.drawable.ic_plus_to_close_ad);
                    searchButton.setTranslationY(0);
                    scrollTopButton.setTranslationY(0);
                    searchButton.animate().translationY(searchDeltaY).setDuration(animDuration).start();
                    // The collapse listener hides both buttons and restores the primary tint once
                    // the slide ends or is cancelled.
                    scrollTopButton.animate().translationY(scrollUpDeltaY).setDuration(animDuration).setListener(newCollapseListener()).start();
                }
            } catch (Throwable e) {
                logger.error("animFloatBtnPlusClose failed! Vector support="
                        + AppCompatDelegate.isCompatVectorFromResourcesEnabled(), e);
                return;
            }
            drawable.start();
        }
    }

    /**
     * Fades the date label and the more button's background in or out together with the expand or
     * collapse of the extra buttons. Hiding leaves both invisible when the fade ends.
     */
    private void toggleFloatButtons(boolean toShow) {
        dateView.animate().cancel();
        moreButton.animate().cancel();
        if (toShow) {
            animateFloatButtons(true);
            dateView.setAlpha(0);
            // The background alpha starts at 0 so the ObjectAnimator below fades it up to full
            // opacity (0xff).
            moreButton.getContentBackground().setAlpha(0);
            dateView.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);

            ObjectAnimator.ofInt(moreButton.getContentBackground(), "alpha", 0, 0xff)
                    .setDuration(animDuration)
                    .start();
            dateView.animate().alpha(1).setDuration(animDuration).setListener(null).start();
        } else {
            animateFloatButtons(false);
            dateView.setAlpha(1);
            moreButton.getContentBackground().setAlpha(1);
            ObjectAnimator.ofInt(moreButton.getContentBackground(), "alpha", 0xff, 0)
                    .setDuration(animDuration)
                    .start();
            dateView.animate().alpha(0).setDuration(animDuration)
                    .setListener(new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            moreButton.setVisibility(View.INVISIBLE);
                            dateView.setVisibility(View.INVISIBLE);
                        }
                    })
                    .start();
        }
    }

    /**
     * Cached collapse listener, built on first use with the primary tint and cleared by
     * onSkinChanged.
     */
    private Animator.AnimatorListener collapseListener;

    private Animator.AnimatorListener newCollapseListener() {
        if (collapseListener == null) {
            SkinResources skin = SkinManager.getInstance().getSkinResources();
            ColorStateList primaryColor = skin.getColorStateList("skin_color_float_btn_primary");
            // If the skin has no primary colour list, the app's own colour resource is used.
            if (primaryColor == null) {
                primaryColor = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_primary);
            }
            final ColorStateList finalColor = primaryColor;
            collapseListener = new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    searchButton.setVisibility(View.INVISIBLE);
                    scrollTopButton.setVisibility(View.INVISIBLE);
                    moreButton.setBackgroundTintList(finalColor);
                }
            };
        }
        return collapseListener;
    }

    /**
     * Cached expand listener, built on first use with the secondary tint and cleared by
     * onSkinChanged.
     */
    private Animator.AnimatorListener expandListener;

    private Animator.AnimatorListener newExpandListener() {
        if (expandListener == null) {
            SkinResources skin = SkinManager.getInstance().getSkinResources();
            ColorStateList secondColor = skin.getColorStateList("skin_color_float_btn_second");
            if (secondColor == null) {
                secondColor = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_second);
            }
            final ColorStateList finalColor = secondColor;
            expandListener = new SimpleAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    moreButton.setBackgroundTintList(finalColor);
                }
            };
        }
        return expandListener;
    }

    /**
     * Handles the add and edit screens: it clears toAddRecord, and on success it remembers the
     * returned record, reloads the first page with a scroll to it, refreshes this month's totals
     * and may offer the shortcut.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_RECORD || requestCode == REQUEST_EDIT_RECORD) {
            toAddRecord = false;
            if (resultCode == Activity.RESULT_OK) {
                int addType = requestCode == REQUEST_ADD_RECORD ? 0 : 1;
                // The saved charge comes back under the "RESULT_ADD_RECORD" extra and is later
                // matched in the adapter through indexOf.
                UserCharge record = data.getParcelableExtra("RESULT_ADD_RECORD");
                pendingResult = new AddRecordResult(record, addType);
                loadChargeList(null, false, true);
                loadMonthSummary(new Date(), false);
                createShortcut();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the edit screen for the charge carried by the event, using the edit request code so
     * that the result plays the edit animation.
     */
    private void openAddRecord(AddRecordEvent event) {
        toAddRecord = true;
        Intent intent = AddRecordActivity.buildChargeIntent(getContext(),
                event.item.getCharge());
        startActivityForResult(intent, REQUEST_EDIT_RECORD);
    }

    private void onBudgetChanged(BudgetChangeEvent event) {
        if (!JZApp.getCurrentUser().getUserExtra().isShareBook())
            loadBudgets();
    }

    /**
     * Acts only when the event reports a real book change, then reloads everything that depends on
     * the book: list, badge, totals and icon.
     */
    private void onAccountBookSwitched(AccountBookChangeEvent event) {
        if (event.changed) {
            hideDataLoading();
            setCalendarDay();
            loadChargeList(null, false, false);
            refreshBudgetState();
            loadMonthSummary(new Date(), false);
            updateBookIcon();
        }
    }

    /**
     * Offers a home-screen shortcut that opens the add screen, at most once per install.
     */
    private void createShortcut() {
        final Context context = getContext();
        if (SpUtils.getBoolean(context, "SP_CREATE_SHORT_CUT", false)) {
            return;
        }
        // The flag is stored before the dialog is shown, so the offer does not come back even if
        // it is cancelled.
        SpUtils.put(context, "SP_CREATE_SHORT_CUT", true);
        new ConfirmDialog2(context).setMessage("创建桌面快捷图标，可实现2秒记账，是否创建？")
                .setPositiveButton("创建", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks the launcher through its install-shortcut broadcast. "duplicate"
                        // false tells it not to add a second copy, and the shortcut launches
                        // StartActivity with a data URI built for AddRecordActivity.
                        Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                        // 不允许重复创建
                        addIntent.putExtra("duplicate", false);
                        // 快捷方式的标题
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "记一笔");
                        // 快捷方式的图标
                        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), R.mipmap.ic_launcher);
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
                        Intent contextIntent = new Intent(context.getApplicationContext(), StartActivity.class);
                        contextIntent.setData(MoneyUtils.buildUri(AddRecordActivity.class, null));
                        // 快捷方式的动作
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, contextIntent);
                        context.sendBroadcast(addIntent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Reverses showDataLoading only while the loading row is visible. It stops and drops the
     * drawable, restores the divider, then starts a data sync for the current user.
     */
    final void hideDataLoading() {
        if (ViewUtils.findView(rootView, R.id.ll_loading).getVisibility() == View.VISIBLE) {
            ViewUtils.findView(rootView, R.id.iv_divider).setVisibility(View.VISIBLE);
            ImageView ivLoading = (ImageView) ViewUtils.findView(rootView, R.id.iv_dataloading);
            LoadingDrawable loadingDrawable = (LoadingDrawable) ivLoading.getDrawable();
            if (loadingDrawable != null) {
                loadingDrawable.stop();
                ivLoading.setImageDrawable(null);
            }
            ViewUtils.findView(rootView, R.id.ll_loading).setVisibility(View.GONE);
            String userId = JZApp.getCurrentUser().getUserId();
            // The sync result is not observed here.
            DaoProvider.getInstance().getDataSync().syncData(getContext(), userId).subscribe();
        }
    }

    /**
     * Plays a row animation that the adapter kept while the fragment was not resumed, and carries
     * out a collapse deferred by onBookUpdated.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter.getPendingAnimPosition() >= 0) {
            adapter.playPendingAnim();
        }
        if (needCollapseFloat) {
            toggleFloatButtons(false);
            needCollapseFloat = false;
        }
    }

    /**
     * For type 2 book events it refreshes the book icon and badge. If the floating controls are
     * visible, their collapse waits until the next onResume.
     */
    private void onBookUpdated(BookSwitchEvent event) {
        if (event.type == 2) {
            if (dateView.getVisibility() == View.VISIBLE) {
                needCollapseFloat = true;
            }
            updateBookIcon();
            refreshBudgetState();
        }
    }

    /**
     * Draws the book button from the book's parent-type icon and colour. An out-of-range parent
     * type falls back to index 0, and an empty colour leaves the current image unchanged.
     */
    private void updateBookIcon() {
        JZImageView jzImageView = (JZImageView) ViewUtils.findView(rootView, R.id.account_books);
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        int parentType = userExtra.getAccountBook().getParentType();
        String[] parentTypes = getResources().getStringArray(R.array.bookParentIcon);
        if (parentType < 0 || parentType >= parentTypes.length) {
            parentType = 0;
        }
        String icon = parentTypes[parentType];
        String color = userExtra.getAccountBook().getColor();
        if (TextUtils.isEmpty(color)) {
            return;
        }
        int colorInt;
        // A comma-separated colour value uses only its first entry, e.g. "#FF0000,#00FF00" gives
        // red.
        if (color.contains(",")) {
            String[] colorArr = color.split(",");
            colorInt = Color.parseColor(colorArr[0]);
        } else {
            colorInt = Color.parseColor(color);
        }
        jzImageView.setImageState(new JZImageView.ImageStateBuilder().setIcon(icon).setColor(colorInt));
    }

    /**
     * No-op base listener. Cancel is forwarded to end and repeat to start, so subclasses that
     * override only one method also cover cancelled and repeated animations.
     */
    class SimpleAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            onAnimationStart(animation);
        }
    }
}
