/*
 * Lists books by name for picking and marks the current one by index rather than by id: the caller
 * passes that index to setBooks and a tap moves it. The mark is only a text color, taken from the
 * skin colors at bind time. A switch writes the tapped book into the current user's UserExtra,
 * saves it on a worker and posts the event, using the book's own isShareBook as the event's share
 * flag.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.BookSwitchEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The books of the book popup on the record screen. A tap makes the book the current one, saves
 * that choice and posts a BookSwitchEvent with operation 2.
 */
public class BooksTypeAdapter extends RecyclerView.Adapter<BooksTypeAdapter.BookViewHolder> {

    private final Context context;
    private final List<AccountBook> books = new ArrayList<>();
    /**
     * -1, or any index outside the list, leaves every name in the primary color.
     */
    private int selectedIndex = -1;

    public BooksTypeAdapter(Context context) {
        this.context = context;
    }

    public void setBooks(List<AccountBook> list, int selectedIndex) {
        books.clear();
        books.addAll(list);
        // The index refers to the list just passed in, not to the one it replaces.
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final BookViewHolder holder = new BookViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_books_type, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION comes back while the row has no settled position; the tap is ignored
                // then.
                if (position != RecyclerView.NO_POSITION) {
                    switchBook(position);
                }
            }
        });
        return holder;
    }

    private void switchBook(int position) {
        AccountBook book = books.get(position);
        selectedIndex = position;
        // Every row is redrawn so the old mark clears while the new one shows.
        notifyDataSetChanged();
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        userExtra.setAccountBook(book);
        // The save is subscribed without callbacks and is not waited for.
        DaoProvider.getInstance().getUserExtraDao()
                .saveUserExtra(context, userExtra)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe();
        // The event's last flag is true here, whereas a tap in BookListAdapter posts false.
        JZApp.getEBus().post(new BookSwitchEvent(book, 2, book.isShareBook(), true));
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        holder.nameView.setText(books.get(position).getName());
        holder.nameView.setTextColor(MoneyUtils.getSkinColor(context, position == selectedIndex
                ? R.color.skin_color_text_third : R.color.skin_color_text_primary));
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    static class BookViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        BookViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.book_name);
        }
    }
}
