/*
 * Builds the text rows of an instalment plan off the main thread and shows them in a plain list.
 * One Single looks up the charge's repayment record and loads every charge of that repayment. It
 * groups principal and fee by booking date in a sorted map, then emits a header row followed by
 * one row per period. The main thread only adds the finished rows to the adapter. Both DAO calls
 * block inside the Single, which runs on the worker thread.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.RepaymentDetail;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

/**
 * The instalment plan a credit card charge (bill 11 principal or 12 fee) belongs to: its bill
 * month, its periods and which of them the charge is, then each period's day, principal and fee.
 */
public class InstallmentDetailActivity extends BaseActivity {

    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";

    public static Intent getStartIntent(Context context, String chargeId, FundAccount account) {
        Intent intent = new Intent(context, InstallmentDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        intent.putExtra(EXTRA_ACCOUNT, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_record_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.accounts_installment_detail);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.record_list)).setAdapter(adapter);
        // The application context is captured for the worker thread, so the DAO calls do not hold
        // the activity.
        final Context context = getApplicationContext();
        final String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        addDisposable(Single.create(new SingleOnSubscribe<List<String>>() {
            @Override
            public void subscribe(SingleEmitter<List<String>> emitter) throws Exception {
                DaoProvider daos = DaoProvider.getInstance();
                RepaymentDetail detail = daos.getDataSync().getCreditRepaymentCharge(context, chargeId).blockingGet();
                CreditRepayment plan = detail.repayment;
                // the principal and the fee of each period, by the day they are booked
                TreeMap<Date, double[]> periods = new TreeMap<>();
                // The charges are those of the plan's repayment id, read for the user who owns the
                // opened charge.
                for (UserCharge charge : daos.getCreditRepaymentDao().listRepaymentCharges(context,
                        plan.getRepaymentId(), detail.charge.getUserId()).blockingGet()) {
                    // Only bills 11 and 12 count, and any other charge of the repayment is
                    // skipped. Fee charges add to slot 1 and principal charges to slot 0.
                    boolean fee = "12".equals(charge.getBillId());
                    if (fee || "11".equals(charge.getBillId())) {
                        // The first charge of a date creates its pair, and later ones on the same
                        // date add to it. Two 50.00 principal charges on one day show as 100.00.
                        if (!periods.containsKey(charge.getDate())) {
                            periods.put(charge.getDate(), new double[2]);
                        }
                        periods.get(charge.getDate())[fee ? 1 : 0] += charge.getMoney();
                    }
                }
                List<String> rows = new ArrayList<>();
                // The opened charge's period number is the count of dates strictly before its
                // date, plus one. With periods on 01-05, 02-05 and 03-05 and a charge on 02-05,
                // headMap holds one date, so the charge is period 2.
                rows.add(getString(R.string.fund_installment_plan, DateUtil.formatDate(plan.getRepaymentMonth(), "yyyy-MM"),
                        plan.getInstalmentCount(), periods.headMap(detail.charge.getDate()).size() + 1));
                for (Map.Entry<Date, double[]> period : periods.entrySet()) {
                    // rows.size() numbers the periods from 1, because the header is already row 0
                    // when the first period is added. The TreeMap yields the periods in date
                    // order.
                    rows.add(getString(R.string.fund_installment_period, rows.size(), DateUtil.formatDate(period.getKey()),
                            MoneyUtils.formatMoney(period.getValue()[0]), MoneyUtils.formatMoney(period.getValue()[1])));
                }
                emitter.onSuccess(rows);
            }
        }).compose(JZApp.<List<String>>workerSThreadChange()).subscribe(new Consumer<List<String>>() {
            @Override
            public void accept(List<String> rows) throws Exception {
                adapter.addAll(rows);
            }
        }));
    }
}
