/*
 * Shows a CreditPayDatePicker for choosing either a repayment date or an installment application
 * date, and returns the chosen time to the caller. The caller passes everything as intent extras
 * through newIntent: the card settings, the target month, an optional preselected date, whether
 * the account is a credit card, whether this is a repayment, and a first-charge time. initViews
 * checks the required extras and derives the picker bounds from the bill day and due day for the
 * four repayment/installment and credit card/Huabei combinations. It then finishes with RESULT_OK
 * and the picked time in milliseconds.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.ui.CreditPayDatePicker;

import java.util.Calendar;
import java.util.Date;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MONTH;

/**
 * 选择还款和分期 日期
 */

public class CreditSelDateActivity extends BaseActivity {
    /**
     * Extra keys. The long values hold Date.getTime() milliseconds, and 0 is treated as absent.
     */
    public static final String EXTRA_CREDIT_EXTRA = "PARAM_CREDIT_EXTRA";
    public static final String EXTRA_MONTH = "PARAM_MONTH";
    public static final String EXTRA_SEL_DATE = "PARAM_SEL_DATE";
    public static final String EXTRA_IS_CREDIT = "PARAM_IS_CREDIT";
    public static final String EXTRA_IS_CREDIT_REFUND = "PARAM_IS_CREDIT_REFUND";
    /**
     * Result key that carries the picked date's getTime() value.
     */
    public static final String EXTRA_RESULT_REFUND_DATE = "RESULT_REFUND_DATE";
    public static final String EXTRA_FIRST_CHARGE_DATE = "PARAM_FIRST_CHARGE_DATE";


