/*
 * Backs a ListView with a flat list of ChargeListItem rows of two kinds: type 0 is a day header
 * and type 1 is a charge. Each kind has its own layout and is recycled separately. Callers load
 * pages with setData, setting append for later pages, and guard paging with setLoading and
 * setCanLoadMore. getView asks the listener for more rows when the last row is drawn and sets the
 * loading flag itself. A one-shot pending animation position lets the next draw of a row fade it
 * in or make it blink.
 */
package com.lormevio.accounting.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.AddRecordEvent;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeListItem;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.BackPressUtils;
import com.lormevio.accounting.util.MoneyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The account list: day headers with the day's totals, each followed by the day's charges. A tap on
 * a charge posts an AddRecordEvent, which AccountFragment answers by opening it for editing; showing
 * the last row asks the listener for the next page.
 */
public class AccountMainListAdapter extends BaseAdapter {

    private final Context context;
    private final List<ChargeListItem> items = new ArrayList<>();
    /**
     * Its onBackPressed is the call that loads more rows; while it is null, paging never starts.
     */
    private BackPressUtils.BackPressListener listener;
    /**
     * getView sets this to true when it asks for a page; the caller must reset it with
     * setLoading(false) once the page arrives or fails, or no further pages are requested.
     */
    private boolean loading;
    private boolean canLoadMore;
    /**
     * -1 means no row is waiting to animate; getView resets it after playing, so each request
     * animates only once.
     */
    private int pendingAnimPosition = -1;
    private boolean pendingAnimEdit;

    public AccountMainListAdapter(Context context) {
        this.context = context;
    }

    public void setListener(BackPressUtils.BackPressListener listener) {
        this.listener = listener;
    }

    public List<ChargeListItem> getItems() {
        return items;
    }

    /**
     * Replaces the rows, or adds them after the rows there when append is set.
     */
    public void setData(List<ChargeListItem> data, boolean append) {
        if (!append) {
            // A non-append call with null data leaves the list empty and still refreshes the view.
            items.clear();
        }
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    /**
     * The day of the last row, before which the next page starts.
     */
    public Date getLastDate() {
        // The caller uses this as the boundary for the next page; it is null when nothing is
        // loaded yet.
        return items.isEmpty() ? null : items.get(items.size() - 1).date;
    }

    /**
     * The row of the given charge, or -1 when it is not loaded.
     */
    public int indexOf(UserCharge charge) {
        for (int i = 0; i < items.size(); i++) {
            ChargeListItem item = items.get(i);
            // Header rows are skipped; the given charge's id is the receiver of equals, so that
            // charge must have a non-null id.
            if (item.type == 1 && charge.getChargeId().equals(item.getCharge())) {
                return i;
            }
        }
        return -1;
    }

    public int getPendingAnimPosition() {
        return pendingAnimPosition;
    }

    public void setPendingAnimPosition(int position) {
        pendingAnimPosition = position;
    }

    /**
     * The row fades in when it is next drawn.
     */
    public void showAddAnim(int position) {
        pendingAnimEdit = false;
        pendingAnimPosition = position;
        // The redraw is what plays the animation; if the row is off screen, the position stays
        // pending until the row is drawn.
        playPendingAnim();
    }

    /**
     * The row blinks when it is next drawn.
     */
    public void showEditAnim(int position) {
        pendingAnimEdit = true;
        pendingAnimPosition = position;
        playPendingAnim();
    }

    public void playPendingAnim() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChargeListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so a row's id shifts when rows are added or removed above it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value from getItemViewType to fall between 0 and this count
        // minus 1, which the type values 0 and 1 do.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The row's type field is returned as it is, so it must be 0 or 1.
        return items.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChargeListItem item = items.get(position);
        // ListView only hands back a convertView of the same view type, so a recycled header is
        // never filled in as a charge or the other way round.
        if (item.type == 0) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_account_main_day, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.date)).setText(
                    new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(item.date));
            ((TextView) convertView.findViewById(R.id.day_in)).setText(
                    context.getString(R.string.account_day_income, MoneyUtils.formatMoney(item.income)));
            ((TextView) convertView.findViewById(R.id.day_out)).setText(
                    context.getString(R.string.account_day_spend, MoneyUtils.formatMoney(item.spend)));
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_account_main_charge, parent, false);
            }
            // Charge rows take all their display fields from chargeItem, so every type 1 row must
            // have one.
            ChargeItemData charge = item.chargeItem;
            ((JZImageView) convertView.findViewById(R.id.type_icon)).setImageState(new JZImageView.ImageStateBuilder()
                    .setImageName(charge.getTypeIcon()).setImageColor(charge.getTypeColor()).setStrokeColor(charge.getTypeColor()));
            ((TextView) convertView.findViewById(R.id.type_name)).setText(charge.getTypeName());
            ((TextView) convertView.findViewById(R.id.account_memo)).setText(charge.getMemo());
            // Income shows positive, everything else as money out.
            double money = charge.getType() == 0 ? charge.getMoney() : -charge.getMoney();
            ((TextView) convertView.findViewById(R.id.money)).setText(MoneyUtils.formatMoney(money, true, false));
            // The listener is set again on every bind, so a recycled view posts the item it
            // currently shows, not the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JZApp.getEBus().post(new AddRecordEvent(item));
                }
            });
        }
        // ListView can draw the same position more than once, so the pending position is cleared
        // before animating to stop a second run.
        if (position == pendingAnimPosition) {
            pendingAnimPosition = -1;
            if (pendingAnimEdit) {
                // Edit: alpha goes from 1 down to 0.3 and back to 1 over 600 ms.
                ObjectAnimator.ofFloat(convertView, "alpha", 1f, 0.3f, 1f).setDuration(600).start();
            } else {
                // Add: alpha rises from 0 to 1 over 600 ms.
                ObjectAnimator.ofFloat(convertView, "alpha", 0f, 1f).setDuration(600).start();
            }
        }
        // Example: with 40 rows, drawing position 39 while canLoadMore is true and nothing is
        // loading sets loading and calls the listener once. Redrawing row 39 makes no further
        // calls until setLoading(false).
        if (position == items.size() - 1 && canLoadMore && !loading && listener != null) {
            loading = true;
            listener.onBackPressed();
        }
        return convertView;
    }
}
