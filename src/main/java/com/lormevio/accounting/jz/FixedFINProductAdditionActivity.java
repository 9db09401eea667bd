/*
 * Books one operation on a fixed-income product as a group of charges that share the operationId
 * prefix. In onCreate, a Single run through workerSThreadChange resolves the product, the
 * operation's number num and the operation's stored charges, then loads the user's accounts and
 * calls show to fill the form. Save and delete adjust the product's money by moneyChange of the
 * new and old amounts. They then pass a Single, from book or from the restore DAO, to write, which
 * reports the result and ends the screen. Subclasses change the account bill, the money rule, the
 * booking and the display by overriding these protected methods.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dao.FixedFinanceProductDao;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.TransactionChangeEvent;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import io.reactivex.SingleEmitter;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

/**
 * Adds money to a fixed-income product from an account, or shows, edits and deletes such an
 * addition: the account gets bill 16, the product's own account a transfer in (bill 3), and the
 * product's money grows by the amount. The other product screens are this form with their own
 * bills: the charges of one operation share an id prefix and end in "_" and their bill.
 */
public class FixedFINProductAdditionActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, FundAccountDialog.OnFundAccountSelectListener {

    /**
     * Package-private so that the subclasses' start intents, which are all built through intent,
     * use the same keys.
     */
    static final String EXTRA_PRODUCT = "PARAM_PRODUCT";
    static final String EXTRA_CHARGE = "PARAM_CHARGE";

    protected final FixedFinanceProductDao dao = DaoProvider.getInstance().getFixedFinanceProductDao();
    protected FixedFinanceProduct product;
    protected FundAccount account;
    protected Date date = new Date();
    /**
     * The amount of the operation as it was opened, 0 for a new one.
     */
    protected double bookedMoney;
    /**
     * The stored charges of an opened operation, matched by prefix; the list is empty for a new
     * operation. charge reuses these objects instead of creating new ones.
     */
    private final List<UserCharge> booked = new ArrayList<>();
    /**
     * Replaced in onCreate when a charge is opened. A charge id "abc_16" gives "abc", the part
     * before the last underscore.
     */
    protected String operationId = UUID.randomUUID().toString();
    /**
     * For a new operation this is the DAO's count for the product. For an opened charge it is the
     * suffix of the charge's type id. book passes it on to settleProduct.
     */
    protected int num;
    private FundAccountDialog accountPicker;

    public static Intent getStartIntent(Context context, FixedFinanceProduct product, UserCharge charge) {
        return intent(context, FixedFINProductAdditionActivity.class, product, charge);
    }

