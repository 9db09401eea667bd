/*
 * Lets the user move one fund account into another. The source can be fixed by the launch intent
 * or picked like the target. All of the user's accounts are loaded once into allAccounts. Each
 * side's picker is filtered against the account on the opposite side. Picks come back through
 * onAccountSelected and are drawn as cards. mergeAccounts checks that both sides are set and
 * differ before calling the DAO, then notifies other screens, requests a delayed sync and closes.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.AccountMergedEvent;
import com.lormevio.accounting.ui.AccountCardDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.MoneyUtils;
import com.skin.core.SkinResources;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class AccountMergeActivity extends BaseActivity implements View.OnClickListener, FundAccountDialog.OnFundAccountSelectListener {

    public static final String EXTRA_FROM_ACCOUNT = "PARAM_FROM_ACCOUNT";
    private FundAccount fromAccount;
    private FundAccount toAccount;
    private FundAccount selectedAccount;
    /**
     * Recorded at creation: true when the intent supplied the source account, which then cannot be
     * changed here. Passed to the DAO's mergeAccount.
     */
    private boolean fromAccountFixed;
    /**
     * Starts as an empty list and is replaced when loadAccounts finishes, so a picker opened
     * earlier shows no accounts.
     */
    private List<FundAccount> allAccounts = new ArrayList<>();
    private FundAccountDialog accountPicker;
    /**
     * Tells onAccountSelected which side the shared picker is filling.
     */
    private boolean selectingFrom;
    private View rootView;

    public static Intent newIntent(Context context, FundAccount account) {
        Intent intent = new Intent(context, AccountMergeActivity.class);
        intent.putExtra(EXTRA_FROM_ACCOUNT, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_merge);
        fromAccount = getIntent().getParcelableExtra(EXTRA_FROM_ACCOUNT);
        fromAccountFixed = fromAccount != null;
        initViews();
        loadAccounts();
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = ViewUtils.findView(rootView, R.id.toolbar);

        setSupportActionBar(toolbar);

        bindFromAccount(fromAccount);
        bindToAccount(toAccount);

        View fromContainer = ViewUtils.findView(rootView, R.id.from_account_container);
        JZImageView fromArrow = ViewUtils.findView(rootView, R.id.from_account_arrow);
        View toContainer = ViewUtils.findView(rootView, R.id.to_account_container);
        TextView merge = ViewUtils.findView(rootView, R.id.merge);

        // A fixed source disables its container and hides the arrow, so onClick can only receive
        // the target and merge ids from then on.
        if (fromAccount != null) {
            fromContainer.setEnabled(false);
            fromArrow.setVisibility(View.GONE);
        } else {
            fromContainer.setOnClickListener(this);
            fromArrow.setVisibility(View.VISIBLE);
        }
        toContainer.setOnClickListener(this);

        merge.setOnClickListener(this);

        accountPicker = new FundAccountDialog(this, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.merge:
                mergeAccounts();
                break;
            case R.id.from_account_container:
                selectingFrom = true;
                // Both arguments get the opposite side's account: the second sets the type filter,
                // and the first is removed from the list.
                showAccountPicker(toAccount, toAccount);
                break;
            case R.id.to_account_container:
                selectingFrom = false;
                showAccountPicker(fromAccount, fromAccount);
                break;
        }
    }

    private void loadAccounts() {
        addDisposable(DaoProvider.getInstance().getFundAccountDao()
                .getFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accountList) {
                        allAccounts = accountList;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("读取数据失败！");
                        log.error("loadFundAccount failed->", throwable);
                    }
                }));
    }

    /**
     * Returns the type of the account's parent, or null when the account or its parent is missing.
     */
    private String getAccountType(FundAccount account) {
        String type = null;
        if (account != null) {
            if (account.getParent() == null) {
                return null;
            }
            type = account.getParent().getType();
        }
        return type;
    }

    /**
     * Builds the picker list from allAccounts. For example, if the opposite account's parent type
     * is T, only accounts whose parent type is T are offered, minus that opposite account. With no
     * type, every account is offered.
     */
    private void showAccountPicker(FundAccount fromAccount, FundAccount toAccount) {
        String type = getAccountType(toAccount);
        List<FundAccount> list = new ArrayList<>();

        if (TextUtils.isEmpty(type)) {
            list.addAll(allAccounts);
        } else {
            for (FundAccount fundAccount : allAccounts) {
                if (TextUtils.equals(getAccountType(fundAccount), type)) {
                    list.add(fundAccount);
                }
            }
        }

        if (fromAccount != null) {
            // Exactly one matching entry is removed. The break right after remove ends the
            // for-each before its iterator advances, avoiding a ConcurrentModificationException.
            for (FundAccount account : list) {
                if (fromAccount.getFundId().equals(account.getFundId())) {
                    list.remove(account);
                    break;
                }
            }
        }

        accountPicker.setAutoSelect(false);
        accountPicker.setAddVisible(false);

        accountPicker.setAccounts(list, null);
        // selectedAccount holds the last pick from either side, so it is preselected whenever it
        // is in the new list.
        accountPicker.selectIfPresent(selectedAccount);

        if (!accountPicker.isShowing()) {
            accountPicker.show();
        }
    }

    @Override
    public void onAccountSelected(FundAccount account) {
        // A null pick changes nothing on either side.
        if (account == null) {
            return;
        }
        if (selectingFrom) {
            fromAccount = account;
            bindFromAccount(fromAccount);
        } else {
            toAccount = account;
            bindToAccount(toAccount);
        }
        selectedAccount = account;
    }

    /**
     * A null account draws the placeholder card, hint texts and secondary skin text color. A real
     * one draws its own colors with white text, and its parent's name or an empty type line.
     */
    private void bindFromAccount(FundAccount account) {
        ImageView card = ViewUtils.findView(rootView, R.id.from_account_card);
        TextView name = ViewUtils.findView(rootView, R.id.from_account_name);
        TextView type = ViewUtils.findView(rootView, R.id.from_account_type);

        boolean empty = account == null;

        card.setBackgroundDrawable(empty ? createDefaultCardBackground() : createCardBackground(account));
        name.setText(empty ? "迁出账户" : account.getAccountName());
        name.setTextColor(empty ? MoneyUtils.getSkinColor(this, R.color.skin_color_text_second) :
                ContextCompat.getColor(this, R.color.white));

        type.setText(empty ? "请选择账户" : account.getParent() == null ? "" : account.getParent().getAccountName());

    }

    private void bindToAccount(FundAccount account) {
        ImageView card = ViewUtils.findView(rootView, R.id.to_account_card);
        TextView name = ViewUtils.findView(rootView, R.id.to_account_name);
        TextView type = ViewUtils.findView(rootView, R.id.to_account_type);

        boolean empty = account == null;

        card.setBackgroundDrawable(empty ? createDefaultCardBackground() : createCardBackground(account));
        name.setText(empty ? "迁入账户" : account.getAccountName());
        name.setTextColor(empty ? MoneyUtils.getSkinColor(this, R.color.skin_color_text_second) :
                ContextCompat.getColor(this, R.color.white));

        type.setText(empty ? "请选择账户" : account.getParent() == null ? "" : account.getParent().getAccountName());
    }

    /**
     * Each check leaves msg set and skips the DAO call; msg is shown at the end only when a check
     * fails.
     */
    private void mergeAccounts() {
        String msg = null;
        if (fromAccount == null || toAccount == null) {
            msg = "迁入迁出账户不能为空哦";
        } else {
            if (fromAccount.getFundId().equals(toAccount.getFundId())) {
                msg = "迁入迁出账户不能为同一个账户";
            } else {
                addDisposable(DaoProvider.getInstance().getFundAccountDao()
                        .mergeAccount(this, JZApp.getCurrentUser().getUserId(),
                                fromAccount, toAccount, fromAccountFixed)
                        .compose(JZApp.workerSThreadChange())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) {
                                showToast("迁移成功");
                                // The event lets other screens refresh after a successful merge,
                                // before a delayed sync and closing this screen.
                                JZApp.getEBus().post(new AccountMergedEvent());
                                JZApp.doDelaySync();
                                finish();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                showToast(R.string.merge_failed);
                                log.error("mergeAccount failed->", throwable);
                            }
                        }));
            }
        }
        if (msg != null) {
            showToast(msg);
        }
    }

    /**
     * Card colors come from the account's stored start and end colors, parsed by MoneyUtils.
     */
    private AccountCardDrawable createCardBackground(FundAccount account) {
        int startColor = MoneyUtils.parseColor(account.getStartColor());
        int endColor = MoneyUtils.parseColor(account.getEndColor());
        return new AccountCardDrawable(this, startColor, endColor, false);
    }

    /**
     * Placeholder card with the skin's white fill and divider-colored 4 px border, with corners of
     * 8 dp converted to pixels. When the skin returns -1 for a color, the app's own resource color
     * of the same name is used.
     */
    private GradientDrawable createDefaultCardBackground() {
        SkinResources r = SkinManager.getInstance().getSkinResources();
        int whiteColor = r.getColor("skin_color_bg_white");
        whiteColor = whiteColor != -1 ? whiteColor :
                ContextCompat.getColor(getContext(), R.color.skin_color_bg_white);
        int divideColor = r.getColor("skin_color_divider");
        divideColor = divideColor != -1 ? divideColor :
                ContextCompat.getColor(getContext(), R.color.skin_color_divider);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(whiteColor);
        drawable.setStroke(4, divideColor);
        drawable.setCornerRadius(MoneyUtils.dip2px(getContext(), 8.0f));
        return drawable;
    }

}
