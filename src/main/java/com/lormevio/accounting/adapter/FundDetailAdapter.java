/*
 * Shows one fund account's history as an expandable list: months are groups, and each loaded
 * month's children form a flat sequence where a date row comes before the charges of each day.
 * Callers set the months with setMonths, then load each month through setChargeData, and merge
 * per-charge display maps keyed by charge id. getChildrenCount, getChildType and getChild all walk
 * the same charge list to map a child position onto a DayTotal or a ChargeItemData. getChildView
 * binds the matching layout and a click handler chosen by kind type, while credit mode swaps the
 * header for a bill-cycle and repayment layout.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.DayTotal;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AdditionalLoanOwedActivity;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.CreditRefundActivity;
import com.lormevio.accounting.jz.ExpenseChargeDetailActivity;
import com.lormevio.accounting.jz.ExpenseSettleActivity;
import com.lormevio.accounting.jz.FixedFINProductAdditionActivity;
import com.lormevio.accounting.jz.FixedFINProductChargeDetailActivity;
import com.lormevio.accounting.jz.FixedFINProductEndActivity;
import com.lormevio.accounting.jz.FixedFINProductRedeemActivity;
import com.lormevio.accounting.jz.FundTransferDetailActivity;
import com.lormevio.accounting.jz.InstallmentDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LOChangeChargeActivity;
import com.lormevio.accounting.jz.ReceiveRefundMoneyActivity;
import com.lormevio.accounting.jz.ShareBookMatchChargeListActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;
import com.lormevio.accounting.util.ToastUtils;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Expandable list of one account's detail. Each month is a group, and its children are date rows
 * and charge rows, loaded one month at a time through setChargeData. Credit mode replaces the month
 * header with a bill-cycle header.
 */
public class FundDetailAdapter extends BaseExpandableListAdapter {

    /**
     * Used to inflate every row layout and to start detail screens from row clicks.
     */
    Context context;
    /**
     * Must be set before credit-mode headers bind or rows are clicked: its parent's fund id picks
     * the bill-cycle rule, and kinds 7 and 8 pass it on to their screens.
     */
    FundAccount fundAccount;
    private ItemFilter filter;

    /**
     * Selects the header layout through getGroupType and getGroupView; switching modes clears the
     * loaded month data.
     */
    private boolean creditMode;
    /**
     * Read by formatBillCycle and isOverdue only when the parent fund id is "3", so it must be set
     * before such credit headers bind.
     */
    private CreditExtra creditExtra;

    /**
     * Groups in display order; a group position indexes straight into this list.
     */
    private List<MonthTotalData> months = new ArrayList<>();
    /**
     * Day totals keyed by the yyyy-MM-dd form of a day, matching dateFormat, so getChild can look
     * up the date row for a charge.
     */
    private Map<String, DayTotal> dayTotals = new HashMap<>();
    /**
     * Charges per month key; a key being present is what marks a month as loaded, and each list
     * must keep the charges of one day next to each other.
     */
    private Map<String, List<ChargeItemData>> dayCharges = new HashMap<>();
    /**
     * Transfer names keyed by charge id. Unlike the month data, this map and the per-charge maps
     * below are never cleared here; each setter only merges into them.
     */
    private Map<String, String> notes = new HashMap<>();
    /**
     * Loan display texts keyed by charge id, filled from the four maps given to
     * setLoanOwedDisplay.
     */
    private Map<String, String> titles = new HashMap<>();
    private Map<String, String> extraInfos = new HashMap<>();
    /**
     * Loan records keyed by charge id; click handlers pass their loan id and type on to the loan
     * screens.
     */
    private Map<String, LoanOwed> loanOwes = new HashMap<>();
    private Map<String, String> iconNames = new HashMap<>();
    private Map<String, String> iconLabels = new HashMap<>();
    /**
     * Fixed-product records keyed by charge id, read only in the click callback after the charge
     * has been reloaded.
     */
    Map<String, FixedFinanceProduct> fixedProducts = new HashMap<>();
    /**
     * Expense report rows keyed by charge id, used for the title, the extra line and the click
     * target of kinds 15 and 16.
     */
    Map<String, EChargeItemData> expenseReports = new HashMap<>();
    /**
     * Expense projects keyed by charge id, read for kind 17 rows.
     */
    private Map<String, ExpenseProject> expenseProjects = new HashMap<>();
    /**
     * Fallback display texts keyed by charge id, used for every kind that no earlier branch of
     * getChildView matches; filled by setFixedProductDisplay.
     */
    private Map<String, String> otherTitles = new HashMap<>();
    private Map<String, String> otherExtras = new HashMap<>();
    private Map<String, String> otherIconNames = new HashMap<>();
    private Map<String, String> otherIconLabels = new HashMap<>();
    /**
     * Titles for kind 7 rows keyed by charge id, from setCreditRepayTexts.
     */
    private Map<String, String> installmentTexts = new HashMap<>();

    /**
     * Parses DayTotal dates and turns charge dates into dayTotals keys, so both sides must use
     * this yyyy-MM-dd pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * Date row label: two-digit month and day followed by the weekday name in Chinese.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("MM月dd日 E", Locale.CHINA);
    /**
     * Two-digit month.day used for both ends of the bill cycle text.
     */
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM.dd", Locale.CHINA);

    /**
     * Shared scratch calendar for formatMonth and formatYear; each call resets it, so those
     * methods assume binding happens on one thread.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * When true, getGroupCount reports no groups, which hides the list without dropping any loaded
     * data.
     */
    private boolean hidden = false;

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public void setCreditExtra(CreditExtra creditExtra) {
        this.creditExtra = creditExtra;
    }

    public void setHidden(boolean hidden) {
        // Notifies only on a real change, so repeated calls with the same value do not rebind the
        // list.
        if (this.hidden != hidden) {
            this.hidden = hidden;
            notifyDataSetChanged();
        }
    }

