/*
 * Shows the members of one share book and lets the user leave it. Members are loaded from the
 * export DAO and turned into display names on a worker, then shown in a plain list. The current
 * user gets the "me" string, others get the name the user saved for them, and anyone else gets a
 * generic label. Leaving first asks for confirmation and then calls the server. On success it
 * saves the local membership with state 1, asks for a delayed sync, posts a BookRefreshEvent and
 * closes the screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.event.BookRefreshEvent;
import com.lormevio.accounting.net.ApiResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of a share book (PARAM_BOOKS_ID), by the names the user gave them; the user may
 * quit the book, on the server and here, after which BookRefreshEvent(1) reloads the books.
 */
public class ShareBooksMbListActivity extends BaseActivity {

    private static final String EXTRA_BOOKS_ID = "PARAM_BOOKS_ID";

    /**
     * Read once in onCreate from the extra set by start or getStartIntent, and used by both the
     * member load and quit.
     */
    private String booksId;

    /**
     * Starts the screen for any given book. getStartIntent instead returns an Intent for the
     * current book.
     */
    public static void start(Context context, String booksId) {
        Intent intent = new Intent(context, ShareBooksMbListActivity.class);
        intent.putExtra(EXTRA_BOOKS_ID, booksId);
        context.startActivity(intent);
    }

    /**
     * For the current book.
     */
    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, ShareBooksMbListActivity.class);
        // The current book is read when the intent is built, so a later switch of book does not
        // change which book this screen shows.
        intent.putExtra(EXTRA_BOOKS_ID, JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_books_members);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.main_share_books_members);
        booksId = getIntent().getStringExtra(EXTRA_BOOKS_ID);
        findViewById(R.id.share_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmDialog(getContext()).setMessage(R.string.share_book_quit_confirm)
                        .setConfirmButton("确认", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                quit();
                            }
                        }).show();
            }
        });
        // Read once, so the id check and the name lookups inside map use the user who was signed
        // in when the screen opened.
        final String userId = JZApp.getCurrentUserId();
        addDisposable(DaoProvider.getInstance().getExport().getMembers(this, booksId)
                .map(new Function<List<ShareBooksMember>, List<String>>() {
                    @Override
                    public List<String> apply(List<ShareBooksMember> members) throws Exception {
                        List<String> names = new ArrayList<>();
                        for (ShareBooksMember member : members) {
                            // The current user is recognized by id. Other names come from a
                            // blocking lookup inside map. map comes before compose, so the lookup
                            // happens upstream of observeOn and not on the thread that receives
                            // the names.
                            String name = member.getMemberId().equals(userId) ? getString(R.string.share_book_me)
                                    : DaoProvider.getInstance().getImporter()
                                    .getMemberName(getContext(), userId, member.getMemberId(), booksId).blockingGet();
                            // A null or empty name falls back to the generic member label, so
                            // every member still gets a labeled row.
                            names.add(TextUtils.isEmpty(name) ? getString(R.string.share_book_member) : name);
                        }
                        return names;
                    }
                })
                .compose(JZApp.<List<String>>workerSThreadChange())
                .subscribe(new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> names) throws Exception {
                        ((ListView) findViewById(R.id.share_members)).setAdapter(
                                new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
                    }
                }));
    }

    private void quit() {
        final String userId = JZApp.getCurrentUserId();
        showLoading();
        addDisposable(JZApp.getJzNetApi().quitShareBook(userId, booksId)
                .map(new Function<ApiResponse<Object>, ApiResponse<Object>>() {
                    @Override
                    public ApiResponse<Object> apply(ApiResponse<Object> response) throws Exception {
                        if (response.isSuccess()) {
                            // The local membership changes only after the server confirms the
                            // quit. blockingGet makes the save finish before the response moves
                            // on, so the refresh event posted later comes after it.
                            DaoProvider.getInstance().getAnalytics().saveShareBookMember(getContext(), userId, booksId, 1).blockingGet();
                        }
                        return response;
                    }
                })
                .compose(JZApp.<ApiResponse<Object>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<Object>>() {
                    @Override
                    public void accept(ApiResponse<Object> response) throws Exception {
                        hideLoading();
                        // When the server refuses, its message is shown and the screen stays open.
                        // The local membership is left as it was, because the save above ran only
                        // on success.
                        if (!response.isSuccess()) {
                            showToast(response.getMessage());
                            return;
                        }
                        // Runs only after a successful quit: it schedules a sync, posts a refresh
                        // with code 1 for this book, then closes the screen.
                        JZApp.doDelaySync();
                        JZApp.getEBus().post(new BookRefreshEvent(1, booksId));
                        finish();
                    }
                }, onNetworkError()));
    }
}
