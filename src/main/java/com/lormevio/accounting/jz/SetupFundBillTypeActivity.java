/*
 * Lets the user bind one category, or every category of one kind through the "allin"/"allout" ids,
 * to a default fund account, and stores that binding as a FundBillType. Opened with a UserCharge,
 * it builds a fresh FundBillType from the current user and books. Opened with only a FundBillType,
 * it edits that binding, and deleting is offered instead of the manager link. handleIntent reads
 * the extras, wires the views and starts async loads whose callbacks set billId and the account
 * and redraw the labels. Saving first checks existing bindings of the same income/expense type,
 * may ask to relink, then writes through the DAO, posts an EventBusMessage, finishes and schedules
 * a sync.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.event.CreditRefundEvent;
import com.lormevio.accounting.event.EventBusMessage;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.OptionDialog;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Callbacks from the option dialog (income/expense choice), the account dialog and the click
 * listener all change the shared fields fundBillType, billId and inOutType, and each then redraws
 * through refreshBillTypeViews or loadUserBillType.
 */
public class SetupFundBillTypeActivity extends BaseActivity implements View.OnClickListener, OptionDialog.OnOptionSelectListener, FundAccountDialog.OnFundAccountSelectListener {

    /**
     * onActivityResult compares against this code for the category selector result. The two relink
     * codes are never used to start an activity; they only choose the wording in
     * showRelinkConfirm.
     */
    public static final int REQUEST_BILL_TYPE = 16;
    public static final int REQUEST_RELINK_ONE = 16; //重新关联单个
    /**
     * showRelinkConfirm compares only against this value, so any other code takes the wording for
     * relinking all types.
     */
    public static final int REQUEST_RELINK_ALL = 17; //重新所有
    /**
     * Keys shared by createIntent and readIntentExtras, so both sides must use the same constants.
     */
    public static final String USER_CHARGE_EXTRA = "PARAM_USER_CHARGE";
    public static final String FUND_BILL_TYPE_EXTRA = "PARAM_FUND_BILL_TYPE";

    private View rootView;
    private UserCharge userCharge;
    /**
     * The binding being edited or created. It is built in createFundBillType when a charge is
     * passed, and later gets its account from onAccountSelected and its type from
     * onOptionSelected.
     */
    private FundBillType fundBillType;
    /**
     * True only when no charge is passed and a FundBillType is. It picks the visible buttons,
     * where the books id comes from, the save mode flag (1 or 0) and the event type (2 or 1).
     */
    private boolean fromFundBillType;
    /**
     * Selected category id: a real id, one of the "allin"/"allout" sentinels, or "" when the
     * chosen books have no categories of the current type.
     */
    private String billId;
    private OptionDialog inOutDialog;
    private FundAccountDialog accountDialog;
    /**
     * 1 means expense and 0 means income, matching the labels chosen in showInOutTypeDialog and
     * refreshBillTypeViews.
     */
    private int inOutType = 1; //默认为支出

