/*
 * Searches the current book's charges with the text in a search box and shows the matches in the
 * shared account list adapter. Any editor action in the box, or a return to the screen, runs the
 * same search. The query runs on a worker through the config store. The result replaces the
 * adapter's data and shows or hides an empty-state view.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountMainListAdapter;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeListItem;
import com.lormevio.accounting.db.User;

import java.util.List;

/**
 * Searches the current book's charges by memo, category name or amount and lists them by day in
 * the account list's adapter; a tap on a charge opens it for editing, as on the account page.
 */
public class SearchActivity extends BaseActivity implements TextView.OnEditorActionListener {

    private AccountMainListAdapter adapter;
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.account_search_title);
        adapter = new AccountMainListAdapter(this);
        ((ListView) findViewById(R.id.search_list)).setAdapter(adapter);
        searchText = (EditText) findViewById(R.id.search_text);
        searchText.setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action triggers a search, whatever its actionId or key event. Returning
        // true marks the action as handled, so the default editor handling does not also run.
        search();
        return true;
    }

    @Override
    public void refreshOnReturn(boolean isResume) {
        // Running the query again on return makes changes made on other screens show up in the
        // results. A blank box keeps this a no-op.
        search();
    }

    private void search() {
        String text = searchText.getText().toString().trim();
        // Text made only of whitespace is empty after trimming and is ignored. The list keeps its
        // last results instead of clearing.
        if (text.isEmpty()) {
            return;
        }
        User user = JZApp.getCurrentUser();
        // The user and book ids are read again on each search, so a switch of book between
        // searches is picked up.
        addDisposable(DaoProvider.getInstance().getConfigStore()
                .searchChargeItems(this, user.getUserId(), user.getUserExtra().getAccountBook().getBooksId(), text)
                .compose(JZApp.<List<ChargeItemData>>workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> items) throws Exception {
                        adapter.setData(ChargeListItem.fromChargeItems(items), false);
                        // The empty-state view depends on the raw item count and is visible only
                        // when nothing matched.
                        findViewById(R.id.search_empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("search charges failed!", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }
}
