package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.ConfigStore;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.dialog.HuabeiRepayDayDialog;
import com.lormevio.accounting.util.Result;

/**
 * The screen of one credit card (parent fund "3") or Huabei (parent "16") account, started with
 * the account's fund id. An account that keeps bill dates lists its charges by bill cycle, with
 * each cycle's repayment state; others month by month. It opens the card's repayment list, and a
 * Huabei's repay day (the 9th or the 10th) is picked on a HuabeiRepayDayDialog and stored.
 */
public class CreditAccountDetailActivity extends NormalAccountDetailActivity implements View.OnClickListener,
        HuabeiRepayDayDialog.OnRepayDaySelectListener {

    private HuabeiRepayDayDialog repayDayDialog;

    /**
     * The fund id extra is the only input; the inherited onCreate reads it under EXTRA_FUND_ID.
     */
    public static Intent getStartIntent(Context context, String fundId) {
        Intent intent = new Intent(context, CreditAccountDetailActivity.class);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super runs first so the inherited layout exists before the two rows get their click
        // listener.
        super.onCreate(savedInstanceState);
        setTitle(R.string.fund_credit_detail);
        findViewById(R.id.refund_records).setOnClickListener(this);
        findViewById(R.id.repay_day).setOnClickListener(this);
    }

    @Override
    protected void loadMonths() {
        // Fetches the account's CreditExtra first, because whether it exists and how it is set
        // decide everything that follows. These are which rows show, the adapter mode and which
        // statistics are loaded.
        addDisposable(DaoProvider.getInstance().getCreditExtraDao().getCreditExtra(this, account.getFundId())
                .compose(JZApp.<Result<CreditExtra>>workerSThreadChange())
                .subscribe(new Consumer<Result<CreditExtra>>() {
                    @Override
                    public void accept(Result<CreditExtra> result) {
                        // orNull gives null when the account has no credit record. Both rows then
                        // hide and the months are shown the plain way.
                        CreditExtra extra = result.orNull();
                        ConfigStore configStore = DaoProvider.getInstance().getConfigStore();
                        findViewById(R.id.refund_records).setVisibility(extra == null ? View.GONE : View.VISIBLE);
                        // A Huabei account is one whose parent fund id is "16"; only it shows the
                        // repay-day row.
                        boolean huabei = "16".equals(account.getParent().getFundId());
                        findViewById(R.id.repay_day).setVisibility(extra != null && huabei ? View.VISIBLE : View.GONE);
                        if (extra != null) {
                            ((TextView) findViewById(R.id.repay_day_text)).setText(
                                    getString(R.string.accounts_repay_day_format, extra.getPaymentDueDate()));
                        }
                        // Stored for every result, so the click handler and the day picker act on
                        // the latest record, or do nothing when it is null.
                        creditExtra = extra;
                        // useBillDate 1 switches to bill cycles. The last argument is true only
                        // for card accounts (parent "3"), so a Huabei account passes false. Any
                        // other value lists plain monthly statistics and leaves credit mode.
                        if (extra != null && extra.getUseBillDate() == 1) {
                            adapter.setCreditExtra(extra);
                            adapter.enterCreditMode();
                            showMonths(configStore.getCreditMonthStatistics(CreditAccountDetailActivity.this, extra,
                                    null, "3".equals(account.getParent().getFundId())));
                        } else {
                            adapter.exitCreditMode();
                            showMonths(configStore.getMonthStatistics(CreditAccountDetailActivity.this, account, null));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getCreditExtra failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // Taps before the extra has loaded, or on an account without one, are ignored.
        if (creditExtra == null) {
            return;
        }
        if (v.getId() == R.id.refund_records) {
            startActivity(CreditRefundListActivity.newIntent(this, creditExtra, account));
        } else if (v.getId() == R.id.repay_day) {
            // The dialog is created once and reused. updateSelection marks the stored day each
            // time it opens, so it reflects changes made since.
            if (repayDayDialog == null) {
                repayDayDialog = new HuabeiRepayDayDialog(this);
                repayDayDialog.setListener(this);
            }
            repayDayDialog.updateSelection(creditExtra.getPaymentDueDate());
            repayDayDialog.show();
        }
    }

    @Override
    public void onDaySelected(int resId) {
        // Only ll_day_one gives 9; any other id gives 10.
        int day = resId == R.id.ll_day_one ? 9 : 10;
        ((TextView) findViewById(R.id.repay_day_text)).setText(getString(R.string.accounts_repay_day_format, day));
        creditExtra.setPaymentDueDate(day);
        // The label and the in-memory extra change before the save runs. The save's result is not
        // read, and the call passes the arguments 0 and false.
        addDisposable(DaoProvider.getInstance().getCreditExtraDao().updateCreditExtra(this, creditExtra, 0, false)
                .compose(JZApp.<Integer>workerSThreadChange()).subscribe());
    }
}
