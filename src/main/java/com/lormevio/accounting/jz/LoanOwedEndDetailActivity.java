/*
 * Loads a settled loan or owed record and the charges that changed it on the worker thread, then
 * fills the detail views and the change list on the main thread. The type extra only picks the
 * labels and the adapter's type; the record itself comes from the id. The Single sets loanOwed
 * before emitting the charge list. The delete button is shown only after that, and it hands
 * deleteLoanOwed and the event to AdditionalLoanOwedActivity.write.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoanChangeAdapter;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.util.DateUtil;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

/**
 * The detail of a settled loan (type 0) or owed record: the person, its dates, memo and the
 * charges that changed it (getChangeUcList, as the detail screen reads them); it can be deleted,
 * which posts LoanOwedEvent(2, loan).
 */
public class LoanOwedEndDetailActivity extends BaseActivity {

    private static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    private static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    /**
     * Set on the worker thread before the charges are emitted; the views and the delete action
     * read it afterwards on the main thread.
     */
    private LoanOwed loanOwed;

    public static Intent newIntent(Context context, String loanId, int type) {
        Intent intent = new Intent(context, LoanOwedEndDetailActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_end_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.accounts_loan_owed_end_detail);
        // Without the extra the type defaults to 0, so the screen shows loan labels.
        boolean loan = getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0) == 0;
        ((TextView) findViewById(R.id.person_label)).setText(loan ? R.string.accounts_loan_person : R.string.accounts_owed_person);
        ((TextView) findViewById(R.id.date_label)).setText(loan ? R.string.accounts_loan_date : R.string.accounts_owed_date);
        final LoanChangeAdapter changeAdapter = new LoanChangeAdapter(this);
        // The adapter's type follows the same rule: 0 for a loan, 1 for owed.
        changeAdapter.setType(loan ? 0 : 1);
        ((ListView) findViewById(R.id.change_list)).setAdapter(changeAdapter);
        // The application context is used inside the worker-thread Single instead of the activity.
        final Context context = getApplicationContext();
        final String loanId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        addDisposable(Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) throws Exception {
                loanOwed = DaoProvider.getInstance().getReportQuery().getLoanOwedById(context, loanId).blockingGet().get();
                // The changes are read for the record's own user id, taken from the record just
                // loaded.
                emitter.onSuccess(DaoProvider.getInstance().getReportQuery().getChangeUcList(context, loanOwed.getUserId(), loanOwed).blockingGet());
            }
        }).compose(JZApp.<List<UserCharge>>workerSThreadChange()).subscribe(new Consumer<List<UserCharge>>() {
            @Override
            public void accept(List<UserCharge> changes) {
                ((TextView) findViewById(R.id.loan_owed_person)).setText(loanOwed.getLenderOrBorrower());
                ((TextView) findViewById(R.id.date_start)).setText(DateUtil.formatDate(loanOwed.getLoanOwedDate()));
                ((TextView) findViewById(R.id.date_end)).setText(DateUtil.formatDate(loanOwed.getEndDate()));
                ((TextView) findViewById(R.id.memo)).setText(loanOwed.getMemo());
                changeAdapter.setData(changes, true);
                // The delete button is made visible only here, after loanOwed is set, so it
                // appears once there is a record to delete.
                findViewById(R.id.delete).setVisibility(View.VISIBLE);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // A failed load shows a toast and closes the screen instead of leaving the fields
                // blank.
                logger.d("load settled loanOwed failed->", throwable);
                showToast("读取数据失败");
                finish();
            }
        }));
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteLoanOwed's result and the event go to AdditionalLoanOwedActivity.write,
                // the same helper the change-charge screen uses for its delete.
                AdditionalLoanOwedActivity.write(LoanOwedEndDetailActivity.this, DaoProvider.getInstance().getReportQuery()
                        .deleteLoanOwed(LoanOwedEndDetailActivity.this, loanOwed), new LoanOwedEvent(2, loanOwed));
            }
        });
    }
}