    /**
     * Either argument may be null. If a charge is given, the screen runs in charge mode even when
     * a FundBillType is also passed, because readIntentExtras checks userCharge first.
     */
    public static Intent createIntent(Context context, UserCharge userCharge, FundBillType fundBillType) {
        Intent intent = new Intent(context, SetupFundBillTypeActivity.class);
        intent.putExtra(USER_CHARGE_EXTRA, userCharge);
        intent.putExtra(FUND_BILL_TYPE_EXTRA, fundBillType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_billtype_fund);
        handleIntent(getIntent());
        // Any CreditRefundEvent on the app bus reloads the account list and prefers the event's
        // account. Every other event type is ignored.
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof CreditRefundEvent) {
                            CreditRefundEvent event = (CreditRefundEvent) o;
                            loadFundAccounts(event.account);
                        }
                    }
                }));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * The order matters. readIntentExtras sets fromFundBillType, which initViews and showBooksName
     * need. createFundBillType must run before the async loads, because their callbacks reach
     * refreshBillTypeViews, which reads fundBillType.getFundAccount(). onNewIntent repeats the
     * whole sequence, so each new intent starts fresh loads.
     */
    private void handleIntent(Intent intent) {
        readIntentExtras(intent);
        initViews();
        showBooksName();
        //如果不是从默认分类管理跳转过来的，需要创建一个fundBillType返回
        if (!fromFundBillType) {
            createFundBillType();
        }
        // Charge mode takes the books id from the charge, while createFundBillType stored the
        // current user's books id in the new binding.
        String booksId = fromFundBillType ? fundBillType.getBooksId() : userCharge.getBooksId();
        loadUserBillType(booksId, billId);
        FundAccount preferAccount = fromFundBillType ? fundBillType.getFundAccount() : userCharge.getFundAccount();
        loadFundAccounts(preferAccount);

    }

    private void readIntentExtras(Intent intent) {
        // Example: charge null and bill type present gives binding mode. Both present gives charge
        // mode. If both are null, inOutType and billId keep their earlier values.
        userCharge = intent.getParcelableExtra(USER_CHARGE_EXTRA);
        fundBillType = intent.getParcelableExtra(FUND_BILL_TYPE_EXTRA);
        fromFundBillType = userCharge == null && fundBillType != null;
        if (fromFundBillType) {
            inOutType = fundBillType.getType();
            billId = fundBillType.getBillId();
        } else if (userCharge != null) {
            // A charge whose category can't be loaded cannot supply a type, so the user is told
            // the category does not exist and the activity is finished.
            if (userCharge.getUserBillType() == null) {
                showToast("类别不存在");
                finish();
                return;
            }
            inOutType = userCharge.getUserBillType().getType();
            billId = userCharge.getBillId();
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        Toolbar toolbar = (Toolbar) ViewUtils.findView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        //支出类型选择
        ViewUtils.findView(rootView, R.id.in_out_layout).setOnClickListener(this);
        //分类选择
        ViewUtils.findView(rootView, R.id.bill_type_layout).setOnClickListener(this);
        //账户选择
        ViewUtils.findView(rootView, R.id.account_layout).setOnClickListener(this);
        //保存按钮
        ViewUtils.findView(rootView, R.id.save).setOnClickListener(this);
        //删除按钮
        ViewUtils.findView(rootView, R.id.delete).setOnClickListener(this);
        //管理按钮
        ViewUtils.findView(rootView, R.id.manager).setOnClickListener(this);
        // Deleting only makes sense for an existing binding. A binding created from a charge shows
        // the manager entry instead.
        if (!fromFundBillType) {
            ViewUtils.findView(rootView, R.id.delete).setVisibility(View.GONE);
            ViewUtils.findView(rootView, R.id.manager).setVisibility(View.VISIBLE);
        } else {
            ViewUtils.findView(rootView, R.id.delete).setVisibility(View.VISIBLE);
            ViewUtils.findView(rootView, R.id.manager).setVisibility(View.GONE);
        }
    }

    private void showBooksName() {
        // Charge mode uses the current user's books. Binding mode looks the books up by id on a
        // worker thread and finishes the screen if they no longer exist.
        if (!fromFundBillType) {
            ((TextView) ViewUtils.findView(rootView, R.id.books_name)).setText(JZApp.getCurrentUser().getBooksType().getName());
        } else {
            addDisposable(DaoProvider.getInstance().getBooksTypeDao()
                    .getBooksTypeById(this, fundBillType.getBooksId())
                    .compose(JZApp.<Result<BooksType>>workerSThreadChange())
                    .subscribe(new Consumer<Result<BooksType>>() {
                        @Override
                        public void accept(Result<BooksType> booksTypeResult) throws Exception {
                            BooksType booksType = booksTypeResult.isPresent() ? booksTypeResult.getValue() : null;
                            if (booksType == null) {
                                finish();
                                return;
                            }
                            ((TextView) ViewUtils.findView(rootView, R.id.books_name)).setText(booksType.getName());
                        }
                    }));
        }
    }

    private void createFundBillType() {
        // A random UUID gives the new binding its id. User and books come from the current user,
        // and the account is prefilled from the charge. The type copies inOutType, which
        // readIntentExtras has already set.
        fundBillType = new FundBillType(UUID.randomUUID().toString());
        fundBillType.setUserId(JZApp.getCurrentUser().getUserId());
        fundBillType.setBooksId(JZApp.getCurrentUser().getBooksType().getBooksId());
        fundBillType.setFundAccount(userCharge.getFundAccount());
        fundBillType.setType(inOutType);
    }

    /**
     * 加载用户账户数据
     */
    private void loadFundAccounts(final FundAccount preferredAccount) {
        // The dialog is created lazily and shared with showAccountDialog. Both null checks exist
        // because either path can run first.
        if (accountDialog == null) {
            accountDialog = new FundAccountDialog(this, this);
        }
        addDisposable(DaoProvider.getInstance().getFundAccountDao()
                .getUserFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) throws Exception {
                        // The dialog is handed the preferred account first. If it ends up with no
                        // selection, the first account is chosen only when no preferred account
                        // was given. Example: preferred null and accounts [A, B] selects A. A
                        // preferred account that does not match leads to selectAccount(null).
                        accountDialog.setAccounts(fundAccounts, preferredAccount);
                        // With no accounts at all, the account row shows its placeholder text and
                        // hides the icon.
                        if (fundAccounts.isEmpty()) {  //没有账户，显示占位文字
                            updateAccountView(null);
                        }
                        if (accountDialog.getSelectedAccount() == null) {
                            FundAccount account = null;
                            if (preferredAccount == null && fundAccounts.size() > 0) {
                                account = fundAccounts.get(0);
                            }
                            accountDialog.selectAccount(account);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("load FundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * 加载用户分类
     */
    private void loadUserBillType(String booksId, final String preferredBillId) {
        User user = JZApp.getCurrentUser();
        addDisposable(DaoProvider.getInstance().getScheduler()
                .getUserBillTypes(this, user.getUserId(), booksId, inOutType)
                .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> userBillTypes) throws Exception {
                        if (!userBillTypes.isEmpty()) {
                            if (TextUtils.isEmpty(preferredBillId)) {
                                UserBillType defaultBillType = userBillTypes.get(0);
                                billId = defaultBillType.getBillId();
                            } else {
                                billId = preferredBillId;
                            }
                        } else {
                            billId = "";
                        }
                        refreshBillTypeViews();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("loadUserBill failed!", throwable);
                        showToast("读取类型失败！");
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // Each tappable row or button is wired to a single handler.
        switch (v.getId()) {
            case R.id.save:    //保存数据
                checkAndSave();
                break;
            case R.id.delete: //删除数据
                deleteFundBillType();
                break;
            case R.id.manager: //管理数据
                startActivity(FundBillTypeManagerActivity.createIntent(this));
                AnalyticsUtils.onEvent(getContext(), "manager_fund_bill_type", "设置分类的默认账户-管理");
                break;
            case R.id.in_out_layout:  //支出类型选择
                showInOutTypeDialog();
                break;
            case R.id.bill_type_layout: //分类选择
                openBillTypeSelector();
                break;
            case R.id.account_layout:  //资金账户选择
                showAccountDialog();
                break;
        }
    }

    /**
     * 显示支出类型选择对话框
     */
    private void showInOutTypeDialog() {
        // Created once, but its items and selection are reset on every show so that they follow
        // the current inOutType.
        if (inOutDialog == null) {
            inOutDialog = new OptionDialog(this, this);
            inOutDialog.setTitle("收支类型");
        }
        String[] options = getResources().getStringArray(R.array.inOutType);
        inOutDialog.setItems(Arrays.asList(options));
        // Only type 0 is shown as income; every other value is shown as expense.
        String selectedType = inOutType == 0 ? "收入" : "支出";
        inOutDialog.setSelectedItem(selectedType);
        inOutDialog.show();
    }

    /**
     * 打开类型选择器
     */
    private void openBillTypeSelector() {
        // The selector gets the current type and billId. The chosen id comes back in
        // onActivityResult under "PARAM_BT_ID".
        Intent intent = FundBillTypeSelActivity.createIntent(this, inOutType, billId);
        startActivityForResult(intent, REQUEST_BILL_TYPE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BILL_TYPE) {
            // A cancelled selector leaves billId and the labels unchanged.
            if (resultCode == Activity.RESULT_OK) {
                billId = data.getStringExtra("PARAM_BT_ID");
                refreshBillTypeViews();
            }
        }


    }

    /**
     * 刷新分类相关的View，并更新相关数据
     */
    private void refreshBillTypeViews() {
        // Redraws the type, category and hint views from inOutType, billId and the binding's
        // account. It is also called after an account change so that the hint names the new
        // account.
        TextView inOutTypeText = (TextView) ViewUtils.findView(rootView, R.id.in_out_type);
        final TextView billTypeName = (TextView) ViewUtils.findView(rootView, R.id.bill_type_name);
        final JZImageView billTypeIcon = (JZImageView) ViewUtils.findView(rootView, R.id.bill_type_icon);
        final TextView hintText = (TextView) ViewUtils.findView(rootView, R.id.hint_text);
        // Before an account is chosen, a placeholder phrase is used as the account name in the
        // hint.
        final String accountName = fundBillType.getFundAccount() == null ? "下方资金" : fundBillType.getFundAccount().getAccountName();
        inOutTypeText.setText(inOutType == 1 ? "支出" : "收入");
        // An empty billId only sets the prompt text. The icon and hint keep whatever they showed
        // before.
        if (!TextUtils.isEmpty(billId)) {
            String hintFormat = "后续%s将默认计入%s账户";
            String billTypeNameText = null;
            // The sentinel ids have no stored category, so a fixed name is shown, the icon is
            // hidden and the generic "credited to" hint is used.
            if (billId.equals("allin")) {
                billTypeNameText = "所有收入类型";
                billTypeName.setText(billTypeNameText);
                billTypeIcon.setVisibility(View.GONE);
                hintText.setText(String.format(hintFormat, billTypeNameText, accountName));
            } else if (billId.equals("allout")) {
                billTypeNameText = "所有支出类型";
                billTypeName.setText(billTypeNameText);
                billTypeIcon.setVisibility(View.GONE);
                hintText.setText(String.format(hintFormat, billTypeNameText, accountName));
            } else {
                // Real ids are looked up in the current user's current books, even in binding
                // mode, where the binding's own books may differ.
                final String defaultUserId = JZApp.getCurrentUser().getUserId();
                final String defaultBooksId = JZApp.getCurrentUser().getBooksType().getBooksId();
                addDisposable(DaoProvider.getInstance().getScheduler()
                        .getBillTypeByBillId(this, defaultUserId, billId, defaultBooksId)
                        .compose(JZApp.<Result<UserBillType>>workerSThreadChange())
                        .subscribe(new Consumer<Result<UserBillType>>() {
                            @Override
                            public void accept(Result<UserBillType> userBillTypeResult) throws Exception {
                                // If the category is not found, the views are left unchanged and
                                // no error is shown.
                                UserBillType billType = userBillTypeResult.isPresent() ? userBillTypeResult.getValue() : null;
                                if (billType != null) {
                                    billTypeName.setText(billType.getName());
                                    billTypeIcon.setVisibility(View.VISIBLE);

                                    billTypeIcon.setImageState(new JZImageView.ImageStateBuilder().setIcon(billType.getIcon()).setColor(billType.getColor()));

                                    // Type 0 (income) uses the "credited to account" wording and
                                    // the "income" suffix. Every other type uses the "deducted
                                    // from account" wording and the "expense" suffix.
                                    String text = billType.getType() == 0 ? "后续%s将默认计入%s账户" : "后续%s将默认从%s账户扣取";
                                    String billName = billType.getType() == 0 ? billType.getName() + "收入" : billType.getName() + "支出";
                                    hintText.setText(String.format(text, billName, accountName));
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                log.d("getBillTypeByBillId failed ->", throwable);
                                showToast("设置失败");
                            }
                        }));
            }

        } else {
            billTypeName.setText("请选择类别");
        }


    }

    /**
     * The account dialog may be opened before loadFundAccounts has created it, hence the same lazy
     * creation.
     */
    private void showAccountDialog() {
        if (accountDialog == null) {
            accountDialog = new FundAccountDialog(this, this);
        }
        accountDialog.show();
    }


    private void checkAndSave() {
        // A binding cannot be saved without an account, so the check stops here before any query.
        FundAccount fundAccount = fundBillType.getFundAccount();
        if (fundAccount == null) {
            showToast("请选择资金账户");
            return;
        }
        User user = JZApp.getCurrentUser();
        String booksId = user.getBooksType().getBooksId();

        // Loads the existing bindings for the current user, the current books and the same
        // inOutType, so that conflicts are judged only within one income/expense kind.
        DaoProvider.getInstance().getFundBillTypeDao()
                .getFundBillTypes(this, user.getUserId(), booksId, inOutType)
                .flatMap(new Function<List<FundBillType>, SingleSource<List<FundBillType>>>() {
                    @Override
                    public SingleSource<List<FundBillType>> apply(List<FundBillType> fundBillTypes) throws Exception {
                        List<FundBillType> fundBillTypes2 = new ArrayList<>(fundBillTypes.size());
                        for (FundBillType fundBillType : fundBillTypes) {
                            // Bindings whose account has operation type 2 are dropped before the
                            // conflict checks, so they never trigger a relink prompt.
                            if (fundBillType.getFundAccount().getOperationType() != 2) {
                                fundBillTypes2.add(fundBillType);
                            }
                        }
                        return Single.just(fundBillTypes2);
                    }
                })
                .compose(JZApp.<List<FundBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<FundBillType>>() {
                    @Override
                    public void accept(List<FundBillType> fundBillTypes) throws Exception {
                        // With no existing bindings the save goes straight through. Otherwise the
                        // all-types checks look only at the first binding in the list.
                        if (fundBillTypes.size() > 0) {
                            FundBillType bt = fundBillTypes.get(0);
                            // Example: food is bound to account A and the user now binds "allout"
                            // to account B. bt is food, not an all-type binding, and A differs
                            // from B, so the confirmation names food and is told the list size, 1.
                            if (isAllType(billId)) {   //要关联所有支出类型
                                if (isAllType(bt.getBillId())) { //已经存在一个关联了所有支出的类型
                                    saveFundBillType();
                                    return;
                                }
                                // When the accounts match, neither return is reached and the code
                                // falls through to the final save.
                                if (!fundBillType.getFundAccount().getFundId().equals(bt.getFundAccount().getFundId())) {
                                    //远的账户不相同，询问重新关联
                                    loadBillNameAndConfirm(bt.getFundAccount().getAccountName(), bt.getBillId(), fundBillTypes.size(), REQUEST_RELINK_ONE);
                                    return;
                                }
                            } else {   //要关联单个明细分类
                                // A single category is being set while its whole kind is already
                                // bound. The user is asked only if the account differs; otherwise
                                // the save goes ahead.
                                if (isAllType(bt.getBillId())) {//已经关联所有该类型了
                                    if (!fundBillType.getFundAccount().getFundId().equals(bt.getFundAccount().getFundId())) {
                                        loadBillNameAndConfirm(bt.getFundAccount().getAccountName(), billId, fundBillTypes.size(), REQUEST_RELINK_ALL);
                                        return;
                                    }
                                    saveFundBillType();
                                    return;
                                }
                                //判断是否有不同的资金账户关联了相同的分类
                                FundBillType fundBillType2 = findConflictingBillType(fundBillTypes);
                                if (fundBillType2 != null) {
                                    showRelinkDialog(fundBillType2);
                                    return;
                                }

                            }
                        }
                        saveFundBillType();
                    }
                });
    }

    /**
     * Returns the first binding with the same billId and a different fund id, or null. A binding
     * with the same category and the same account is not a conflict.
     */
    private FundBillType findConflictingBillType(List<FundBillType> fundBillTypes) {
        for (FundBillType bt : fundBillTypes) {
            if (bt.getBillId().equals(billId) && !bt.getFundAccount().getFundId().equals(fundBillType.getFundAccount().getFundId())) {
                //有不同的资金账户关联了相同的类别，显示确认对话框
                return bt;
            }
        }
        return null;
    }

    private void showRelinkDialog(final FundBillType bt) {
        // The category name is read back from the label that refreshBillTypeViews filled in, so it
        // shows whatever that label currently reads.
        final TextView billTypeName = (TextView) ViewUtils.findView(rootView, R.id.bill_type_name);
        String billName = billTypeName.getText().toString();
        String accountName = bt.getFundAccount().getAccountName();
        String message = String.format("您已经将%s关联到%s账户，选择重新关联后%s的账户将变更", billName, accountName, billName);
        new ConfirmDialog2(this)
                .setMessage(message)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("重新关联", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming saves; cancelling only dismisses, so nothing is written.
                saveFundBillType();
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * The billId parameter shadows the field. The name looked up may belong to the existing
     * binding's category rather than to the one being saved, as checkAndSave passes either.
     */
    private void loadBillNameAndConfirm(final String accountName, final String billId, final int relink2AccountSize, final int request) {
        User user = JZApp.getCurrentUser();
        String userId = user.getUserId();
        String booksId = user.getBooksType().getBooksId();
        addDisposable(DaoProvider.getInstance().getScheduler()
                .getBillTypeByBillId(this, userId, billId, booksId)
                .compose(JZApp.<Result<UserBillType>>workerSThreadChange())
                .subscribe(new Consumer<Result<UserBillType>>() {
                    @Override
                    public void accept(Result<UserBillType> userBillTypeResult) throws Exception {
                        // A missing category gives an empty name, and the dialog is still shown.
                        String billName = userBillTypeResult.isPresent() ? userBillTypeResult.getValue().getName() : "";
                        showRelinkConfirm(accountName, billName, relink2AccountSize, request);

                    }
                }));
    }

    private void showRelinkConfirm(String accountName, String billName, int size, int reqCode) {
        String confirmFormat;
        String message;
        // The all-types message names the account of the existing binding. For the other code,
        // more than one existing binding (for example size 3) drops the account name, because
        // those bindings may point to several accounts. Exactly one binding names it.
        if (reqCode == REQUEST_RELINK_ALL) {
            confirmFormat = "您已将所有支出分类关联到%s账户，选择重新关联后%s的账户将变更，其余分类不变。";
            message = String.format(confirmFormat, accountName, billName);
        } else {
            if (size > 1) {
                confirmFormat = "您已将%s等支出关联到其他账户，选择重新关联后所有支出（含%s等）的账户将变更。";
                message = String.format(confirmFormat, billName, billName);
            } else {
                confirmFormat = "您已将%s等支出关联到%s账户，选择重新关联后所有支出（含%s）的账户将变更。";
                message = String.format(confirmFormat, billName, accountName, billName);
            }
        }
        new ConfirmDialog2(this)
                .setMessage(message)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("重新关联", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveFundBillType();
            }
        }).show();
    }

    /**
     * Callers must pass a non-null id. An empty id returns false, because it matches neither
     * sentinel.
     */
    private boolean isAllType(String billId) {
        return billId.equals("allin") || billId.equals("allout");
    }

    private void saveFundBillType() {
        // Mode flag 1 updates an existing binding and 0 creates one. billId is passed separately,
        // because the field, not the binding object, holds the current choice.
        DaoProvider.getInstance().getFundBillTypeDao()
                .addModifyFundBillType(this, fundBillType, billId, fromFundBillType ? 1 : 0)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // A count of 0 shows nothing and keeps the screen open. A positive count
                        // posts type 2 (edit) or 1 (create) with the binding's id, closes the
                        // screen and queues a delayed sync.
                        if (integer > 0) {
                            showToast("保存成功");
                            //发送数据变化通知
                            int messageType = fromFundBillType ? 2 : 1;
                            JZApp.getEBus().post(new EventBusMessage(messageType, fundBillType.getFbId()));
                            finish();
                            JZApp.doDelaySync();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("addModifyFundBillType failed->", throwable);
                        showToast("保存失败");
                    }
                });
    }


    private void deleteFundBillType() {
        DaoProvider.getInstance().getFundBillTypeDao()
                .deleteFundBillType(this, fundBillType)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("删除成功");
                            // The delete event carries only type 3 and no binding id.
                            JZApp.getEBus().post(new EventBusMessage(3));
                            finish();
                            JZApp.doDelaySync();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("deleteFundBillType failed->", throwable);
                        showToast("删除失败");
                    }
                });
    }


    @Override
    public void onAccountSelected(FundAccount account) {
        // A null selection is ignored, so the previous account stays on the binding.
        if (account == null) return;
        updateAccountView(account);
        // The account must be set on the binding before the redraw, because refreshBillTypeViews
        // reads the account name from fundBillType.
        fundBillType.setFundAccount(account);
        refreshBillTypeViews();//更新账户时，需要重新刷新下分类，显示账户名称
    }

    private void updateAccountView(FundAccount account) {
        TextView accountName = (TextView) ViewUtils.findView(rootView, R.id.account_name);
        JZImageView accountIcon = (JZImageView) ViewUtils.findView(rootView, R.id.account_icon);
        if (account == null) {
            accountName.setText("选择账户");
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift.
            accountIcon.setVisibility(View.INVISIBLE);
        } else {
            accountName.setText(account.getAccountName());
            accountIcon.setVisibility(View.VISIBLE);
            String icon = account.getIcon();
            // When a skin is applied, the icon is tinted with the skin's secondary text color.
            // Otherwise the icon is drawn from its name as is.
            if (SkinManager.getInstance().isSkinApplied()) {
                accountIcon.setImageState(new JZImageView.ImageStateBuilder().setIcon(icon).setTintColor(MoneyUtils.getColorValue(this, R.color.skin_color_text_second)));
            } else {
                accountIcon.setImageName(icon);
            }
        }
    }

    @Override
    public void onOptionSelected(int index) {
        // Option index 0 maps to type 1 (expense); any other index maps to 0 (income). The
        // binding's type is updated too, so a save uses the new kind.
        inOutType = (index == 0 ? 1 : 0);
        fundBillType.setType(inOutType);
        String bookId = fundBillType.getBooksId();
        // Passing null as the preferred id makes loadUserBillType select the first category of the
        // new type, because the old billId belongs to the other kind.
        loadUserBillType(bookId, null);
    }
}
