/*
 * Shows the expense account's items for the side picked in the radio group and books new claims
 * from a fold-out add form. loadItems joins the two queries into one list and sets a new adapter
 * on every load. The radio group, a return to the screen and each successful save all call
 * loadItems again. initAddForm loads the accounts and categories into their dialogs once at
 * creation. The fields category, account, payDate and project hold the form's current picks, and
 * each is set through its own show or on-selected method so the field and its label stay in step.
 * saveClaim reads those fields together with the amount and memo boxes.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseAdapter;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.ExpenseProjectDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.OptionDialog;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The expense (reimbursement) account's screen: for the unreimbursed or the reimbursed side, the
 * projects under their totals head, then the charges outside projects by date under theirs, in a
 * collapsing ExpenseAdapter. Its add form books a claim: the amount, a category of the expense book,
 * the paying account, the pay date, a memo and optionally a project.
 */
public class ExpenseActivity extends BaseActivity implements FundAccountDialog.OnFundAccountSelectListener,
        DatePickerDialog.OnDateSetListener {

    private RecyclerView expenseList;
    /**
     * The side the list shows, passed to both queries; it is false, the unreimbursed side, until
     * the radio group reports rb_reimbursed.
     */
    private boolean reimbursed;
    private View addForm;
    private FundAccountDialog accountDialog;
    private DatePickerDialog dateDialog;
    private OptionDialog categoryDialog;
    private ExpenseProjectDialog projectDialog;
    /**
     * Holds the bill types in the same order as the names given to categoryDialog, because the
     * dialog reports an index that is looked up here; the two are always replaced together in the
     * bill-type load.
     */
    private List<UserBillType> categories = new ArrayList<>();
    private UserBillType category;
    /**
     * Null until an account is picked in accountDialog; saveClaim books nothing while it is null
     * and opens the dialog instead.
     */
    private FundAccount account;
    /**
     * Set to today by initAddForm before any dialog can open, so the date dialog and saveClaim
     * never read null from the form.
     */
    private Date payDate;
    /**
     * Null means the claim is booked outside any project; it is reset to null after each
     * successful save.
     */
    private ExpenseProject project;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.fund_expense);
        expenseList = (RecyclerView) findViewById(R.id.rv_expense);
        expenseList.setLayoutManager(new LinearLayoutManager(this));
        ((RadioGroup) findViewById(R.id.rg_expense)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rb_reimbursed, including -1 when the group is cleared, selects
                // the unreimbursed side.
                reimbursed = checkedId == R.id.rb_reimbursed;
                loadItems();
            }
        });
        // Sets up the form before the first load, which also sets payDate and fills the date
        // label.
        initAddForm();
        loadItems();
    }

    @Override
    public void refreshOnReturn(boolean isResume) {
        // Reloads only the list; the form's dialogs keep the accounts and categories they loaded
        // at creation.
        loadItems();
    }

    private void loadItems() {
        String userId = JZApp.getCurrentUserId();
        // zipWith waits for both queries and emits once. If either query fails, only the error
        // consumer runs and the list keeps its previous adapter.
        addDisposable(DaoProvider.getInstance().getExpenseProjectDao().getExpenseProjectItems(this, userId, reimbursed)
                .zipWith(DaoProvider.getInstance().getExpenseChargeDao().listExpenses(this, userId, reimbursed),
                        new BiFunction<List<ExpenseItem>, List<ExpenseItem>, List<ExpenseItem>>() {
                            @Override
                            public List<ExpenseItem> apply(List<ExpenseItem> projects, List<ExpenseItem> charges) {
                                // Puts the projects first and the charges after them, the order
                                // ExpenseAdapter receives. Because the projects are copied into a
                                // new list, the DAO's own list is left unchanged.
                                List<ExpenseItem> items = new ArrayList<>(projects);
                                items.addAll(charges);
                                return items;
                            }
                        })
                .compose(JZApp.<List<ExpenseItem>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseItem>>() {
                    @Override
                    public void accept(List<ExpenseItem> items) throws Exception {
                        // Builds a fresh adapter on every load, with true where
                        // ExpenseListActivity passes false.
                        expenseList.setAdapter(new ExpenseAdapter(ExpenseActivity.this, items, true));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load expense items failed!", throwable);
                        showToast(R.string.expense_load_failed);
                    }
                }));
    }

    private void initAddForm() {
        addForm = findViewById(R.id.ll_add);
        final String userId = JZApp.getCurrentUserId();
        // Needs addForm from the line above, because showDate looks up the date label inside it.
        showDate(new Date());
        // One error handler, shared by the account load and the category load.
        Consumer<Throwable> onError = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("load expense form failed!", throwable);
                showToast(R.string.expense_load_failed);
            }
        };
        accountDialog = new FundAccountDialog(this, this);
        addDisposable(DaoProvider.getInstance().getFundAccountDao().getUserFundAccounts(this, userId)
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        accountDialog.setAccounts(accounts, null);
                    }
                }, onError));
        categoryDialog = new OptionDialog(this, new OptionDialog.OnOptionSelectListener() {
            @Override
            public void onOptionSelected(int index) {
                // The index points into categories, which the bill-type load fills alongside the
                // dialog's names.
                showCategory(categories.get(index));
            }
        });
        // Reads the bill types of the book whose id is the user id plus "_expense".
        // ExpenseChargeDetailActivity uses the same id when it reads a charge.
        addDisposable(DaoProvider.getInstance().getScheduler().getUserBillTypes(this, userId, userId + "_expense", 1)
                .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> types) throws Exception {
                        categories = types;
                        List<String> names = new ArrayList<>();
                        for (UserBillType type : types) {
                            names.add(type.getName());
                        }
                        categoryDialog.setItems(names);
                        // Preselects the first category. When there is none, category stays null
                        // and saveClaim books the claim with no bill id.
                        showCategory(types.isEmpty() ? null : types.get(0));
                    }
                }, onError));
        projectDialog = new ExpenseProjectDialog(this, new ExpenseProjectDialog.OnProjectSelectListener() {
            @Override
            public void onProjectSelected(ExpenseProject selected) {
                showProject(selected);
            }
        });
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap shows the form if it is hidden and hides it if it is shown.
                addForm.setVisibility(addForm.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.type_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the current category by name, or nothing while no category has loaded.
                categoryDialog.setSelectedItem(category == null ? null : category.getName());
                categoryDialog.show();
            }
        });
        findViewById(R.id.tv_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountDialog.show();
            }
        });
        addForm.findViewById(R.id.tv_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date dialog is created on the first tap only, then reused; it always opens
                // on the current payDate.
                if (dateDialog == null) {
                    dateDialog = new DatePickerDialog(ExpenseActivity.this, ExpenseActivity.this);
                }
                dateDialog.show(payDate);
            }
        });
        findViewById(R.id.tv_project).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProjectDialog();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClaim();
            }
        });
    }

    /**
     * Lists the user's open projects afresh each time, so one just added shows.
     */
    private void openProjectDialog() {
        addDisposable(DaoProvider.getInstance().getExpenseProjectDao()
                .getUserExpenseProjects(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<ExpenseProject>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseProject>>() {
                    @Override
                    public void accept(List<ExpenseProject> projects) throws Exception {
                        // Passes the current pick so the dialog can mark it.
                        projectDialog.setData(projects, project);
                        projectDialog.show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load expense projects failed!", throwable);
                        showToast(R.string.expense_load_failed);
                    }
                }));
    }

    private void saveClaim() {
        double money;
        // Text that is empty or cannot be parsed counts as 0.
        try {
            money = Double.parseDouble(((EditText) findViewById(R.id.money)).getText().toString());
        } catch (NumberFormatException e) {
            money = 0;
        }
        // The negated test rejects 0, negative amounts and NaN. For example, "-5" parses to -5.0
        // and is refused. "NaN" parses to NaN, which the test !(money > 0) also refuses, although
        // money <= 0 would let it through.
        if (!(money > 0)) {
            showToast(R.string.ffp_no_money);
            return;
        }
        // When no account is chosen, the dialog opens for a pick and the claim is not booked; the
        // user must press save again.
        if (account == null) {
            accountDialog.show();
            return;
        }
        String memo = ((EditText) findViewById(R.id.memo)).getText().toString().trim();
        ExpenseCharge claim = new ExpenseCharge();
        // A new random id on every save, so saving the same form twice books two claims.
        claim.setId(UUID.randomUUID().toString());
        claim.setUserId(JZApp.getCurrentUserId());
        // With no category loaded, the claim carries a null bill id.
        claim.setBillId(category == null ? null : category.getBillId());
        claim.setMoney(money);
        claim.setPayFund(account);
        claim.setPayDate(payDate);
        // A memo that is blank after trimming is stored as null rather than as an empty string.
        claim.setMemo(memo.isEmpty() ? null : memo);
        claim.setProject(project);
        // Saves with null for the images; the Integer result is not read.
        addDisposable(DaoProvider.getInstance().getExpenseChargeDao().saveExpenseWithImages(this, claim, null)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                        // the paying account's and the claim account's balances changed
                        JZApp.getEBus().post(new AccountChangeEvent(null, 0));
                        ((EditText) findViewById(R.id.money)).setText(null);
                        ((EditText) findViewById(R.id.memo)).setText(null);
                        // Clears the project so the next claim starts outside projects. Category,
                        // account and pay date stay as picked.
                        showProject(null);
                        addForm.setVisibility(View.GONE);
                        // Reloads so the new claim appears on the side being shown.
                        loadItems();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("save expense charge failed!", throwable);
                        showToast(R.string.expense_save_failed);
                    }
                }));
    }

    @Override
    public void onAccountSelected(FundAccount selected) {
        // The pick may be null; the label then shows the format with an empty name, and saveClaim
        // will open the dialog again.
        account = selected;
        ((TextView) findViewById(R.id.tv_account)).setText(getString(R.string.expense_pay_account,
                selected == null ? "" : selected.getAccountName()));
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // Calendar.getInstance holds the current moment, and set changes only the year, month and
        // day, so the pay date keeps the current time of day. The month goes to Calendar.set
        // unchanged, so it must be 0-based.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        showDate(calendar.getTime());
    }

    private void showDate(Date date) {
        // The only place payDate is assigned, so the field and its label always agree.
        payDate = date;
        ((TextView) addForm.findViewById(R.id.tv_date)).setText(getString(R.string.expense_pay_date, DateUtil.formatDate(date)));
    }

    private void showCategory(UserBillType selected) {
        // The only assignment of category; a null pick shows the label with an empty name.
        category = selected;
        ((TextView) findViewById(R.id.type_name)).setText(getString(R.string.expense_category,
                selected == null ? "" : selected.getName()));
    }

    private void showProject(ExpenseProject selected) {
        // The only assignment of project; null shows the no-project text.
        project = selected;
        ((TextView) findViewById(R.id.tv_project)).setText(selected == null ? getString(R.string.expense_no_project)
                : selected.getpName());
    }
}