    /**
     * Counts months even while hidden, unlike getGroupCount.
     */
    public int getMonthCount() {
        return months.size();
    }

    /**
     * When true, a record's share info is placed in front of its memo in getChildView.
     */
    private boolean shareBook = false;
    /**
     * Padding in pixels for the icons of kind 0 rows, converted from 3dp in the constructor.
     */
    private int iconPadding;

    /**
     * Turning this on rebinds every row so the share info appears; nothing here sets it back to
     * false.
     */
    public void enableShareBook() {
        this.shareBook = true;
        notifyDataSetChanged();
    }

    public void exitCreditMode() {
        // Guarded, so leaving a mode that is not active keeps the loaded data.
        if (this.creditMode) {
            this.creditMode = false;
            clearData();
            notifyDataSetChanged();
        }
    }

    public String getMonthKey(int groupPosition) {
        // This string is the key into dayCharges, as used by setChargeData and getDayCharges.
        return months.get(groupPosition).getDate();
    }

    /**
     * Unlike exitCreditMode, this clears and notifies even when credit mode is already on, so the
     * caller must reload the months afterwards.
     */
    public void enterCreditMode() {
        this.creditMode = true;
        clearData();
        notifyDataSetChanged();
    }

    /**
     * Drops only months, day totals and loaded charges; per-charge display maps keep their
     * entries. There is no notify here, so direct callers must notify themselves.
     */
    public void clearData() {
        months.clear();
        dayTotals.clear();
        dayCharges.clear();
    }

    public void setMonths(List<MonthTotalData> months) {
        // Replaces rather than appends: old months and their loaded charges go first, and a null
        // list leaves the adapter empty.
        clearData();
        if (months != null) {
            this.months.addAll(months);
        }
        notifyDataSetChanged();
    }

    public void setTransferNames(Map<String, String> notes) {
        // Entries merge into earlier ones, and equal keys are overwritten; a null map changes
        // nothing and skips the rebind.
        if (notes != null) {
            this.notes.putAll(notes);
            notifyDataSetChanged();
        }
    }

    public void setLoanOwedDisplay(List<Map<String, String>> maps) {
        // A non-empty list must hold at least four maps in this order: titles, extra lines, icon
        // names and icon colors. An empty list is ignored, and a null list is not accepted.
        if (maps.size() > 0) {
            titles.putAll(maps.get(0));
            extraInfos.putAll(maps.get(1));
            iconNames.putAll(maps.get(2));
            iconLabels.putAll(maps.get(3));
            notifyDataSetChanged();
        }
    }

    /**
     * Merges without notifying, so new records take effect on the next bind or click.
     */
    public void setLoanOwedMap(Map loanOwes) {
        if (loanOwes != null) {
            this.loanOwes.putAll(loanOwes);
        }
    }

    /**
     * Merged without a rebind; only the fixed-product click callback reads these records.
     */
    public void setFixedProductMap(Map<String, FixedFinanceProduct> fixedProducts) {
        if (fixedProducts != null) {
            this.fixedProducts.putAll(fixedProducts);
        }
    }

    /**
     * Merged without a rebind, although getChildView reads these entries for titles, so rows
     * already on screen change only when they are rebound.
     */
    public void setExpenseChargeMap(Map expenseReports) {
        if (expenseReports != null) {
            this.expenseReports.putAll(expenseReports);
        }
    }

    public void setExpenseProjectMap(Map expenseProjects) {
        if (expenseProjects != null) {
            this.expenseProjects.putAll(expenseProjects);
        }
    }

    /**
     * Same four-map layout as setLoanOwedDisplay, feeding the fallback branch of getChildView.
     */
    public void setFixedProductDisplay(List<Map<String, String>> maps) {
        if (maps.size() > 0) {
            otherTitles.putAll(maps.get(0));
            otherExtras.putAll(maps.get(1));
            otherIconNames.putAll(maps.get(2));
            otherIconLabels.putAll(maps.get(3));
            notifyDataSetChanged();
        }
    }

    public void setCreditRepayTexts(Map<String, String> texts) {
        if (texts != null) {
            installmentTexts.putAll(texts);
            notifyDataSetChanged();
        }
    }

    /**
     * Loads one month: day totals merge into the shared map, and the charge list is stored under
     * the month key, which must equal that month's getDate() for its group to stop showing the
     * placeholder. A null charge list leaves the month unloaded. The list must hold exactly
     * chargeCount charges across dayCount distinct timestamps, because the position walks count on
     * that.
     */
    public void setChargeData(String month, List<ChargeItemData> charges, Map<String, DayTotal> dayTotals) {
        if (dayTotals != null)
            this.dayTotals.putAll(dayTotals);
        if (charges != null)
            dayCharges.put(month, charges);
        notifyDataSetChanged();
    }

    public MonthTotalData getMonth(int groupPosition) {
        return months.get(groupPosition);
    }

    public List<ChargeItemData> getDayCharges(String month) {
        // Null until setChargeData has stored a list for this month.
        return dayCharges.get(month);
    }

    /**
     * Child view types. getChildTypeCount must stay equal to their number so that recycled rows
     * keep the right layout.
     */
    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_DATE = 1;
    /**
     * A charge followed by another charge with the same timestamp; a record is the last charge of
     * its day, and only records show the bottom divider.
     */
    private static final int TYPE_MERGED = 2;
    private static final int TYPE_RECORD = 3;

    @Override
    public int getGroupCount() {
        if (hidden)
            return 0;
        return months.size();
    }

    @Override
    public int getGroupTypeCount() {
        // One type per header layout, so a normal header is never recycled into a credit header.
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return creditMode ? 1 : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts come from the month's dayCount and chargeCount rather than from the list size: a
        // loaded month with 2 days and 5 charges has 7 children.
        MonthTotalData monthTotalData = months.get(groupPosition);
        // 流水未加载的月份只显示一个空项目
        return dayCharges.containsKey(monthTotalData.getDate()) ?
                monthTotalData.dayCount + monthTotalData.chargeCount : 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return months.get(groupPosition);
    }


