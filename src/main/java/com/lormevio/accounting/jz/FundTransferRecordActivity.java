/*
 * Shows the current user's fund transfers as one text row each and opens the matching screen on
 * tap. loadTransfers asks the restore DAO for string rows on the worker thread. It keeps those
 * rows in transfers and puts one formatted line per row into the adapter, both in the same order.
 * onCreate and refreshOnReturn both call it, so the list is rebuilt from scratch every time.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * The list of fund transfers, newest first: each transfer booked and each repeating transfer
 * cycle. A transfer opens FundTransferDetailActivity, a cycle AddFundTransferActivity; the list
 * reloads on return. saved is true when it opens right after a transfer was saved or deleted.
 */
public class FundTransferRecordActivity extends BaseActivity {

    public static final String EXTRA_SAVED = "PARAM_SAVED";

    /**
     * Rows as returned, parallel to the adapter. Column 0 is set for a booked transfer and null
     * for a cycle, which decides both the row text and the screen a tap opens.
     */
    private final List<String[]> transfers = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static Intent getStartIntent(Context context, boolean saved) {
        Intent intent = new Intent(context, FundTransferRecordActivity.class);
        intent.putExtra(EXTRA_SAVED, saved);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_record_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.fund_transfer_record);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.record_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] transfer = transfers.get(position);
                // A row with column 0 opens that charge's detail; otherwise column 1 is handed to
                // AddFundTransferActivity.
                startActivity(transfer[0] != null
                        ? FundTransferDetailActivity.newIntentForCharge(getContext(), transfer[0])
                        : AddFundTransferActivity.createIntent(getContext(), transfer[1]));
            }
        });
        loadTransfers();
    }

    @Override
    public void refreshOnReturn(boolean isResume) {
        loadTransfers();
    }

    private void loadTransfers() {
        addDisposable(DaoProvider.getInstance().getRestore().listTransfers(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<String[]>>workerSThreadChange())
                .subscribe(new Consumer<List<String[]>>() {
                    @Override
                    public void accept(List<String[]> rows) throws Exception {
                        // Both lists are cleared before refilling, so a reload on return replaces
                        // the rows instead of adding them after the old ones.
                        transfers.clear();
                        transfers.addAll(rows);
                        adapter.clear();
                        for (String[] row : rows) {
                            // Columns 2, 4 and 5 go into the string as they are, while column 3 is
                            // parsed as a number and formatted as money. Both row strings take the
                            // same argument order.
                            adapter.add(getString(row[0] != null ? R.string.fund_transfer_row : R.string.fund_transfer_cycle_row,
                                    row[2], row[4], row[5], MoneyUtils.formatMoney(Double.parseDouble(row[3]))));
                        }
                    }
                }));
    }
}
