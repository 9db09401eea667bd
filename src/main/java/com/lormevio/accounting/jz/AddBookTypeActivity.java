/*
 * Edits a book's name and colour and saves it locally, or through the server first for shared
 * books. onCreate builds one swatch per entry of account_book_colors and preselects a colour;
 * pickColor keeps the choice in color. save checks the name, then either writes a BooksType
 * through BooksTypeDao or hands over to saveShareBook, which asks the server for a join code for a
 * new book before the local write. Both paths return the saved object with RESULT_OK and stay open
 * on failure.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.UUID;

import io.reactivex.functions.Consumer;

/**
 * Adds a book, or edits one (PARAM_BOOK_TYPE), of the user's own or shared (PARAM_IS_SHARE): its
 * name and colour. The saved book goes back as PARAM_BOOK_TYPE, with operation type 0 when new. A
 * new share book is registered on the server first, which gives the code that others join it with.
 */
public class AddBookTypeActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_BOOK_TYPE = "PARAM_BOOK_TYPE";
    private static final String EXTRA_IS_SHARE = "PARAM_IS_SHARE";

    /**
     * Null when adding; when editing, save casts it according to the share flag, so the flag must
     * match the book's real class.
     */
    private AccountBook book;
    private EditText nameView;
    private LinearLayout colorsView;
    /**
     * Colour string of the picked swatch, set in onCreate before any save can run.
     */
    private String color;

    public static Intent getAddIntent(Context context, boolean share) {
        Intent intent = new Intent(context, AddBookTypeActivity.class);
        intent.putExtra(EXTRA_IS_SHARE, share);
        return intent;
    }

    public static Intent getEditIntent(Context context, AccountBook book, boolean share) {
        // The cast picks putExtra's Parcelable overload, matching the getParcelableExtra read in
        // onCreate.
        return getAddIntent(context, share).putExtra(EXTRA_BOOK_TYPE, (Parcelable) book);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.main_add_book_type);
        book = getIntent().getParcelableExtra(EXTRA_BOOK_TYPE);
        nameView = (EditText) findViewById(R.id.book_name);
        colorsView = (LinearLayout) findViewById(R.id.book_colors);
        // Swatches are 36dp squares spaced by a third of that: if dip2px gives 72 px, the right
        // margin is 24 px.
        int size = MoneyUtils.dip2px(this, 36);
        String[] colors = getResources().getStringArray(R.array.account_book_colors);
        for (String value : colors) {
            View swatch = new View(this);
            swatch.setBackgroundColor(MoneyUtils.parseColor(value));
            // The tag holds the colour string that onClick passes on and pickColor compares
            // against.
            swatch.setTag(value);
            swatch.setOnClickListener(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = size / 3;
            colorsView.addView(swatch, params);
        }
        findViewById(R.id.book_save).setOnClickListener(this);
        if (book != null) {
            nameView.setText(book.getName());
        }
        // Adding, or editing a book with no colour, preselects the first colour of the array.
        pickColor(book == null || TextUtils.isEmpty(book.getColor()) ? colors[0] : book.getColor());
    }

    @Override
    public void onClick(View v) {
        // Swatches have no id, so every click other than the save button is taken as a colour
        // pick.
        if (v.getId() == R.id.book_save) {
            save();
        } else {
            pickColor((String) v.getTag());
        }
    }

    /**
     * The picked colour shows in full, the others faded.
     */
    private void pickColor(String value) {
        color = value;
        for (int i = 0; i < colorsView.getChildCount(); i++) {
            View swatch = colorsView.getChildAt(i);
            // A stored colour that is missing from the array fades every swatch, but it is still
            // kept in color and saved back.
            swatch.setAlpha(value.equals(swatch.getTag()) ? 1f : 0.3f);
        }
    }

    private void save() {
        // The name is trimmed first, so a name of only spaces is rejected.
        String name = nameView.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast(R.string.account_book_name_empty);
            return;
        }
        if (getIntent().getBooleanExtra(EXTRA_IS_SHARE, false)) {
            saveShareBook(name);
            return;
        }
        final BooksType booksType;
        if (book == null) {
            booksType = new BooksType(UUID.randomUUID().toString());
            booksType.setUserId(JZApp.getCurrentUserId());
        } else {
            // Editing reuses the passed object, so its id and other fields survive the save.
            booksType = (BooksType) book;
        }
        booksType.setName(name);
        booksType.setColor(color);
        addDisposable(DaoProvider.getInstance().getBooksTypeDao().saveBooksType(this, booksType)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        setResult(RESULT_OK, new Intent().putExtra(EXTRA_BOOK_TYPE, (Parcelable) booksType));
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("save book failed", throwable);
                        showToast(R.string.account_book_save_failed);
                    }
                }));
    }

    private void saveShareBook(String name) {
        final String userId = JZApp.getCurrentUserId();
        final ShareBooks shareBook = book == null ? new ShareBooks(UUID.randomUUID().toString(), name, color)
                : (ShareBooks) book;
        shareBook.setName(name);
        shareBook.setColor(color);
        // Edits skip the server and pass an empty code. For a new book, a failed response becomes
        // an error carrying the server's message, and nothing is written locally.
        Single<String> code = book != null ? Single.just("") : JZApp.getJzNetApi().createShareBook(userId, shareBook.getBooksId())
                .map(new Function<ApiResponse<String>, String>() {
                    @Override
                    public String apply(ApiResponse<String> response) throws Exception {
                        if (!response.isSuccess()) {
                            throw new IllegalStateException(response.getMessage());
                        }
                        return response.getData();
                    }
                });
        addDisposable(code.map(new Function<String, String>() {
            @Override
            public String apply(String code) throws Exception {
                // The local write blocks on the same background chain, so its failure also reaches
                // the error handler.
                DaoProvider.getInstance().getAnalytics().saveShareBook(getContext(), userId, shareBook).blockingGet();
                return code;
            }
        }).compose(JZApp.<String>workerSIOThreadChange()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String code) throws Exception {
                // Only a new book yields a code to show.
                if (!code.isEmpty()) {
                    showToast(getString(R.string.share_book_created, code));
                }
                JZApp.doDelaySync();
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_BOOK_TYPE, (Parcelable) shareBook));
                finish();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("save share book failed", throwable);
                showToast(R.string.account_book_save_failed);
            }
        }));
    }
}