    /**
     * Builds the launch intent. month and firstChargeDate must be non-zero, and selDate may be 0
     * for no preselection.
     */
    public static Intent newIntent(Context context, CreditExtra creditExtra, long month, long selDate, boolean isCredit, boolean isRefund, long firstChargeDate) {
        Intent intent = new Intent(context, CreditSelDateActivity.class);
        intent.putExtra(EXTRA_CREDIT_EXTRA, creditExtra);
        intent.putExtra(EXTRA_MONTH, month);
        intent.putExtra(EXTRA_SEL_DATE, selDate);
        intent.putExtra(EXTRA_IS_CREDIT, isCredit);
        intent.putExtra(EXTRA_IS_CREDIT_REFUND, isRefund);
        intent.putExtra(EXTRA_FIRST_CHARGE_DATE, firstChargeDate);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund_sel_date);
        initViews();
    }

    /**
     * 根据还款或分期、信用卡或花呗计算日期选择控件的日期范围
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Missing boolean extras default to false, which selects the installment path and the
        // non-credit branch.
        boolean isRefund = getIntent().getBooleanExtra(EXTRA_IS_CREDIT_REFUND, false);
        setTitle(isRefund ? "选择还款日期" : "选择分期申请日");

        CreditPayDatePicker datePicker = (CreditPayDatePicker) findViewById(R.id.date_picker);
        Intent intent = getIntent();
        CreditExtra creditExtra = intent.getParcelableExtra(EXTRA_CREDIT_EXTRA);
        long month = intent.getLongExtra(EXTRA_MONTH, 0);
        boolean isCredit = intent.getBooleanExtra(EXTRA_IS_CREDIT, false);
        long firstChargeDate = intent.getLongExtra(EXTRA_FIRST_CHARGE_DATE, 0);
        // getLongExtra returns 0 for a missing value, so a zero month or first-charge time is
        // rejected, just like a missing CreditExtra.
        if (creditExtra == null || month == 0 || firstChargeDate == 0) {
            showToast("数据异常");
            finish();
            return;
        }
        Date monthDate = new Date(month);
        Date firstChargeDateDate = new Date(firstChargeDate);
        int billDate = creditExtra.getBillDate();
        int paymentDueDate = creditExtra.getPaymentDueDate();
        // Each Calendar starts at the current time. setTime below overwrites it, so the picker
        // dates keep the time of day carried by the month value.
        Calendar calendarStart = Calendar.getInstance();
        Calendar calendarEnd = Calendar.getInstance();
        Calendar calendarMonth = Calendar.getInstance();
        Date startTime;
        Date endTime;
        Date defaultTime;
        Date startTimeRepayment;
        Date endTimeRepayment;
        if (isRefund) {
            //信用卡-还款
            if (isCredit) {
                // Here the bill day is on or before the due day, so both fall in the same month.
                // With bill day 5 and due day 25, the range opens on day 6 of the previous month
                // and defaults to day 5. Repayment is allowed from day 25 to day 28 of the given
                // month.
                if (billDate <= paymentDueDate) {
                    calendarEnd.setTime(monthDate);
                    // calendarStart copies the month before stepping back, so that the
                    // DAY_OF_MONTH set below applies to the previous month.
                    calendarStart.setTime(calendarEnd.getTime());
                    calendarStart.add(MONTH, -1);
                    calendarEnd.set(DAY_OF_MONTH, billDate);
                    defaultTime = calendarEnd.getTime();
                    calendarEnd.set(DAY_OF_MONTH, paymentDueDate);
                    startTimeRepayment = calendarEnd.getTime();

                    //上月billDate+1
                    calendarStart.set(DAY_OF_MONTH, billDate + 1);
                    //最后还款日+3
                    calendarEnd.set(DAY_OF_MONTH, paymentDueDate + 3);
                    // Day values are set leniently, so a due day plus 3 that passes the month's
                    // end spills into the following month.
                    endTimeRepayment = calendarEnd.getTime();
                    startTime = calendarStart.getTime();
                } else {
                    // Here the bill day comes after the due day, so the due day belongs to the
                    // next month. With bill day 20 and due day 8, the range opens on day 21 of the
                    // previous month and defaults to day 20. Repayment runs from day 8 to day 11
                    // of the next month.
                    calendarMonth.setTime(monthDate);
                    calendarStart.setTime(calendarMonth.getTime());
                    //上一个月
                    calendarStart.add(MONTH, -1);
                    calendarEnd.setTime(calendarMonth.getTime());
                    //下一个月
                    calendarEnd.add(MONTH, 1);

                    calendarMonth.set(DAY_OF_MONTH, billDate);
                    defaultTime = calendarMonth.getTime();
                    //下月最后还款日
                    calendarEnd.set(DAY_OF_MONTH, paymentDueDate);
                    startTimeRepayment = calendarEnd.getTime();

                    calendarStart.set(DAY_OF_MONTH, billDate + 1);
                    //下月最后还款日+3
                    calendarEnd.set(DAY_OF_MONTH, paymentDueDate + 3);
                    endTimeRepayment = calendarEnd.getTime();
                    startTime = calendarStart.getTime();
                }
            } else {//花呗-还款
                // Non-credit repayment starts the range on the bill day of the given month and
                // defaults to the next month's bill day. Repayment runs from the next month's due
                // day to three days after it.
                calendarStart.setTime(monthDate);
                calendarEnd.setTime(calendarStart.getTime());
                calendarEnd.add(MONTH, 1);

                calendarEnd.set(DAY_OF_MONTH, billDate);
                defaultTime = calendarEnd.getTime();
                calendarEnd.set(DAY_OF_MONTH, paymentDueDate);
                startTimeRepayment = calendarEnd.getTime();
                calendarStart.set(DAY_OF_MONTH, billDate);
                calendarEnd.set(DAY_OF_MONTH, paymentDueDate + 3);
                endTimeRepayment = calendarEnd.getTime();
                startTime = calendarStart.getTime();
            }
            // In every repayment branch calendarEnd ends at the due day plus 3, so the overall
            // range closes together with the repayment window.
            endTime = calendarEnd.getTime();
        } else {
            //信用卡-分期
            if (isCredit) {
                // Installment where the bill day is on or before the due day. The first charge
                // moves to the day after the bill day, the range starts there with no upper bound,
                // and the same month's due day is the repayment date.
                if (billDate <= paymentDueDate) {
                    calendarStart.setTime(monthDate);
                    calendarStart.set(DAY_OF_MONTH, billDate);
                    defaultTime = calendarStart.getTime();
                    calendarStart.set(DAY_OF_MONTH, paymentDueDate);
                    endTimeRepayment = calendarStart.getTime();

                    //账单日+1
                    calendarStart.setTime(defaultTime);
                    calendarStart.add(DAY_OF_MONTH, 1);
                    firstChargeDateDate = calendarStart.getTime();
                    startTime = calendarStart.getTime();
                    endTime = null;
                } else {
                    calendarStart.setTime(monthDate);
                    calendarStart.set(DAY_OF_MONTH, billDate);
                    defaultTime = calendarStart.getTime();

                    calendarEnd.setTime(monthDate);
                    calendarEnd.add(MONTH, 1);
                    calendarEnd.set(DAY_OF_MONTH, paymentDueDate);
                    endTimeRepayment = calendarEnd.getTime();

                    // Restarts from the bill day so the plus one lands on the day after the
                    // statement. With bill day 20 and due day 8, the range runs from day 21 to day
                    // 8 of the next month.
                    calendarStart.setTime(defaultTime);
                    calendarStart.add(DAY_OF_MONTH, 1);
                    firstChargeDateDate = calendarStart.getTime();
                    startTime = calendarStart.getTime();
                    endTime = calendarEnd.getTime();
                }
            } else {
                //花呗-分期
                calendarStart.setTime(monthDate);
                // Non-credit installment uses the next month's bill day as both the first charge
                // and the default. The range start and the repayment date are both the next
                // month's due day.
                calendarStart.add(MONTH, 1);
                calendarStart.set(DAY_OF_MONTH, billDate);
                firstChargeDateDate = calendarStart.getTime();

                calendarStart.set(DAY_OF_MONTH, paymentDueDate);
                endTimeRepayment = calendarStart.getTime();
                startTime = calendarStart.getTime();
                endTime = null;
                defaultTime = firstChargeDateDate;
            }
            // Installment paths use one repayment date for both ends of the repayment window.
            startTimeRepayment = endTimeRepayment;
        }

        // firstChargeDateDate keeps the caller's value only on the repayment paths, because every
        // installment branch above replaces it.
        datePicker.setDateMsg(startTime, endTime, defaultTime, startTimeRepayment, firstChargeDateDate, endTimeRepayment);
        // A zero or missing selection leaves the picker on defaultTime.
        if (intent.getLongExtra(EXTRA_SEL_DATE, 0) != 0) {
            datePicker.setSelDate(new Date(intent.getLongExtra(EXTRA_SEL_DATE, 0)));
        }
        datePicker.setOnDatePickerListener(new CreditPayDatePicker.OnDatePickerListener() {
            @Override
            public void onDateSelected(Date date) {
                // Hands the picked time back in milliseconds and closes, so a caller that started
                // this screen for a result receives it there.
                Intent result = new Intent();
                result.putExtra(EXTRA_RESULT_REFUND_DATE, date.getTime());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

}
