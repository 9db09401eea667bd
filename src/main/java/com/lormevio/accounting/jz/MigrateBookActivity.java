/*
 * Moves one book's charges into another, in two steps on one list. With no book given, the list
 * shows the movable books to pick as the source. A tap sets book and reloads the list with
 * targets, and a tap on a target starts SyncService.mergeAccountBook. The result arrives as a
 * SyncResultEvent through the subscription made in onCreate, and onMigrated closes the screen on
 * success. The book field decides which step the list, the prompt and the taps are in.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.BooksTypeDao;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.event.BookRefreshEvent;
import com.lormevio.accounting.event.SyncResultEvent;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/**
 * Moves the charges of a book (PARAM_BOOK, or one picked here first) into another book picked
 * from the user's others, through SyncService.mergeAccountBook. The default book and the expense
 * book are not moved away.
 */
public class MigrateBookActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String EXTRA_BOOK = "PARAM_BOOK";

    /**
     * The source book. While it is null the list is in the picking step; once set, the list holds
     * targets.
     */
    private AccountBook book;
    /**
     * Holds the shown rows in the same order as the adapter's names, so a tapped position maps to
     * the right book. It is refilled on each load.
     */
    private final List<BooksType> books = new ArrayList<>();
    private TextView promptView;
    private ListView bookList;

    public static Intent getStartIntent(Context context, AccountBook book) {
        Intent intent = new Intent(context, MigrateBookActivity.class);
        intent.putExtra(EXTRA_BOOK, (Parcelable) book);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migrate_book);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.main_migrate_book);
        promptView = (TextView) findViewById(R.id.migrate_prompt);
        bookList = (ListView) findViewById(R.id.migrate_books);
        bookList.setOnItemClickListener(this);
        book = getIntent().getParcelableExtra(EXTRA_BOOK);
        // A given default or expense book closes the screen before any subscription or query
        // starts.
        if (book != null && !isMovable(book)) {
            showToast(R.string.account_migrate_refused);
            finish();
            return;
        }
        addDisposable(JZApp.getEBus().toObservable(SyncResultEvent.class)
                .compose(JZApp.<SyncResultEvent>workerSThreadChange())
                .subscribe(new Consumer<SyncResultEvent>() {
                    @Override
                    public void accept(SyncResultEvent event) throws Exception {
                        onMigrated(event);
                    }
                }));
        loadBooks();
    }

    private boolean isMovable(AccountBook accountBook) {
        String userId = JZApp.getCurrentUserId();
        // Example: for user id "u1", the books "u1" and "u1" + AppConfig.expenseSuffix are
        // refused, and any other id can move.
        return !accountBook.getBooksId().equals(userId) && !accountBook.getBooksId().equals(userId + AppConfig.expenseSuffix);
    }

    /**
     * The books to move from while none is chosen, then the books to move into.
     */
    private void loadBooks() {
        String userId = JZApp.getCurrentUserId();
        BooksTypeDao dao = DaoProvider.getInstance().getBooksTypeDao();
        // The target query is passed the source book's id.
        Single<List<BooksType>> query = book == null ? dao.getBooksTypes(this, userId)
                : dao.listBooksTypesByUser(this, userId, book.getBooksId());
        addDisposable(query.compose(JZApp.<List<BooksType>>workerSThreadChange())
                .subscribe(new Consumer<List<BooksType>>() {
                    @Override
                    public void accept(List<BooksType> list) throws Exception {
                        showBooks(list);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load books failed", throwable);
                    }
                }));
    }

    private void showBooks(List<BooksType> list) {
        books.clear();
        List<String> names = new ArrayList<>();
        for (BooksType booksType : list) {
            // Only the source step drops unmovable books. Every target the query returns is
            // listed.
            if (book != null || isMovable(booksType)) {
                books.add(booksType);
                names.add(booksType.getName());
            }
        }
        promptView.setText(book == null ? getString(R.string.account_migrate_pick)
                : getString(R.string.account_migrate_into, book.getName()));
        bookList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (book == null) {
            // The tapped book becomes the source, and the same list reloads with targets.
            book = books.get(position);
            loadBooks();
        } else {
            // Only starts the move. The screen stays open until a SyncResultEvent arrives.
            SyncService.mergeAccountBook(this, JZApp.getCurrentUserId(), book.getBooksId(), books.get(position).getBooksId());
        }
    }

    /**
     * After a move the main screen is told, once it has reloaded its books, that the old book is
     * gone, so that it selects another when that was the current one.
     */
    private void onMigrated(SyncResultEvent event) {
        // Any code other than 1 shows the event's message and keeps the screen open, so another
        // target can be tried.
        if (event.code != 1) {
            showToast(event.message);
            return;
        }
        // Copied to a final local, because the Runnable runs after this screen has finished.
        final String oldId = book.getBooksId();
        // Example: 1000 ms after success, a BookRefreshEvent carrying 1 and the old book's id is
        // posted on the UI handler.
        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                JZApp.getEBus().post(new BookRefreshEvent(1, oldId));
            }
        }, 1000);
        showToast(R.string.account_migrate_done);
        finish();
    }
}
