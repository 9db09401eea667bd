/*
 * Builds a periodic record from a charge passed by intent, and changes that charge object in place
 * throughout. The category row opens ChargeCategoryActivity, and onActivityResult puts the picked
 * category on the charge; the end-date row keeps a picked date in endDate. Saving reads the cycle
 * from the spinner position, then writes the AutoConfig and the linked charge on one worker chain.
 * The screen closes only after both writes succeed.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.BillTypeSelectEvent;
import com.lormevio.accounting.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Turns a charge into a periodic (auto) record: the category (picked on ChargeCategoryActivity),
 * the cycle (AutoConfig's constants, in the order of record_auto_cycles), the charge's date as
 * the start and an optional end date. Saving stores the config and books the charge once with it
 * (charge type 1, its type id the config's), then returns RESULT_OK.
 */
public class AddAutoAccountActivity extends BaseActivity {

    /**
     * Extra keys shared by createIntent and the reads in onCreate and save.
     */
    private static final String EXTRA_CHARGE = "PARAM_CHARGE";
    private static final String EXTRA_MEMBER_IDS = "PARAM_MEMBER_IDS";
    private static final int REQUEST_BILL_TYPE = 1;

    private UserCharge charge;
    /**
     * The category of the record screen below: that screen takes each category selected on
     * ChargeCategoryActivity from the app's bus, and gets this one back once the list closes.
     */
    private UserBillType recordType;
    /**
     * Null until a date is picked; save passes it as is, so a config gets no end date unless the
     * user chooses one.
     */
    private Date endDate;

    /**
     * memberIds are the charge's member ids joined with commas.
     */
    public static Intent createIntent(Context context, UserCharge charge, String memberIds) {
        Intent intent = new Intent(context, AddAutoAccountActivity.class);
        intent.putExtra(EXTRA_CHARGE, charge);
        intent.putExtra(EXTRA_MEMBER_IDS, memberIds);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_auto_account);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.record_add_auto_account);
        charge = getIntent().getParcelableExtra(EXTRA_CHARGE);
        // Keeps the category the screen opened with, before any pick, so onActivityResult can post
        // it back.
        recordType = charge.getUserBillType();
        ((TextView) findViewById(R.id.auto_bill_type)).setText(charge.getUserBillType().getName());
        ((TextView) findViewById(R.id.auto_start_date)).setText(DateUtil.formatDate(charge.getDate()));
        findViewById(R.id.auto_bill_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(ChargeCategoryActivity.newIntent(AddAutoAccountActivity.this,
                        charge.getUserBillType()), REQUEST_BILL_TYPE);
            }
        });
        findViewById(R.id.auto_end_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar day = Calendar.getInstance();
                // The picker opens at the chosen end date, or at the charge's date before one is
                // chosen.
                day.setTime(endDate == null ? charge.getDate() : endDate);
                new DatePickerDialog(AddAutoAccountActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Only the date fields are set, so the end date carries the current time
                        // of day; DatePicker's month is zero-based like Calendar's and passes
                        // straight through.
                        Calendar picked = Calendar.getInstance();
                        picked.set(year, month, dayOfMonth);
                        endDate = picked.getTime();
                        ((TextView) findViewById(R.id.auto_end_date)).setText(DateUtil.formatDate(endDate));
                    }
                }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner position is used as the cycle value, so the entries must stay in the
                // same order as AutoConfig's constants.
                save(((Spinner) findViewById(R.id.auto_cycle)).getSelectedItemPosition());
            }
        });
    }

    private void save(int cycle) {
        final AutoConfig config = new AutoConfig(charge, cycle);
        config.setState(AutoConfig.STATE_OPEN);
        config.setEndDate(endDate);
        config.setMemberIds(getIntent().getStringExtra(EXTRA_MEMBER_IDS));
        // The link is set before the chain starts, using the id the config has from construction,
        // so the charge written in the map step already points at its config.
        charge.setType(1);
        charge.setTypeId(config.getConfigId());
        addDisposable(DaoProvider.getInstance().getAutoConfigDao().saveAutoConfig(this, config)
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer count) throws Exception {
                        // Runs on the same worker right after the config write, and blockingGet
                        // makes the charge write finish before the result reaches the main thread.
                        // If the config write fails, the charge is never written; a failed charge
                        // write leaves the saved config in place.
                        return DaoProvider.getInstance().getDataSync().saveCharge(getApplicationContext(), charge, true).blockingGet();
                    }
                })
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        // Listeners learn of the booked charge, and a delayed sync is queued
                        // before the screen closes.
                        JZApp.getEBus().post(new AccountChangeEvent(charge, 0));
                        JZApp.doDelaySync();
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The screen stays open for a retry, which builds a fresh AutoConfig and
                        // relinks the charge to its new id.
                        logger.error("save auto config failed", throwable);
                        showToast("保存失败");
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Posted on every return from the category screen, even a cancelled one, so the record
        // screen gets its own category back.
        if (requestCode == REQUEST_BILL_TYPE) {
            JZApp.getEBus().post(new BillTypeSelectEvent(recordType));
        }
        // The picked category is read only on RESULT_OK; a cancel leaves the charge's category
        // unchanged.
        if (requestCode == REQUEST_BILL_TYPE && resultCode == RESULT_OK) {
            UserBillType billType = data.getParcelableExtra(ChargeCategoryActivity.userBillExtraKey);
            charge.setUserBillType(billType);
            ((TextView) findViewById(R.id.auto_bill_type)).setText(charge.getUserBillType().getName());
        }
    }
}
