/*
 * Makes a new fund account from a type picked in a two-level list. loadTypes fetches the top-level
 * types for the requested kind and, for each, the accounts listDeletedAccounts returns for its
 * fund id as that group's children. A tap goes through askNameAndBalance, which parses the dialog
 * input, to addAccount, which saves the account with its opening balance, posts a
 * CreditRefundEvent and closes the screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter;
import com.lormevio.accounting.dao.FundAccountDao;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.CreditRefundEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The fund account types a new account can be made from: the top-level types, each with the
 * sub-types under it, in a FundAccountAdapter. A tap on a type without sub-types, or on a sub-type,
 * asks the new account's name and opening balance and adds the account of that type.
 */
public class FundAccountTypeActivity extends BaseActivity {

    private static final String EXTRA_TYPE = "PARAM_TYPE";

    /**
     * type "0" or "1" lists only the types of that kind; null lists them all.
     */
    public static Intent getStartIntent(Context context, String type) {
        Intent intent = new Intent(context, FundAccountTypeActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    private FundAccountAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.record_fund_account_type);
        adapter = new FundAccountAdapter(this);
        ExpandableListView list = (ExpandableListView) findViewById(R.id.fund_types);
        list.setGroupIndicator(null);
        list.setAdapter(adapter);
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false for a group with children lets the list expand or collapse it as
                // usual; a group without children is itself the chosen type, and returning true
                // consumes the tap.
                if (adapter.getChildrenCount(groupPosition) > 0) {
                    return false;
                }
                askNameAndBalance(adapter.getFunds().get(groupPosition));
                return true;
            }
        });
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // A tap on any sub-type asks for the new account's name and balance directly.
                askNameAndBalance((FundAccount) adapter.getChild(groupPosition, childPosition));
                return true;
            }
        });
        // Types are loaded once, in onCreate.
        loadTypes();
    }

    private void askNameAndBalance(final FundAccount type) {
        // Each dialog gets its own inflated form, and its button reads the fields of that form.
        final View form = getLayoutInflater().inflate(R.layout.dialog_add_fund_account, null);
        new AlertDialog.Builder(this)
                .setTitle(type.getAccountName())
                .setView(form)
                .setPositiveButton(R.string.fund_account_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String balance = ((EditText) form.findViewById(R.id.account_balance)).getText().toString();
                        double opening;
                        try {
                            // An empty balance counts as 0; text that Double.parseDouble rejects,
                            // such as "12a", shows a failure toast and adds nothing.
                            opening = TextUtils.isEmpty(balance) ? 0 : Double.parseDouble(balance);
                        } catch (NumberFormatException e) {
                            showToast(R.string.fund_account_add_failed);
                            return;
                        }
                        // The name is trimmed, so a name of spaces only reaches addAccount empty
                        // and is refused there.
                        addAccount(type, ((EditText) form.findViewById(R.id.account_name)).getText().toString().trim(),
                                opening);
                    }
                })
                .setNegativeButton(R.string.fund_account_cancel, null)
                .show();
    }

    /**
     * Adds the user's account of the type, with the type's icon and card colours, and books its
     * opening balance; a name that is empty or that another account of the user has is refused.
     */
    private void addAccount(FundAccount type, String name, final double balance) {
        if (TextUtils.isEmpty(name)) {
            showToast(R.string.fund_account_name_empty);
            return;
        }
        // The account gets a random UUID as its id and values copied from the chosen type; its
        // card colours run from the type's start colour to its end colour.
        final FundAccount account = new FundAccount(UUID.randomUUID().toString(), name, null, type.getIcon(), type,
                JZApp.getCurrentUserId(), type.getStartColor(), type.getType(), "0");
        account.setCardColors(type.getStartColor(), type.getEndColor());
        final Context context = getApplicationContext();
        // The Single from deleteAccount yields a Boolean. true yields a count of 0 without saving,
        // while false goes on to saveFundAccountMoney with balance != 0 as its flag, so an opening
        // balance of 0 is saved with the flag false. blockingGet inside map keeps the save in the
        // same chain, so accept only sees its count after the save ends.
        addDisposable(DaoProvider.getInstance().getFundAccountDao().deleteAccount(context, account)
                .map(new Function<Boolean, Integer>() {
                    @Override
                    public Integer apply(Boolean nameTaken) throws Exception {
                        return nameTaken ? 0 : DaoProvider.getInstance().getDataSync()
                                .saveFundAccountMoney(context, account, balance, balance != 0).blockingGet();
                    }
                })
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        // A count of 0 is shown as a taken name, whether it came from a true
                        // Boolean or from the save itself.
                        if (count == 0) {
                            showToast(R.string.fund_account_name_taken);
                            return;
                        }
                        // On success the event carries 0 and the new account, and then the screen
                        // closes.
                        JZApp.getEBus().post(new CreditRefundEvent(0, account));
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An error from either step is logged and shown as a failed add, and the
                        // screen stays open.
                        logger.error("add fund account failed", throwable);
                        showToast(R.string.fund_account_add_failed);
                    }
                }));
    }

    private void loadTypes() {
        final FundAccountDao dao = DaoProvider.getInstance().getFundAccountDao();
        // A missing extra is passed to listAccounts as an empty string instead of null.
        String type = getIntent().getStringExtra(EXTRA_TYPE);
        // Children are keyed by the parent's index in the list, which matches the adapter's group
        // positions, and parents without sub-types get no key. The map is created anew for each
        // load and is filled before setData.
        final Map<Integer, List<FundAccount>> children = new HashMap<>();
        addDisposable(dao.listAccounts(this, type == null ? "" : type)
                .map(new Function<List<FundAccount>, List<FundAccount>>() {
                    @Override
                    public List<FundAccount> apply(List<FundAccount> parents) throws Exception {
                        for (int i = 0; i < parents.size(); i++) {
                            List<FundAccount> subTypes = dao.listDeletedAccounts(getApplicationContext(),
                                    parents.get(i).getFundId()).blockingGet();
                            if (!subTypes.isEmpty()) {
                                children.put(i, subTypes);
                            }
                        }
                        return parents;
                    }
                })
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> parents) throws Exception {
                        adapter.setData(parents, children);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed load is only logged, and no message is shown.
                        logger.error("load fund account types failed", throwable);
                    }
                }));
    }
}
