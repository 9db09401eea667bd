/*
 * Feeds a RecyclerView with one tile per book and a final add tile. Each bind reads adapter state:
 * the current-book id, the income and expense totals keyed by booksId, the member counts and the
 * mode. Callers load the list through setBooks or setShareBooks and the totals through
 * setBookTotals. A tap writes the book into the current user's UserExtra, saves it through the DAO
 * and posts a BookSwitchEvent. The manage buttons go to an OnBookActionListener that the caller
 * registers.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.BookSwitchEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's own books, or the share books, of the main screen's drawer: each with its income and
 * expense (and a share book with its member count), the current one marked, and a last tile that
 * adds a book (BookSwitchEvent operation 3). A tap makes the book the current one (operation 2).
 * Mode 1 is the manage mode: a long press turns it on (operation 4, so the other list follows)
 * and each book shows its edit, delete and migrate buttons.
 */
public class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Gets the three manage buttons of a book tile, each with that tile's book; while no listener
     * is set, the buttons do nothing.
     */
    public interface OnBookActionListener {
        void onEditBook(AccountBook book);

        void onDeleteBook(AccountBook book);

        void onMigrateBook(AccountBook book);
    }

    /**
     * View types that getItemViewType returns: a position below books.size() is a book, and the
     * one after it is the add tile.
     */
    private static final int TYPE_BOOK = 0;
    private static final int TYPE_ADD = 1;

    private final Context context;
    private final boolean shareBooks;
    private final List<AccountBook> books = new ArrayList<>();
    /**
     * Member counts of share books, looked up with the bound book object itself rather than its
     * id; empty for the list of own books.
     */
    private Map<ShareBooks, Integer> memberCounts = new HashMap<>();
    /**
     * Income and expense per booksId; a book with no entry in a map shows 0.
     */
    private Map<String, Double> inTotals = new HashMap<>();
    private Map<String, Double> outTotals = new HashMap<>();
    /**
     * booksId of the tile drawn as current; null marks no tile.
     */
    private String selectedId;
    /**
     * 0 is the normal mode, where a tap switches the book; 1 is the manage mode, which shows the
     * action buttons and ignores taps on the tile.
     */
    private int mode;
    private OnBookActionListener listener;

    /**
     * shareBooks picks the add tile's text, decides whether member counts show, and goes into
     * every BookSwitchEvent this adapter posts.
     */
    public BookListAdapter(RecyclerView recyclerView, Context context, boolean shareBooks) {
        this.context = context;
        this.shareBooks = shareBooks;
    }

    public void setOnBookActionListener(OnBookActionListener listener) {
        this.listener = listener;
    }

    public void setBooks(List<BooksType> list, boolean animate) {
        replaceBooks(list, animate);
    }

    public void setShareBooks(List<ShareBooks> list, Map<ShareBooks, Integer> counts, boolean animate) {
        // Replaced before the rebind, so the new tiles read the new counts.
        memberCounts = counts;
        replaceBooks(list, animate);
    }

    /**
     * The books change and the current book is marked; animate redraws them item by item, with
     * the tiles that the new list has more or fewer inserted or removed at the end.
     */
    private void replaceBooks(List<? extends AccountBook> list, boolean animate) {
        // Counted before the clear, so it includes the old add tile; two old books give 3.
        int oldCount = getItemCount();
        books.clear();
        books.addAll(list);
        // Read again from the current user on every load, so a mark set by selectBook gives way to
        // the user's stored book.
        selectedId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
        if (animate) {
            // Only the positions both lists share are rebound. From 2 books (3 items) to 4 books
            // (5 items), positions 0-2 change and 2 items are inserted at 3. From 4 books (5
            // items) to 1 book (2 items), positions 0-1 change and 3 items are removed from
            // position 2.
            notifyItemRangeChanged(0, Math.min(oldCount, getItemCount()));
            if (getItemCount() > oldCount) {
                notifyItemRangeInserted(oldCount, getItemCount() - oldCount);
            } else if (getItemCount() < oldCount) {
                notifyItemRangeRemoved(getItemCount(), oldCount - getItemCount());
            }
        } else {
            notifyDataSetChanged();
        }
    }

    public void setBookTotals(Map<String, Double> inTotals, Map<String, Double> outTotals) {
        this.inTotals = inTotals;
        this.outTotals = outTotals;
        // A full rebind, since any tile's numbers may change.
        notifyDataSetChanged();
    }

    /**
     * Whether the user's current book is in this list.
     */
    public boolean hasSelectedBook(String userId) {
        User user = JZApp.getCurrentUser();
        // True only when userId is the current user and that user's current book matches a tile by
        // booksId.
        return userId.equals(user.getUserId()) && indexOf(user.getUserExtra().getAccountBook()) >= 0;
    }

    /**
     * Makes the book at position the current one.
     */
    public void selectPosition(int position) {
        // position must be a book tile, below books.size(); the add tile's position would be out
        // of range of books.
        switchBook(books.get(position));
    }

    /**
     * Marks the book as the current one; the caller has made it so.
     */
    public void selectBook(AccountBook book) {
        // Only redraws: unlike switchBook, it neither saves the UserExtra nor posts an event.
        selectedId = book.getBooksId();
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // No tile's booksId equals null, so no tile shows the current mark.
        selectedId = null;
        notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // Every tile is rebound to show or hide its actions. Until the next layout the holders
        // report NO_POSITION, so the click listeners ignore taps made in between.
        this.mode = mode;
        notifyDataSetChanged();
    }

    public void updateBook(AccountBook book) {
        // Matched by booksId, so book may be a new object for a listed book; a book that is not
        // listed is ignored.
        int index = indexOf(book);
        if (index >= 0) {
            books.set(index, book);
            notifyItemChanged(index);
        }
    }

    public void removeBook(AccountBook book) {
        int index = indexOf(book);
        if (index >= 0) {
            // The add tile moves up by one with the removal.
            books.remove(index);
            notifyItemRemoved(index);
        }
    }

    private int indexOf(AccountBook book) {
        // Linear scan comparing booksId; returns the first match, or -1 when there is none.
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).getBooksId().equals(book.getBooksId())) {
                return i;
            }
        }
        return -1;
    }

    private void switchBook(AccountBook book) {
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        // The in-memory UserExtra changes first, so whatever reads the current user's book after
        // the event gets the new one.
        userExtra.setAccountBook(book);
        // The save is subscribed with no handlers, and the event below is posted without waiting
        // for its result.
        DaoProvider.getInstance().getUserExtraDao()
                .saveUserExtra(context, userExtra)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe();
        selectBook(book);
        // Operation 2 carries the chosen book; its last argument is false here and true in the add
        // and long-press events.
        JZApp.getEBus().post(new BookSwitchEvent(book, 2, shareBooks, false));
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 books, positions 0-2 are books and position 3 is the add tile.
        return position < books.size() ? TYPE_BOOK : TYPE_ADD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_ADD) {
            TextView addView = (TextView) inflater.inflate(R.layout.item_book_list_add, parent, false);
            // The text is set once here, because onBindViewHolder returns early for this tile.
            addView.setText(shareBooks ? R.string.main_add_share_book : R.string.main_add_book);
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JZApp.getEBus().post(new BookSwitchEvent(null, 3, shareBooks, true));
                }
            });
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(addView) {
            };
        }
        final BookHolder holder = new BookHolder(inflater.inflate(R.layout.item_book_list, parent, false));
        // Listeners are set once per holder and read the holder's position at click time, because
        // a holder is reused for other books.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches only in mode 0, and only while the holder has a position; after
                // notifyDataSetChanged it has none until the next layout.
                if (mode == 0 && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    switchBook(books.get(holder.getAdapterPosition()));
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Works in either mode; setMode rebinds every tile so its actions show.
                setMode(1);
                JZApp.getEBus().post(new BookSwitchEvent(null, 4, shareBooks, true));
                // Returning true consumes the press, so no click follows it.
                return true;
            }
        });
        // One listener for the three buttons, which tells them apart by view id.
        View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored when no listener is set or when the tile has no position.
                if (listener == null || holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                AccountBook book = books.get(holder.getAdapterPosition());
                if (v.getId() == R.id.book_edit) {
                    listener.onEditBook(book);
                } else if (v.getId() == R.id.book_delete) {
                    listener.onDeleteBook(book);
                } else {
                    // Any other view is the migrate button, since only the three buttons carry
                    // this listener.
                    listener.onMigrateBook(book);
                }
            }
        };
        holder.editView.setOnClickListener(actionListener);
        holder.deleteView.setOnClickListener(actionListener);
        holder.migrateView.setOnClickListener(actionListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The add tile needs no binding.
        if (!(viewHolder instanceof BookHolder)) {
            return;
        }
        BookHolder holder = (BookHolder) viewHolder;
        AccountBook book = books.get(position);
        String booksId = book.getBooksId();
        // A book with a null or empty color gets colorPrimary; any other color string goes through
        // MoneyUtils.parseColor.
        holder.itemView.setBackgroundColor(TextUtils.isEmpty(book.getColor())
                ? ContextCompat.getColor(context, R.color.colorPrimary) : MoneyUtils.parseColor(book.getColor()));
        holder.nameView.setText(book.getName());
        // A book missing from the totals shows 0, formatted by MoneyUtils.formatMoney.
        holder.inView.setText(context.getString(R.string.main_book_in, MoneyUtils.formatMoney(total(inTotals, booksId))));
        holder.outView.setText(context.getString(R.string.main_book_out, MoneyUtils.formatMoney(total(outTotals, booksId))));
        Integer members = memberCounts.get(book);
        holder.membersView.setVisibility(shareBooks ? View.VISIBLE : View.GONE);
        // The text is set in both lists but is visible only in the share list; a share book
        // missing from memberCounts shows 0.
        holder.membersView.setText(context.getString(R.string.main_book_members, members == null ? 0 : members));
        // Called on booksId rather than on selectedId, so a null selectedId just hides the mark.
        holder.currentView.setVisibility(booksId.equals(selectedId) ? View.VISIBLE : View.GONE);
        holder.actionsView.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * A book with no entry counts as 0.
     */
    private static double total(Map<String, Double> totals, String booksId) {
        Double total = totals.get(booksId);
        return total == null ? 0 : total;
    }

    @Override
    public int getItemCount() {
        // One more than the books for the add tile, so even an empty list has one item.
        return books.size() + 1;
    }

    /**
     * The views are found once per holder and reused on every bind.
     */
    static class BookHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView inView;
        final TextView outView;
        final TextView membersView;
        final View currentView;
        final View actionsView;
        final View editView;
        final View deleteView;
        final View migrateView;

        BookHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.book_name);
            inView = (TextView) itemView.findViewById(R.id.book_in);
            outView = (TextView) itemView.findViewById(R.id.book_out);
            membersView = (TextView) itemView.findViewById(R.id.book_members);
            currentView = itemView.findViewById(R.id.book_current);
            actionsView = itemView.findViewById(R.id.book_actions);
            editView = itemView.findViewById(R.id.book_edit);
            deleteView = itemView.findViewById(R.id.book_delete);
            migrateView = itemView.findViewById(R.id.book_migrate);
        }
    }
}
