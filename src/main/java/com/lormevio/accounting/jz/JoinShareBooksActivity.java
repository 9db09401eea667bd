/*
 * Joins the current user to a share book and waits for the resulting sync before leaving. join
 * sends the typed code to the server. On success it saves the membership locally off the main
 * thread, remembers the book id and starts a sync. The event-bus subscription made in onCreate
 * then turns the next LoginEvent or SyncFailEvent into a BookRefreshEvent and closes the screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.event.BookRefreshEvent;
import com.lormevio.accounting.event.LoginEvent;
import com.lormevio.accounting.event.SyncFailEvent;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.sync.SyncService;

/**
 * Joins a share book by its code (PARAM_CODE prefills it): the server makes the user a member,
 * the sync brings the book and its charges, and then BookRefreshEvent(0) has the main screen
 * select it. A wrong code is refused as the server answers.
 */
public class JoinShareBooksActivity extends BaseActivity {

    /**
     * Null until the server accepts a code, so bus events that arrive before that are ignored.
     */
    private String booksId;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, JoinShareBooksActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_share_books);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.main_join_share_books);
        final EditText codeInput = findViewById(R.id.join_code);
        codeInput.setText(getIntent().getStringExtra("PARAM_CODE"));
        findViewById(R.id.join_do).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed, so spaces typed or pasted around it do not reach the
                // server.
                join(codeInput.getText().toString().trim());
            }
        });
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // A failed sync also selects the book and closes the screen, since the membership
                // was already saved during join.
                if (booksId != null && (o instanceof LoginEvent || o instanceof SyncFailEvent)) {
                    JZApp.getEBus().post(new BookRefreshEvent(0, booksId));
                    finish();
                }
            }
        }));
    }

    private void join(String code) {
        final String userId = JZApp.getCurrentUserId();
        showLoading();
        addDisposable(JZApp.getJzNetApi().joinShareBook(userId, code)
                .map(new Function<ApiResponse<String>, ApiResponse<String>>() {
                    @Override
                    public ApiResponse<String> apply(ApiResponse<String> response) throws Exception {
                        // Only an accepted join saves the member row, with the returned data as
                        // the book id and 0 as the last argument. blockingGet waits for the save
                        // before the response moves on to the main thread.
                        if (response.isSuccess()) {
                            DaoProvider.getInstance().getAnalytics()
                                    .saveShareBookMember(getContext(), userId, response.getData(), 0).blockingGet();
                        }
                        return response;
                    }
                })
                .compose(JZApp.<ApiResponse<String>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<String>>() {
                    @Override
                    public void accept(ApiResponse<String> response) throws Exception {
                        hideLoading();
                        // A refusal shows the server's own message and leaves booksId null, so the
                        // screen stays open for another try.
                        if (!response.isSuccess()) {
                            showToast(response.getMessage());
                            return;
                        }
                        booksId = response.getData();
                        // The sync starts only after booksId is set, so the event that ends it
                        // finds the id.
                        SyncService.startSync(getContext(), true, userId);
                    }
                }, onNetworkError()));
    }
}
