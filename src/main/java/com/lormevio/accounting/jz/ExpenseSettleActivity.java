/*
 * Opens in one of two modes, depending on whether the intent carries a charge id. One mode is a
 * read-only view that loads a single stored charge and fills the account, date and amount fields
 * from it. The other is a form that loads the claims to settle and the user's accounts. In the
 * form, the account dialog and the date picker write into account and settleDate through
 * onAccountSelected and showDate. The save button then stamps those values on the loaded claims
 * and hands them to the charge DAO. Every load and the save go through JZApp.workerSThreadChange
 * and are registered with addDisposable, and a save that succeeds posts an account change event
 * and closes the screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dao.ExpenseChargeDao;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import io.reactivex.Single;

/**
 * Settles a claim, or with isAll all open claims of a project: the account and date the
 * reimbursement came in, and an extra amount, a subsidy above 0 (bill 25) or a bad debt below 0
 * (bill 26). The project id extra holds the claim's id when isAll is false. Given the id of a
 * settlement's extra charge, as the project list and the account detail pass it, that settlement's
 * account, date and amount are only shown.
 */
public class ExpenseSettleActivity extends BaseActivity implements FundAccountDialog.OnFundAccountSelectListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * getStartIntent writes all three extras under these keys and onCreate reads them back, so a
     * key changed here changes both sides.
     */
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_PROJECT_ID = "PARAM_PROJECT_ID";
    private static final String EXTRA_IS_ALL = "PARAM_IS_ALL";

    private TextView accountText;
    private TextView dateText;
    private EditText extraEdit;
    private FundAccountDialog accountDialog;
    private DatePickerDialog dateDialog;
    private FundAccount account;
    private Date settleDate;
    /**
     * The claims the save applies to. It stays null until the query in loadCharges delivers, and
     * when isAll is false it is a one-element list.
     */
    private List<ExpenseCharge> charges;
    /**
     * Decides both which query fills charges and which DAO write settle calls.
     */
    private boolean isAll;

    /**
     * A null chargeId gives the editable form; any non-null chargeId makes onCreate show that
     * stored charge instead.
     */
    public static Intent getStartIntent(Context context, String chargeId, String projectId, boolean isAll) {
        Intent intent = new Intent(context, ExpenseSettleActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        intent.putExtra(EXTRA_IS_ALL, isAll);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_settle);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.expense_settle);
        accountText = (TextView) findViewById(R.id.tv_account);
        dateText = (TextView) findViewById(R.id.tv_date);
        extraEdit = (EditText) findViewById(R.id.et_extra);
        isAll = getIntent().getBooleanExtra(EXTRA_IS_ALL, false);
        // Called before either branch, so settleDate is never null. Today stays the settlement
        // date unless the picker or a loaded charge replaces it.
        showDate(new Date());
        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        // Only the form branch wires the click listeners and dialogs, so in the view the account
        // and date fields do nothing when tapped.
        if (chargeId != null) {
            showSettlement(chargeId);
        } else {
            loadCharges(getIntent().getStringExtra(EXTRA_PROJECT_ID));
        }
    }

    /**
     * Shared by every load in both modes. It only logs and shows a toast, leaving the screen open
     * with whatever was already filled in.
     */
    private final Consumer<Throwable> onLoadError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            logger.d("load expense settlement failed!", throwable);
            showToast(R.string.expense_load_failed);
        }
    };

    private void showSettlement(String chargeId) {
        // The field is disabled and save is hidden, so nothing shown in this mode can be written
        // back.
        extraEdit.setEnabled(false);
        findViewById(R.id.btn_save).setVisibility(View.GONE);
        addDisposable(DaoProvider.getInstance().getDataSync().getUserCharge(this, chargeId)
                .compose(JZApp.<Result<UserCharge>>workerSThreadChange())
                .subscribe(new Consumer<Result<UserCharge>>() {
                    @Override
                    public void accept(Result<UserCharge> result) throws Exception {
                        if (result.isPresent()) {
                            UserCharge charge = result.get();
                            // Goes through the selection callback so that account and its label
                            // stay in step; a null account shows an empty name.
                            onAccountSelected(charge.getFundAccount());
                            showDate(charge.getDate());
                            // The money of a bill 26 charge is negated for display, so the field
                            // shows the signed extra. For example, a stored 30 under bill 26 shows
                            // as -30, and under bill 25 as 30.
                            extraEdit.setText(MoneyUtils.formatMoney("26".equals(charge.getBillId())
                                    ? -charge.getMoney() : charge.getMoney()));
                        }
                    }
                }, onLoadError));
    }

    private void loadCharges(String id) {
        ExpenseChargeDao chargeDao = DaoProvider.getInstance().getExpenseChargeDao();
        // Both sources end as a list, so settle treats the single and all-claims cases alike; in
        // the single case settle later uses only element 0.
        Single<List<ExpenseCharge>> source = isAll ? chargeDao.listExpenseCharges(this, id)
                : chargeDao.queryExpenseCharge(this, id).map(new Function<ExpenseCharge, List<ExpenseCharge>>() {
            @Override
            public List<ExpenseCharge> apply(ExpenseCharge charge) {
                return Collections.singletonList(charge);
            }
        });
        addDisposable(source.compose(JZApp.<List<ExpenseCharge>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseCharge>>() {
                    @Override
                    public void accept(List<ExpenseCharge> list) throws Exception {
                        // Until this runs, a tap on save reports that there is no open charge.
                        charges = list;
                    }
                }, onLoadError));
        // The dialog is created empty here and is filled by setAccounts when the account query
        // returns.
        accountDialog = new FundAccountDialog(this, this);
        addDisposable(DaoProvider.getInstance().getFundAccountDao().getUserFundAccounts(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        accountDialog.setAccounts(accounts, null);
                    }
                }, onLoadError));
        accountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountDialog.show();
            }
        });
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is created on the first tap and reused afterwards; it always opens on
                // the date currently shown.
                if (dateDialog == null) {
                    dateDialog = new DatePickerDialog(ExpenseSettleActivity.this, ExpenseSettleActivity.this);
                }
                dateDialog.show(settleDate);
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settle();
            }
        });
    }

    private void settle() {
        // Covers a load that is still pending or has failed as well as a project with no open
        // claims.
        if (charges == null || charges.isEmpty()) {
            showToast(R.string.expense_no_open_charge);
            return;
        }
        String extraText = extraEdit.getText().toString().trim();
        double extra;
        try {
            // An empty field means an extra of 0. Text that does not parse aborts with the hint
            // toast, so "12,5" is rejected while "-12.5" passes as a negative extra.
            extra = TextUtils.isEmpty(extraText) ? 0 : Double.parseDouble(extraText);
        } catch (NumberFormatException e) {
            showToast(R.string.expense_extra_hint);
            return;
        }
        // Only the in-memory claims are changed here; what gets stored is left to the DAO call
        // below.
        for (ExpenseCharge charge : charges) {
            charge.setSettleFund(account);
            charge.setSettleDate(settleDate);
        }
        ExpenseChargeDao chargeDao = DaoProvider.getInstance().getExpenseChargeDao();
        // With isAll, the whole list and the extra go to updateExpenses; otherwise only the first
        // claim and the extra go to updateExpenseAmount. The returned count is not checked, so any
        // success closes the screen.
        addDisposable((isAll ? chargeDao.updateExpenses(this, charges, extra)
                : chargeDao.updateExpenseAmount(this, charges.get(0), extra))
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                        // the receiving account's balance changed
                        JZApp.getEBus().post(new AccountChangeEvent(null, 0));
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("settle expense failed!", throwable);
                        showToast(R.string.expense_save_failed);
                    }
                }));
    }

    @Override
    public void onAccountSelected(FundAccount selected) {
        account = selected;
        accountText.setText(getString(R.string.expense_settle_account, selected == null ? "" : selected.getAccountName()));
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        // The month goes straight into Calendar.set, which counts months from 0. The time of day
        // stays that of the moment the picker returned.
        showDate(calendar.getTime());
    }

    /**
     * Every date change goes through here, which keeps settleDate and the label in step.
     */
    private void showDate(Date date) {
        settleDate = date;
        dateText.setText(getString(R.string.expense_settle_date, DateUtil.formatDate(date)));
    }
}