    /**
     * The intent of this form or of one of the other product screens, which take the same extras.
     */
    static Intent intent(Context context, Class<? extends FixedFINProductAdditionActivity> screen,
                         FixedFinanceProduct product, UserCharge charge) {
        return new Intent(context, screen).putExtra(EXTRA_PRODUCT, product).putExtra(EXTRA_CHARGE, charge);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.accounts_ffp_addition);
        for (int id : new int[]{R.id.ffp_account, R.id.ffp_date, R.id.ffp_save, R.id.ffp_delete}) {
            findViewById(id).setOnClickListener(this);
        }
        accountPicker = new FundAccountDialog(this, this);
        accountPicker.setAutoSelect(false);
        product = getIntent().getParcelableExtra(EXTRA_PRODUCT);
        final UserCharge charge = getIntent().getParcelableExtra(EXTRA_CHARGE);
        final Context context = getApplicationContext();
        addDisposable(Single.create((SingleOnSubscribe<List<FundAccount>>) emitter -> {
            if (charge != null) {
                String typeId = charge.getTypeId();
                if (product == null) {
                    // The product is fetched only when the intent carried a charge but no product.
                    // The type id "p1_2" gives product id "p1" and num 2, and lastIndexOf keeps
                    // any underscore inside the product id.
                    product = dao.getProduct(context, typeId.substring(0, typeId.lastIndexOf('_'))).blockingGet().get();
                }
                num = Integer.parseInt(typeId.substring(typeId.lastIndexOf('_') + 1));
                operationId = charge.getChargeId().substring(0, charge.getChargeId().lastIndexOf('_'));
                // Only charges whose id starts with the prefix plus "_" are kept. The underscore
                // stops prefix "ab" from matching "abc_3".
                for (UserCharge productCharge : dao.listChargeProducts(context, charge).blockingGet()) {
                    if (productCharge.getChargeId().startsWith(operationId + "_")) {
                        booked.add(productCharge);
                    }
                }
            } else if (product != null) {
                num = dao.getCount(context, product).blockingGet();
            }
            // The accounts are the Single's value. show runs only after they arrive, and by then
            // product, num and booked are set.
            emitter.onSuccess(DaoProvider.getInstance().getFundAccountDao().getUserFundAccounts(context, JZApp.getCurrentUserId()).blockingGet());
        }).compose(JZApp.<List<FundAccount>>workerSThreadChange()).subscribe(accounts -> {
            accountPicker.setAccounts(accounts, null);
            show();
        }));
    }

    /**
     * Fills the form from the product and the operation's charge of the account.
     */
    protected void show() {
        TextView name = (TextView) findViewById(R.id.ffp_name);
        name.setText(product.getName());
        name.setEnabled(false);
        // No stored charge of the account bill means a new operation: money and memo stay empty,
        // delete stays hidden, and the account defaults to the product's target fund.
        UserCharge charge = booked(accountBill());
        if (charge != null) {
            date = charge.getDate();
            // Kept so that save and delete can take the old amount back out of the product's
            // money.
            bookedMoney = charge.getMoney();
            setText(R.id.ffp_money, MoneyUtils.formatMoney(bookedMoney));
            setText(R.id.ffp_memo, charge.getMemo());
            findViewById(R.id.ffp_delete).setVisibility(View.VISIBLE);
        }
        onAccountSelected(charge == null ? product.getTargetFund() : charge.getFundAccount());
        showDate();
    }

    /**
     * The bill that the operation books on the account picked.
     */
    protected String accountBill() {
        return "16";
    }

    /**
     * How much the product's money changes by an operation of the amount.
     */
    protected double moneyChange(double money) {
        return money;
    }

    /**
     * Saves the operation of the amount with its charges.
     */
    protected Single<Integer> book(double money) {
        // The product's own account gets bill 3 and the chosen account gets bill 16, both for the
        // same amount.
        return dao.settleProduct(this, product, charge("3", product.getThisFund(), money), charge("16", account, money), num);
    }

    /**
     * The operation's charge of the bill, its stored one when there is one, with the form's date
     * and memo.
     */
    protected UserCharge charge(String billId, FundAccount fundAccount, double money) {
        // Reusing a stored charge keeps its id and detail time. A new charge gets operationId +
        // "_" + bill, for example "abc_16", which is the id that onCreate later splits on.
        UserCharge charge = booked(billId);
        if (charge == null) {
            charge = new UserCharge(operationId + "_" + billId);
            charge.setBillId(billId);
            charge.setDetailTime(DateUtil.getTimeFormat().format(new Date()));
        }
        charge.setFundAccount(fundAccount);
        charge.setMoney(money);
        charge.setDate(date);
        charge.setMemo(text(R.id.ffp_memo));
        return charge;
    }

    /**
     * Returns the first stored charge with the bill, or null when the operation is new or has no
     * charge of that bill.
     */
    protected UserCharge booked(String billId) {
        for (UserCharge charge : booked) {
            if (billId.equals(charge.getBillId())) {
                return charge;
            }
        }
        return null;
    }

    protected String text(int id) {
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    /**
     * The amount in the field, 0 when it is empty or not a number.
     */
    protected double amount(int id) {
        // Input such as "1,5" or "abc" becomes 0, which save then rejects as no money.
        try {
            return TextUtils.isEmpty(text(id)) ? 0 : Double.parseDouble(text(id));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected void setText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }

    protected void save() {
        double money = amount(R.id.ffp_money);
        // An amount of 0 or below is reported before a missing account.
        if (money <= 0) {
            showToast(R.string.ffp_no_money);
        } else if (account == null) {
            showToast(R.string.ffp_no_account);
        } else {
            // The old amount's effect is removed and the new one's added. For example, editing 100
            // to 150 with the identity moneyChange raises the product's money by 50. product is
            // changed before book passes it on.
            product.setMoney(product.getMoney() + moneyChange(money) - moneyChange(bookedMoney));
            write(book(money), R.string.ffp_saved);
        }
    }

    /**
     * Deletes the operation's charges and takes its amount back from the product's money.
     */
    protected void delete() {
        product.setMoney(product.getMoney() - moneyChange(bookedMoney));
        // The first stored charge is passed as both charge arguments. The product update is zipped
        // in and the two counts are summed, so write sees a positive count if either changed rows.
        write(DaoProvider.getInstance().getRestore().modifyOrDeleteTransferCharge(this, booked.get(0), booked.get(0), null, false)
                .zipWith(dao.updateProduct(this, product), (deleted, updated) -> deleted + updated), R.string.ffp_deleted);
    }

    /**
     * Runs the write; when it changed rows, tells the account screens and ends the operation.
     */
    protected void write(Single<Integer> write, final int done) {
        // A count of 0 leaves the screen open with no message. Errors show the failure toast and
        // are logged.
        addDisposable(write.compose(JZApp.<Integer>workerSThreadChange()).subscribe((Consumer<Integer>) count -> {
            if (count > 0) {
                showToast(done);
                JZApp.getEBus().post(new TransactionChangeEvent());
                saved();
            }
        }, (Consumer<Throwable>) throwable -> {
            showToast(R.string.ffp_failed);
            log.d("fixed product write failed", throwable);
        }));
    }

    /**
     * RESULT_OK tells the calling screen that a write changed rows.
     */
    protected void saved() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ffp_account) {
            accountPicker.selectIfPresent(account);
            accountPicker.show();
        } else if (v.getId() == R.id.ffp_date) {
            // A new picker is created on every tap and opens on the current date.
            new DatePickerDialog(this, this).show(date);
        } else if (v.getId() == R.id.ffp_save) {
            save();
        } else if (v.getId() == R.id.ffp_delete) {
            delete();
        }
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        DateUtil.truncateToDay(calendar);
        // set replaces only year, month (counted from 0) and day, so the other fields are those
        // left by DateUtil.truncateToDay.
        calendar.set(year, month, dayOfMonth);
        date = calendar.getTime();
        showDate();
    }

    protected void showDate() {
        setText(R.id.ffp_date, DateUtil.formatDate(date));
    }

    @Override
    public void onAccountSelected(FundAccount fundAccount) {
        // A null selection is ignored and account keeps its previous value. This covers a product
        // without a target fund in show.
        if (fundAccount != null) {
            account = fundAccount;
            setText(R.id.ffp_account, fundAccount.getAccountName());
        }
    }
}