    /**
     * 日期行返回当天总流水，其余返回对应的流水记录
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        MonthTotalData monthTotalData = months.get(groupPosition);
        String monthKey = monthTotalData.getDate();

        if (dayCharges.containsKey(monthKey)) {
            List<ChargeItemData> charges = dayCharges.get(monthKey);
            if (charges != null) {
                if (charges.size() == 0) {
                    return null;
                }
                // Worked layout: charges A and B share one timestamp and C has another, which
                // gives child 0 date(A), 1 A, 2 B, 3 date(C), 4 C. Asking for child 3, A opens a
                // day (real 0 to 1) and is counted (1 to 2), B is counted (2 to 3), and C then
                // opens a new day at real 3, so C's day total is returned.
                if (childPosition != 0) {
                    int realChildPosition = 0;
                    int monthExpenseCount = monthTotalData.chargeCount + monthTotalData.dayCount;
                    // -1 matches no charge time, so the first charge always opens a date row.
                    long lastMillis = -1;
                    for (int position = 0; realChildPosition < monthExpenseCount; ) {
                        ChargeItemData chargeItemData = charges.get(position);
                        // 判断是否是同一天的数据，不是，则return 一条当天的总流水数据
                        if (lastMillis != chargeItemData.getDate().getTime()) {
                            if (realChildPosition == childPosition) {
                                // The day total is looked up by the charge's day, so a day missing
                                // from dayTotals yields null and its date row binds empty.
                                return dayTotals.get(dateFormat.format(chargeItemData.getDate()));
                            }
                            realChildPosition += 1;
                        }
                        // 判断 i 是否能对应的了当月一条数据
                        if (realChildPosition == childPosition) {
                            return dayCharges.get(monthKey).get(position);
                        }
                        // Days are told apart by exact getTime equality, so two charges on the
                        // same calendar day with different times each get their own date row.
                        lastMillis = chargeItemData.getDate().getTime();
                        realChildPosition += 1;
                        position += 1;
                    }
                    // Reached when childPosition lies beyond dayCount + chargeCount.
                    return null;
                } else {
                    // 第一个数据取 DayData
                    return dayTotals.get(dateFormat.format(charges.get(0).getDate()));
                }
            }
        }
        // Unloaded months return null; their single child is the placeholder, which never calls
        // getChild.
        return null;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        MonthTotalData monthTotalData = months.get(groupPosition);
        String monthKey = monthTotalData.getDate();

        if (dayCharges.containsKey(monthKey)) {
            if (childPosition != 0) {
                List<ChargeItemData> charges = dayCharges.get(monthKey);
                int realChildPosition = 0;
                int monthExpenseCount = monthTotalData.chargeCount + monthTotalData.dayCount;
                // Same walk as getChild, except that lastMillis moves only when a new day opens;
                // that is enough because equal times would leave it unchanged.
                long lastMillis = -1;
                int position = 0;
                while (realChildPosition < monthExpenseCount) {
                    ChargeItemData chargeItemData = charges.get(position);
                    // 判断 i 是否是 时间分隔
                    if (lastMillis != chargeItemData.getDate().getTime()) {
                        if (realChildPosition == childPosition) {
                            return TYPE_DATE;
                        }
                        lastMillis = chargeItemData.getDate().getTime();
                        realChildPosition += 1;
                    }
                    // 判断 i 是否能对应的了当月一条数据
                    if (realChildPosition == childPosition) {
                        // With the A, B, C layout from getChild, A is merged because B shares its
                        // time, while B and C are records because the next charge differs or does
                        // not exist.
                        if (position + 1 < charges.size() && lastMillis == charges.get(position + 1).getDate().getTime())
                            return TYPE_MERGED;
                        else
                            return TYPE_RECORD;
                    }
                    realChildPosition += 1;
                    position += 1;
                }
                // 正常情况下，不可能走到这一步
                throw new IllegalStateException("child type none->groupPosition=" + groupPosition + "; childPosition=" + childPosition);
            } else {
                // Child 0 of a loaded month is always the first day's date row.
                return TYPE_DATE;
            }
        } else {
            // Months whose charges were not added through setChargeData have only the placeholder
            // row.
            return TYPE_EMPTY;
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (creditMode) {
            return bindCreditGroup(groupPosition, isExpanded, convertView, parent);
        } else {
            return bindNormalGroup(groupPosition, isExpanded, convertView, parent);
        }
    }

    private View bindNormalGroup(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_normal_acc_detail_group, parent, false);
        } else {
            view = convertView;
        }

        MonthTotalData monthTotalData = months.get(groupPosition);

        TextView month = (TextView) ViewUtils.findView(view, R.id.month);
        TextView year = (TextView) ViewUtils.findView(view, R.id.year);
        TextView totalMoney = (TextView) ViewUtils.findView(view, R.id.total_money);
        TextView totalIn = (TextView) ViewUtils.findView(view, R.id.total_in);
        TextView totalOut = (TextView) ViewUtils.findView(view, R.id.total_out);
        JZImageView toggle = (JZImageView) ViewUtils.findView(view, R.id.toggle);

        month.setText(formatMonth(monthTotalData.getDate()));
        year.setText(formatYear(monthTotalData.getDate()));
        // The net flow is in minus out, shown with its sign: 300 in and 500 out shows -200.
        totalMoney.setText(MoneyUtils.formatMoneyWithSign(monthTotalData.inMoney - monthTotalData.outMoney, true, false));
        totalIn.setText("流入： ".concat(MoneyUtils.formatMoney(monthTotalData.inMoney)));
        totalOut.setText("流出： ".concat(MoneyUtils.formatMoney(monthTotalData.outMoney)));

        toggle.setImageResource(isExpanded ?
                R.drawable.ic_triangle_up : R.drawable.ic_triangle_down);

        return view;
    }

    /**
     * Credit header: rounds the period balance, then picks the state text from whether a repayment
     * plan exists, whether money was repaid and whether the cycle has ended according to
     * isOverdue.
     */
    private View bindCreditGroup(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_credit_acc_detail_group, parent, false);
        } else {
            view = convertView;
        }
        MonthTotalData monthTotalData = months.get(groupPosition);

        TextView month = (TextView) ViewUtils.findView(view, R.id.month);
        TextView year = (TextView) ViewUtils.findView(view, R.id.year);
        TextView billCycle = (TextView) ViewUtils.findView(view, R.id.bill_cycle);
        TextView totalMoney = (TextView) ViewUtils.findView(view, R.id.total_money);//账单金额
        TextView totalRepayMoney = (TextView) ViewUtils.findView(view, R.id.total_repay_money);
        TextView leftRepayMoney = (TextView) ViewUtils.findView(view, R.id.left_repay_money);
        TextView repayMoney = (TextView) ViewUtils.findView(view, R.id.repay_money);  //分期金额
        TextView repayState = (TextView) ViewUtils.findView(view, R.id.repay_state);  //账单状态
        JZImageView toggle = (JZImageView) ViewUtils.findView(view, R.id.toggle);
        month.setText(formatMonth(monthTotalData.getDate()));
        year.setText(formatYear(monthTotalData.getDate()));
        billCycle.setText(formatBillCycle(monthTotalData.getDate()));
        //本期负债，保留两位小数
        double owe = MoneyUtils.round(2, monthTotalData.inMoney + monthTotalData.repaidMoney - monthTotalData.outMoney);
        // True only when the period has some in or out money and a nonzero repaid amount; a period
        // with no movement counts as not finished even if money was repaid.
        boolean isFinish = ((monthTotalData.inMoney == 0 && monthTotalData.outMoney == 0) || monthTotalData.repaidMoney == 0) ? false : true;//判断是否已还款
        // With no repayment plan, the headline is owe minus repaid, which equals in minus out
        // after rounding; in the example -300 - 200 shows -500.
        if (monthTotalData.repayment == null) {
            ViewUtils.findView(view, R.id.repay_money_layout).setVisibility(View.GONE);
            ViewUtils.findView(view, R.id.line_delete).setVisibility(View.GONE);
            repayState.setVisibility(View.VISIBLE);
            totalMoney.setText(MoneyUtils.formatMoneyWithSign(owe - monthTotalData.repaidMoney, true, false));
            // Reached when something was repaid and the rounded balance is not negative, that is,
            // when repayments cover the net outflow.
            if (isFinish && owe >= 0) {//有还款且本期负债为0或正
                if (isOverdue(monthTotalData.getDate())) { //已过账单日
                    ViewUtils.findView(view, R.id.iv_huanqing).setVisibility(View.VISIBLE);
                    ViewUtils.findView(view, R.id.total_detail_msg).setVisibility(View.GONE);
                    repayState.setTextColor(MoneyUtils.getColor(context, R.color.skin_color_text_primary));
                    repayState.setText("账单已还清");
                } else {
                    ViewUtils.findView(view, R.id.iv_huanqing).setVisibility(View.GONE);
                    repayState.setText("未出账单");
                    ViewUtils.findView(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
                    totalRepayMoney.setText(String.format("本期已还：%s元", MoneyUtils.formatMoney(monthTotalData.repaidMoney)));
                    leftRepayMoney.setText("本期账单：暂未出账");
                }
            } else if (!isOverdue(monthTotalData.getDate())) {//当前日期未到账单日，显示"未出账单"
                ViewUtils.findView(view, R.id.iv_huanqing).setVisibility(View.GONE);
                repayState.setTextColor(MoneyUtils.getColor(context, R.color.skin_color_text_second));
                repayState.setText("未出账单");
                // Before the cycle ends with nothing repaid, the repayment detail line stays
                // hidden.
                if (monthTotalData.repaidMoney == 0) {//本期未还款时不显示还款明细
                    ViewUtils.findView(view, R.id.total_detail_msg).setVisibility(View.GONE);
                } else {
                    ViewUtils.findView(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
                    totalRepayMoney.setText(String.format("本期已还：%s元", MoneyUtils.formatMoney(monthTotalData.repaidMoney)));
                    leftRepayMoney.setText("本期账单：暂未出账");
                }
            } else {//当前日期过了账单日，显示"本期账单"
                repayState.setTextColor(MoneyUtils.getColor(context, R.color.skin_color_text_second));
                ViewUtils.findView(view, R.id.iv_huanqing).setVisibility(View.GONE);
                ViewUtils.findView(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
                repayState.setText("本期账单");
                if (monthTotalData.repaidMoney == 0) {//本期未还款时不显示还款明细
                    ViewUtils.findView(view, R.id.total_detail_msg).setVisibility(View.GONE);
                } else {
                    ViewUtils.findView(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
                    totalRepayMoney.setText(String.format("本期已还：%s元", MoneyUtils.formatMoney(monthTotalData.repaidMoney)));
                    leftRepayMoney.setText(String.format("剩余应还：%s元", MoneyUtils.formatMoney(Math.abs(owe))));
                }
            }
        } else {
            // With a repayment plan, the header is filled only when the instalment count is
            // positive.
            if (monthTotalData.getInstalmentInfo().getInstalmentCount() > 0) {
                ViewUtils.findView(view, R.id.iv_huanqing).setVisibility(View.GONE);
                ViewUtils.findView(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
                ViewUtils.findView(view, R.id.line_delete).setVisibility(View.VISIBLE);
                ViewUtils.findView(view, R.id.repay_money_layout).setVisibility(View.VISIBLE);
                double repaymentMoney = monthTotalData.repayment.getRepaymentMoney();
                // The instalment amount counts toward the balance: owe -1000 with a 600 instalment
                // gives total -400, which is shown as 400 left to pay.
                double total = owe + repaymentMoney;
                if (total >= 0) {//账单已分期
                    ViewUtils.findView(view, R.id.iv_huanqing).setVisibility(View.VISIBLE);
                    repayState.setVisibility(View.VISIBLE);
                    repayState.setTextColor(MoneyUtils.getColor(context, R.color.skin_color_text_primary));
                    repayState.setText(isFinish ? "账单已还清" : "账单已分期");
                } else {
                    ViewUtils.findView(view, R.id.iv_huanqing).setVisibility(View.GONE);
                    repayState.setVisibility(View.VISIBLE);
                    repayState.setTextColor(MoneyUtils.getColor(context, R.color.skin_color_text_primary));
                    repayState.setText("账单已分期");
                }
                repayMoney.setText(MoneyUtils.formatMoney(repaymentMoney));
                // The headline is in minus out plus the instalment amount, leaving repaid money
                // out.
                totalMoney.setText(MoneyUtils.formatMoneyWithSign(monthTotalData.inMoney - monthTotalData.outMoney + repaymentMoney, true, false));
                if (owe >= 0) {
                    totalRepayMoney.setText(String.format("账单分期：%s元", MoneyUtils.formatMoney(repaymentMoney)));
                    if (monthTotalData.repaidMoney == 0) {
                        // Remaining due is clamped at zero once total is positive; otherwise it is
                        // the absolute shortfall.
                        leftRepayMoney.setText(String.format("剩余应还：%s元", MoneyUtils.formatMoney(Math.abs(total > 0 ? 0 : total))));
                    } else {
                        totalRepayMoney.setText(String.format("本期已还：%s元", MoneyUtils.formatMoney(monthTotalData.repaidMoney)));
                        leftRepayMoney.setText(String.format("剩余应还：%s元", MoneyUtils.formatMoney(Math.abs(total > 0 ? 0 : total))));
                    }
                } else {
                    if (monthTotalData.repaidMoney == 0 || total >= 0) {
                        totalRepayMoney.setText(String.format("账单分期：%s元", MoneyUtils.formatMoney(repaymentMoney)));
                        if (monthTotalData.repaidMoney == 0) {
                            leftRepayMoney.setText(String.format("剩余应还：%s元", MoneyUtils.formatMoney(Math.abs(total > 0 ? 0 : total))));
                        } else {
                            leftRepayMoney.setText(String.format("本期已还：%s元", MoneyUtils.formatMoney(monthTotalData.repaidMoney)));
                        }
                    } else {
                        totalRepayMoney.setText(String.format("本期已还：%s元", MoneyUtils.formatMoney(monthTotalData.repaidMoney)));
                        leftRepayMoney.setText(String.format("剩余应还：%s元", MoneyUtils.formatMoney(Math.abs(total))));
                    }
                }
            }
        }
        toggle.setImageResource(isExpanded ? R.drawable.ic_triangle_up : R.drawable.ic_triangle_down);
        return view;
    }

    /**
     * Month number padded to two digits: month 3 becomes 03月.
     */
    private String formatMonth(String s) {
        calendar.setTime(DateUtil.parseDate(s));
        int mon = calendar.get(Calendar.MONTH) + 1;
        return (mon < 10 ? "0" : "") + mon + "月";
    }

    /**
     * Credit headers get a bare year, normal headers the year followed by 年.
     */
    private String formatYear(String s) {
        calendar.setTime(DateUtil.parseDate(s));
        return DateUtil.formatDate(calendar.getTime(), creditMode ? "yyyy" : "yyyy年");
    }

    /**
     * Builds the MM.dd-MM.dd span for a month key. With parent fund id "3", billDateInBill 1 gives
     * the previous month's next day through the key day (key on the 15th: 16th to 15th); otherwise
     * a key on the 1st gives the previous month's 1st to 月末, and any other key day gives the same
     * day last month through the day before the key. Other fund ids span from the key day to the
     * day before the same day next month.
     */
    private String formatBillCycle(String s) {
        Date date = DateUtil.parseDate(s);
        Calendar today = Calendar.getInstance();
        DateUtil.truncateToDay(today);
        today.setTime(date);

        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        // Needs fundAccount with a parent set; for fund id "3", creditExtra must be set as well.
        String repayType = fundAccount.getParent().getFundId();

        if (repayType.equals("3")) {
            startCal.setTime(date);
            // 账单日当日要不要算在账单里
            if (creditExtra.getBillDateInBill() == 1) {
                startCal.add(Calendar.MONTH, -1);
                startCal.add(Calendar.DAY_OF_MONTH, 1);
                endCal.setTime(date);
            } else {
                if (startCal.get(Calendar.DAY_OF_MONTH) == 1) {
                    startCal.add(Calendar.MONTH, -1);
                    return String.format("%s-月末", shortDateFormat.format(startCal.getTime()));
                } else {
                    startCal.add(Calendar.MONTH, -1);
                    endCal.setTime(date);
                    endCal.add(Calendar.DAY_OF_MONTH, -1);
                }
            }
        } else {
            startCal.setTime(date);
            endCal.setTime(date);
            endCal.add(Calendar.MONTH, 1);
            endCal.add(Calendar.DAY_OF_MONTH, -1);
        }

        return String.format("%s-%s", shortDateFormat.format(startCal.getTime()), shortDateFormat.format(endCal.getTime()));
    }

    /**
     * True once today, cut to midnight, is after the cycle's last day. For fund id "3" that day is
     * the day before the key when billDateInBill is 0 and the key day otherwise; for other fund
     * ids it is the end of the span that formatBillCycle shows.
     */
    private boolean isOverdue(String s) {
        Calendar today = Calendar.getInstance();
        DateUtil.truncateToDay(today);

        Calendar endCal = Calendar.getInstance();
        DateUtil.truncateToDay(endCal);
        endCal.setTime(DateUtil.parseDate(s));
        String repayType = fundAccount.getParent().getFundId();

        if (repayType.equals("3")) {
            if (creditExtra.getBillDateInBill() == 0) {
                endCal.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            endCal.add(Calendar.MONTH, 1);
            endCal.add(Calendar.DAY_OF_MONTH, -1);
        }

        return today.after(endCal);
    }


    /**
     * 设置 list  item
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The placeholder of an unloaded month shows the loading indicator at child 0, which is
        // its only child.
        if (getChildType(groupPosition, childPosition) == TYPE_EMPTY) {
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_fund_acc_detail_empty, parent, false);
            } else {
                view = convertView;
            }

            View loading = ViewUtils.findView(view, R.id.loading);
            loading.setVisibility(childPosition == 0 ? View.VISIBLE : View.GONE);

            return view;

        } else if (getChildType(groupPosition, childPosition) == TYPE_DATE) {
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_fund_acc_detail_date, parent, false);
            } else {
                view = convertView;
            }

            TextView date = (TextView) ViewUtils.findView(view, R.id.date);
            TextView moneyView = (TextView) ViewUtils.findView(view, R.id.money);

            DayTotal dayTotal = (DayTotal) getChild(groupPosition, childPosition);
            // 找不到 dayTotal 直接返回
            if (dayTotal == null) {
                return view;
            }
            // A DayTotal date that does not parse as yyyy-MM-dd falls back to showing the raw date
            // string.
            try {
                // 显示日期
                Date dt = dateFormat.parse(dayTotal.getDate());
                Date today = new Date();
                if (dt.getDay() == today.getDay()) {
                    date.setText("今天");
                }
                date.setText(dayFormat.format(dt));

                //显示当天流水合计
                moneyView.setText(MoneyUtils.formatMoneyWithSign(dayTotal.getMoney(), true, false));
            } catch (Exception e) {
                date.setText(dayTotal.getDate());
            }

            return view;

        } else {
            View accountInfo;
            if (convertView == null) {
                accountInfo = LayoutInflater.from(context).inflate(R.layout.list_fund_acc_detail_record, parent, false);
            } else {
                accountInfo = convertView;
            }

            // Record and merged positions always map to a charge when the month's counts match its
            // list; otherwise this throws.
            final ChargeItemData data = (ChargeItemData) getChild(groupPosition, childPosition);

            if (data == null) {
                throw new NullPointerException("ChargeItemData not found!");
            }

            JZImageView typeIcon = (JZImageView) ViewUtils.findView(accountInfo, R.id.type_icon);
            TextView typeName = (TextView) ViewUtils.findView(accountInfo, R.id.type_name);
            TextView money = (TextView) ViewUtils.findView(accountInfo, R.id.money);

            money.setVisibility(View.VISIBLE);
            // moneyType 0 shows the amount as it is, and any other type negates it: 25 with type 1
            // shows as -25 with its sign.
            money.setText(MoneyUtils.formatMoneyWithSign(data.getMoneyType() == 0 ? data.getMoney() : -data.getMoney(), true, false));

            View memoPic = ViewUtils.findView(accountInfo, R.id.mark_picture);
            View picSep = ViewUtils.findView(accountInfo, R.id.mark_picture_line);
            TextView memo = (TextView) ViewUtils.findView(accountInfo, R.id.account_memo);

            // Only the last charge of a day draws the divider, so the charges of one day read as
            // one block.
            ViewUtils.findView(accountInfo, R.id.account_detail_div)
                    .setVisibility(getChildType(groupPosition, childPosition) == TYPE_RECORD ? View.VISIBLE : View.INVISIBLE);

            // 附加信息行
            View extraInfoLayout = ViewUtils.findView(accountInfo, R.id.extra_info_layout);
            // Optional lines start hidden and the memo starts shown, because a recycled row may
            // carry another kind's state; each branch below turns on what it needs.
            extraInfoLayout.setVisibility(View.GONE);
            TextView extraInfo = (TextView) ViewUtils.findView(accountInfo, R.id.extra_info);

            // 余额变更行
            View matchAccountLayout = ViewUtils.findView(accountInfo, R.id.match_account_layout);
            matchAccountLayout.setVisibility(View.GONE);
            TextView matchAccountText = (TextView) ViewUtils.findView(accountInfo, R.id.match_account_text);
            TextView matchAccountMemo = (TextView) ViewUtils.findView(accountInfo, R.id.match_account_memo);

            // 备注行
            View memoContainer = ViewUtils.findView(accountInfo, R.id.memo_container);
            memoContainer.setVisibility(View.VISIBLE);

            // The charge id is the key into every per-charge map that the setters fill.
            String kindName = data.getTypeName();
            int kindType = data.getKindType();
            final String key = data.getChargeId();

            if (kindType == 0) {//有分类收支
                typeName.setText(kindName);
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(data.getIcon()).backgroundColor(data.getColor()).imageColor(data.getColor()));
            }
            // 余额变更
            else if (kindType == 14) {
                matchAccountLayout.setVisibility(View.VISIBLE);
                money.setVisibility(View.GONE);
                memoContainer.setVisibility(View.GONE);
                typeName.setText("余额变更");
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName("ic_lo_biangeng"));
                // billId 27 keeps the amount positive, and any other billId negates it before
                // display.
                double balance = data.getBillId().equals("27") ? data.getMoney() : -data.getMoney();
                matchAccountLayout.setVisibility(View.VISIBLE);
                matchAccountText.setText(String.format("余额变更为%s", MoneyUtils.formatMoney(balance)));
                matchAccountMemo.setText(data.getMemo());
            }
            // 转账
            else if (kindType == 1) {
                if (notes.containsKey(key)) {
                    String transfer;
                    // billId 29 keeps the charge's own type name as title even when a transfer
                    // name exists; that name goes into the memo line further down instead.
                    if ("29".equals(data.getBillId())) {
                        transfer = kindName;
                    } else {
                        transfer = notes.get(key);
                    }
                    typeName.setText(transfer);
                }
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(data.getIcon()).imageColor(data.getColor()));
            }
            // 分期设置备注
            else if (kindType == 7) {
                if (installmentTexts.containsKey(key)) {
                    typeName.setText(installmentTexts.get(key));
                }
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(data.getIcon()).imageColor(data.getColor()));
            }
            // 共享账本流水
            else if (kindType == 8) {
                String text = TextUtils.isEmpty(data.getMemo()) ? data.getTypeName() : data.getMemo();
                typeName.setText(text);
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(data.getIcon()).imageColor(data.getColor()));
            }
            // 借贷
            else if (isLoanType(kindType)) {
                if (titles.containsKey(key))
                    typeName.setText(titles.get(key));
                if (extraInfos.containsKey(key)) {
                    extraInfo.setText(extraInfos.get(key));
                    extraInfoLayout.setVisibility(View.VISIBLE);
                }
                if (iconNames.containsKey(key)) {
                    String label = iconLabels.get(key);
                    typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(iconNames.get(key)).imageColor(label));
                }
            } else if (kindType == 15 || kindType == 16) {

                EChargeItemData itemData = expenseReports.get(key);

                typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(data.getIcon()).imageColor(data.getColor()));

                // Expense rows also write a flag and a name back onto the ChargeItemData while
                // binding; a state above 0 marks billId 23 and 24 rows as expense.
                if (itemData != null) {
                    if ("23".equals(data.getBillId())) {
                        typeName.setText("报销结算-" + itemData.title);
                        data.setExpenseFlag(itemData.state > 0 ? "expense" : null);
                        data.setExpenseName(itemData.expenseName);
                    } else if ("24".equals(data.getBillId())) {
                        typeName.setText("报销-" + itemData.title);
                        data.setExpenseFlag(itemData.state > 0 ? "expense" : null);
                        data.setExpenseName(itemData.expenseName);
                    } else {
                        typeName.setText(kindName + "-" + itemData.title);
                        data.setExpenseFlag(null);
                        data.setExpenseName("");
                    }
                } else {
                    typeName.setText(kindName);
                }
                if (itemData != null && !TextUtils.isEmpty(itemData.extraInfo)) {
                    extraInfo.setText(itemData.extraInfo);
                    extraInfoLayout.setVisibility(View.VISIBLE);
                }
            } else if (kindType == 17) {
                // Kind 17 always titles the row with -全项目 and uses the project name, when present,
                // as its extra line.
                ExpenseProject expenseProject = expenseProjects.get(key);
                typeName.setText(kindName + "-全项目");
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(data.getIcon()).imageColor(data.getColor()));
                if (expenseProject != null && !TextUtils.isEmpty(expenseProject.getpName())) {
                    extraInfo.setText(expenseProject.getpName());
                    extraInfoLayout.setVisibility(View.VISIBLE);
                }
                data.setExpenseFlag(null);
                data.setExpenseName("");
            } else {
                if (otherTitles.containsKey(key))
                    typeName.setText(otherTitles.get(key));
                if (otherExtras.containsKey(key)) {
                    extraInfo.setText(otherExtras.get(key));
                    extraInfoLayout.setVisibility(View.VISIBLE);
                }
                if (otherIconNames.containsKey(key)) {
                    String label = otherIconLabels.get(key);
                    typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(otherIconNames.get(key)).imageColor(label));
                }
            }

            // Only categorized rows inset their icon by iconPadding; padding is reset for all
            // other rows because rows are recycled.
            if (kindType == 0) {
                typeIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            } else {
                typeIcon.setPadding(0, 0, 0, 0);
            }

            // Balance change rows skip the memo line; their memo container is already hidden.
            if (kindType != 14) {
                StringBuilder builder = new StringBuilder();
                String remark = data.getImageUrl();
                String name = data.getMemo();
                // 这几种来源的子流水备注位置特殊处理
                if (data.getSourceType() == 2 || data.getSourceType() == 7 || data.getSourceType() == 8 || data.getSourceType() == 9) {
                    if (TextUtils.isEmpty(remark) && TextUtils.isEmpty(name)) {

                        ViewUtils.findView(accountInfo, R.id.extra_info_div)
                                .setVisibility(View.GONE);
                    } else {
                        ViewUtils.findView(accountInfo, R.id.extra_info_div)
                                .setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        builder.append(name);
                    }

                } else {
                    // The prefix is a fixed marker for shared-book rows, else the share info once
                    // enableShareBook was called, else the transfer name for billId 29. The memo
                    // follows after " | ", so share info A and memo lunch give A | lunch.
                    if (kindType == 8) { // 为共享账本添加标示
                        builder.append("共享账本流水");
                    } else if (shareBook && !TextUtils.isEmpty(data.getShareInfo())) {
                        builder.append(data.getShareInfo());
                    } else if ("29".equals(data.getBillId())) {
                        String note = notes.get(data.getChargeId());
                        if (note != null) builder.append(note);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        if (builder.length() > 0) {
                            builder.append(" | ");
                        }
                        builder.append(name);
                    }
                }

                // The memo container hides only when there is neither text nor an image URL.
                if (TextUtils.isEmpty(builder) && TextUtils.isEmpty(remark)) {
                    memoContainer.setVisibility(View.GONE);
                }

                memo.setText(builder);
                memoPic.setVisibility(TextUtils.isEmpty(remark) ? View.GONE : View.VISIBLE);
                // The separator shows only when both text and an image URL are present.
                picSep.setVisibility(TextUtils.isEmpty(remark) || builder.length() == 0 ? View.GONE : View.VISIBLE);
            }

            // Read at bind time. Loan kinds 2 to 6 open their screen only with an entry here; a
            // row whose loan record is gone opens nothing.
            final LoanOwed owed = loanOwes.get(key);

            // 条目的点击事件
            accountInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = null;
                    if (isLoanType(kindType) && owed == null) {
                        return;
                    }
                    if (kindType == 3 || kindType == 4) {
                        intent = ReceiveRefundMoneyActivity.newIntent(context, owed.getLoanId(), owed.getType(), key);
                    } else if (kindType == 5) {
                        intent = AdditionalLoanOwedActivity.newIntent(context, owed.getLoanId(), owed.getType(), key);
                    } else if (kindType == 6 || kindType == 2) {
                        intent = LOChangeChargeActivity.newIntent(context, owed.getLoanId(), key);
                    } else if (kindType == 1) {
                        intent = FundTransferDetailActivity.newIntentForCharge(context, data.getChargeId());
                    } else if (kindType == 0 || kindType == 14) {
                        intent = ChargeDetailActivity.newIntent(context, data.getChargeId());
                    } else if (kindType == 7) {
                        // billId 3 or 4 opens the refund screen, and any other billId opens the
                        // instalment detail.
                        if (data.getBillId().equals("3") || data.getBillId().equals("4")) {
                            intent = CreditRefundActivity.newIntent(context, null, fundAccount, data.getChargeId());
                        } else {
                            intent = InstallmentDetailActivity.getStartIntent(context, data.getChargeId(), fundAccount);
                        }
                    } else if (kindType == 8) {
                        String name = TextUtils.isEmpty(data.getMemo()) ? data.getTypeName() : data.getMemo();
                        // 跳转共享账单对应的流水
                        intent = ShareBookMatchChargeListActivity.getStartIntent(context, name, data.getBooksId(), fundAccount.getFundId());
                    } else if (isFixedProductType(kindType)) {
                        // 固定理财：先读取流水再跳转
                        DaoProvider.getInstance().getDataSync().getUserCharge(context, key)
                                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Result<UserCharge>>() {
                            @Override
                            public void accept(Result<UserCharge> res) throws Exception {
                                if (res.isPresent()) {
                                    UserCharge charge = res.get();
                                    // product is null when setFixedProductMap supplied nothing for
                                    // this id.
                                    FixedFinanceProduct product = fixedProducts.get(charge.getChargeId());

                                    Intent intent = null;
                                    // Kind 9 with billId 4 opens the charge detail and other
                                    // billIds open the end screen; kinds 10 and 11 also open the
                                    // end screen, 12 opens redeem and 13 opens addition.
                                    if (kindType == 9) {
                                        if (charge.getBillId().equals("4")) {
                                            intent = FixedFINProductChargeDetailActivity.getStartIntent(context, product, charge);
                                        } else {
                                            intent = FixedFINProductEndActivity.getStartIntent(context, product, charge);
                                        }
                                    } else if (kindType == 13) {
                                        intent = FixedFINProductAdditionActivity.getStartIntent(context, product, charge);
                                    } else if (kindType == 12) {
                                        intent = FixedFINProductRedeemActivity.getStartIntent(context, product, charge);
                                    } else if (kindType == 11 || kindType == 10) {
                                        intent = FixedFINProductEndActivity.getStartIntent(context, product, charge);
                                    }

                                    context.startActivity(intent);
                                } else {
                                    // A charge that is not found shows a read-failure toast
                                    // instead of opening anything.
                                    ToastUtils.makeText(context, "读取失败！", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        return;
                    } else if (kindType == 17 || kindType == 16) {//报销账单结算类型
                        // Kind 17 settles the whole project, while kind 16 settles only this
                        // charge.
                        boolean isAll = kindType == 17 ? true : false;
                        intent = ExpenseSettleActivity.getStartIntent(context, data.getChargeId(), data.getSettleId(), isAll);
                    } else if (kindType == 15) {
                        // Rows without an expenseReports entry for this charge id have no detail screen.
                        EChargeItemData report = expenseReports.get(key);
                        if (report == null) {
                            return;
                        }
                        String reportId = report.getReportId();
                        intent = ExpenseChargeDetailActivity.getStartIntent(context, reportId);
                    } else {
                        // Kinds without a detail screen do nothing on click.
                        return;
                    }
                    context.startActivity(intent);
                }
            });


            return accountInfo;
        }
    }

    /**
     * Kinds 2 to 6, used both to bind loan texts and to gate clicks on a loan record.
     */
    private boolean isLoanType(int kindType) {
        return kindType == 2 || kindType == 3 || kindType == 4 || kindType == 5 || kindType == 6;
    }

    /**
     * Kinds 9 to 13, whose click reloads the charge before a screen opens.
     */
    private boolean isFixedProductType(int kindType) {
        return kindType == 9 || kindType == 10 || kindType == 11 || kindType == 13 || kindType == 12;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows handle clicks through their own listeners set in getChildView, not through list
        // selection.
        return false;
    }

    @Override
    public int getChildTypeCount() {
        return 4;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions, so they change whenever months are set again or reloaded.
        return false;
    }

    private final int ID_STRIDE = 10000000;

    @Override
    public long getGroupId(int groupPosition) {
        // Groups are spaced 10,000,000 apart and children start one past their group, so ids stay
        // distinct while a month has fewer than 9,999,999 children.
        return groupPosition * ID_STRIDE;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition * ID_STRIDE + childPosition + 1;
    }

    /**
     * Sets context and filter, then computes the icon padding; a null filter is rejected with a
     * NullPointerException.
     */
    public FundDetailAdapter(Context context, ItemFilter filter) {
        this.context = context;
        this.filter = filter;
        iconPadding = MoneyUtils.dip2px(context, 3);

        if (context == null || filter == null)
            throw new NullPointerException("param null !");
    }


    /**
     * Callback that takes an int date and answers whether it matches; the constructor requires
     * one.
     */
    public interface ItemFilter {
        boolean matches(int date);
    }
}
