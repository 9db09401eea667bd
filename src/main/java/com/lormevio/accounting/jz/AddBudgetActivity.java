/*
 * Edits a budget's period, bill types, amount and reminder amount, then saves it through
 * BudgetDao. The bill type selection is kept in billType as a string and shown via billTypeText.
 * When an id is given, loadBudget fills the period and amounts into budget asynchronously. save
 * parses the amounts, works out the start and end of the chosen period around today, inserts or
 * updates the budget, then posts BudgetChangeEvent and closes.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.BudgetDao;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.event.BudgetChangeEvent;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/**
 * Adds a budget of the current book for the week, month or year that holds today, over all bill
 * types or those picked on SelectBillTypeActivity, or edits one (PARAM_BUDGET_ID); posts
 * BudgetChangeEvent once it is saved.
 */
public class AddBudgetActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_BILL_TYPE_LIST = "PARAM_BILL_TYPE_LIST";
    private static final String EXTRA_BUDGET_ID = "PARAM_BUDGET_ID";

    /**
     * By Budget.type: the choice, its name, the field that starts it and its length.
     */
    private static final int[] PERIOD_VIEWS = {R.id.budget_week, R.id.budget_month, R.id.budget_year};
    static final int[] PERIOD_NAMES = {R.string.account_budget_week, R.string.account_budget_month, R.string.account_budget_year};
    /**
     * Setting the start field to its first value moves the calendar to the period's first day;
     * adding one length and going back a day gives the period's last day.
     */
    private static final int[] PERIOD_STARTS = {Calendar.DAY_OF_WEEK, Calendar.DAY_OF_MONTH, Calendar.DAY_OF_YEAR};
    private static final int[] PERIOD_LENGTHS = {Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};

    private Budget budget;
    /**
     * Either VALUE_ALL or a comma-separated list, as billTypeText reads it.
     */
    private String billType;
    private RadioGroup periodView;
    private TextView billTypeView;
    private EditText moneyView;
    private EditText remindView;

    /**
     * billTypeList is a SelectBillTypeActivity selection, or null when none is chosen yet.
     */
    public static Intent createIntent(Context context, String billTypeList) {
        Intent intent = new Intent(context, AddBudgetActivity.class);
        intent.putExtra(EXTRA_BILL_TYPE_LIST, billTypeList);
        return intent;
    }

    public static Intent getStartIntent(Context context, String billTypeList) {
        return createIntent(context, billTypeList);
    }

    public static Intent getEditIntent(Context context, Budget budget) {
        // The edit intent carries the budget's own bill types, so the screen shows them before the
        // load finishes; loadBudget never changes billType.
        return createIntent(context, budget.getBillType()).putExtra(EXTRA_BUDGET_ID, budget.getBudgetId());
    }

    /**
     * "全部类别", or how many bill types the budget covers.
     */
    static String billTypeText(Context context, String billType) {
        // Example: a selection of "a,b,c" splits into three parts and shows the some-types text
        // with 3.
        return SelectBillTypeActivity.VALUE_ALL.equals(billType) ? context.getString(R.string.account_budget_all_types)
                : context.getString(R.string.account_budget_some_types, billType.split(",").length);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_budget);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.charges_add_budget);
        periodView = (RadioGroup) findViewById(R.id.budget_period);
        billTypeView = (TextView) findViewById(R.id.budget_bill_type);
        moneyView = (EditText) findViewById(R.id.budget_money);
        remindView = (EditText) findViewById(R.id.budget_remind);
        billTypeView.setOnClickListener(this);
        findViewById(R.id.budget_save).setOnClickListener(this);
        // Month is the default, replaced by the stored type once an edited budget loads.
        periodView.check(R.id.budget_month);
        String selection = getIntent().getStringExtra(EXTRA_BILL_TYPE_LIST);
        // A missing or empty selection means all bill types.
        showBillType(TextUtils.isEmpty(selection) ? SelectBillTypeActivity.VALUE_ALL : selection);
        String budgetId = getIntent().getStringExtra(EXTRA_BUDGET_ID);
        if (budgetId != null) {
            loadBudget(budgetId);
        }
    }

    private void loadBudget(String budgetId) {
        addDisposable(DaoProvider.getInstance().getBudgetDao().queryBudget(this, budgetId)
                .compose(JZApp.<Result<Budget>>workerSThreadChange())
                .subscribe(new Consumer<Result<Budget>>() {
                    @Override
                    public void accept(Result<Budget> result) throws Exception {
                        budget = result.get();
                        // Budget.type indexes PERIOD_VIEWS, so it must be 0, 1 or 2.
                        periodView.check(PERIOD_VIEWS[budget.getType()]);
                        moneyView.setText(MoneyUtils.formatMoney(budget.getBudgetMoney()));
                        remindView.setText(MoneyUtils.formatMoney(budget.getRemindMoney()));
                    }
                }));
    }

    private void showBillType(String selection) {
        billType = selection;
        billTypeView.setText(billTypeText(this, selection));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.budget_bill_type) {
            // The third argument tells the picker whether an existing budget is being edited.
            startActivityForResult(SelectBillTypeActivity.createIntent(this, billType, budget != null),
                    SelectBillTypeActivity.REQUEST_CODE);
        } else {
            save();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SelectBillTypeActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            showBillType(data.getStringExtra(SelectBillTypeActivity.EXTRA_BILL_TYPE_LIST));
        }
    }

    /**
     * The budget runs over the period of its type that holds today. When an edit changes its bill
     * types, its history goes, as SelectBillTypeActivity warns.
     */
    private void save() {
        String money = moneyView.getText().toString().trim();
        if (TextUtils.isEmpty(money)) {
            showToast(R.string.account_budget_money_empty);
            return;
        }
        String remind = remindView.getText().toString().trim();
        double budgetMoney;
        double remindMoney;
        try {
            // An unparseable amount gets the same toast as an empty one, and an empty reminder
            // counts as 0.
            budgetMoney = Double.parseDouble(money);
            remindMoney = TextUtils.isEmpty(remind) ? 0 : Double.parseDouble(remind);
        } catch (NumberFormatException e) {
            showToast(R.string.account_budget_money_empty);
            return;
        }
        boolean isNew = budget == null;
        if (isNew) {
            // A new budget belongs to the current user and to that user's current book.
            budget = new Budget(UUID.randomUUID().toString(), JZApp.getCurrentUserId(),
                    JZApp.getCurrentUser().getUserExtra().getCurBooksType().getBooksId());
        }
        // Compared before setBillType below, since afterwards the two would always match.
        boolean removePrevious = !isNew && !billType.equals(budget.getBillType());
        // The period is the checked button's position in the group, so the buttons must stay in
        // week, month, year order to match the arrays.
        int type = periodView.indexOfChild(findViewById(periodView.getCheckedRadioButtonId()));
        Calendar calendar = Calendar.getInstance();
        // Worked example for month in a 30-day month: DAY_OF_MONTH goes to 1 for the start, and
        // one month on and one day back gives the 30th. Week uses the locale's first day of the
        // week instead of 1. Both dates keep the current time of day.
        calendar.set(PERIOD_STARTS[type], type == 0 ? calendar.getFirstDayOfWeek() : 1);
        budget.setStartDate(calendar.getTime());
        calendar.add(PERIOD_LENGTHS[type], 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        budget.setEndDate(calendar.getTime());
        budget.setType(type);
        budget.setBillType(billType);
        budget.setBudgetMoney(budgetMoney);
        budget.setRemindMoney(remindMoney);
        BudgetDao dao = DaoProvider.getInstance().getBudgetDao();
        // Updates pass the current time and whether the history under the old bill types is to be
        // removed.
        Single<Integer> write = isNew ? dao.saveBudget(this, budget) : dao.updateBudget(this, budget, new Date(), removePrevious);
        addDisposable(write.compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        // Closes without setting a result, so other screens learn of the change
                        // only through the event.
                        JZApp.getEBus().post(new BudgetChangeEvent());
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("save budget failed", throwable);
                        showToast(R.string.account_budget_save_failed);
                    }
                }));
    }
}
