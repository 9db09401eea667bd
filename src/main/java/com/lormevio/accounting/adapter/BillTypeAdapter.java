/*
 * Holds the bill types offered for picking and a set of the chosen bill ids. setSelection and row
 * taps change that set, and the bound check icon and getSelection read it. setSelection must run
 * after setBillTypes for VALUE_ALL to expand, because it copies the ids of the types present at
 * that moment. getSelection walks the types in list order, so the joined string follows that order
 * and leaves out chosen ids that no listed type has. Every tap and every added type posts an
 * EditModeEvent that carries isAllSelected.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.EditModeEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.SelectBillTypeActivity;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bill types with a check mark each. The selection is one string: the chosen bill ids joined by
 * ",", SelectBillTypeActivity.VALUE_ALL when every type is chosen, or null when none is. A tap
 * flips one type and posts an EditModeEvent telling whether all are chosen now.
 */
public class BillTypeAdapter extends RecyclerView.Adapter<BillTypeAdapter.ViewHolder> {

    private Context context;
    private List<UserBillType> billTypes = new ArrayList<>();
    /**
     * A Set, so an id repeated in a selection string is kept once. It may hold ids that match no
     * listed type, and both getSelection and isAllSelected pass over those.
     */
    private Set<String> selectedIds = new HashSet<>();

    public BillTypeAdapter(Context context) {
        this.context = context;
    }

    public void setBillTypes(List<UserBillType> billTypes) {
        this.billTypes.clear();
        // The selected ids are kept, so a type whose id was chosen before shows as checked after a
        // reload.
        this.billTypes.addAll(billTypes);
        notifyDataSetChanged();
    }

    public void addBillType(UserBillType billType) {
        billTypes.add(billType);
        // Unless its id is already in selectedIds, the new type starts unchosen, so a list that
        // was all chosen stops being so and the posted event reports that.
        notifyItemInserted(billTypes.size() - 1);
        JZApp.getEBus().post(new EditModeEvent(isAllSelected()));
    }

    public void setSelection(String selection) {
        selectedIds.clear();
        // VALUE_ALL turns into the ids of the current types; with no types loaded yet the set
        // stays empty.
        if (SelectBillTypeActivity.VALUE_ALL.equals(selection)) {
            for (UserBillType billType : billTypes) {
                selectedIds.add(billType.getBillId());
            }
        } else if (!TextUtils.isEmpty(selection)) {
            // Example: "2,5" adds the ids "2" and "5".
            selectedIds.addAll(Arrays.asList(selection.split(",")));
        }
        notifyDataSetChanged();
    }

    public String getSelection() {
        // This is checked first so that a full choice comes back as VALUE_ALL rather than as a
        // list of every id.
        if (isAllSelected()) {
            return SelectBillTypeActivity.VALUE_ALL;
        }
        List<String> ids = new ArrayList<>();
        for (UserBillType billType : billTypes) {
            if (selectedIds.contains(billType.getBillId())) {
                ids.add(billType.getBillId());
            }
        }
        // Example: types with ids 1, 2 and 3 and the set {3, 1, 9} give "1,3"; the stray 9 is
        // dropped. An empty result gives null, not an empty string.
        return ids.isEmpty() ? null : TextUtils.join(",", ids);
    }

    private boolean isAllSelected() {
        for (UserBillType billType : billTypes) {
            if (!selectedIds.contains(billType.getBillId())) {
                return false;
            }
        }
        // This is reached only when every type is chosen; an empty list counts as not all chosen,
        // so getSelection returns null for it.
        return !billTypes.isEmpty();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_select_bill_type, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // getAdapterPosition is negative while the row has no settled position, for
                // example during a pending update; the tap is dropped then.
                if (position < 0) {
                    return;
                }
                String billId = billTypes.get(position).getBillId();
                // remove returns false when the id was not chosen, so this one check both
                // un-chooses and, failing that, chooses.
                if (!selectedIds.remove(billId)) {
                    selectedIds.add(billId);
                }
                notifyItemChanged(position);
                // Posted after every tap, telling whether the whole list is chosen now.
                JZApp.getEBus().post(new EditModeEvent(isAllSelected()));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserBillType billType = billTypes.get(position);
        holder.nameView.setText(billType.getName());
        holder.iconView.setImageState(new JZImageView.ImageStateBuilder()
                .setIcon(billType.getIcon())
                .setIconColor(billType.getColor())
                .setBorderColor(billType.getColor()));
        holder.stateView.setImageResource(selectedIds.contains(billType.getBillId())
                ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
    }

    @Override
    public int getItemCount() {
        return billTypes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final JZImageView iconView;
        final TextView nameView;
        final ImageView stateView;

        ViewHolder(View itemView) {
            super(itemView);
            iconView = (JZImageView) itemView.findViewById(R.id.type_icon);
            nameView = (TextView) itemView.findViewById(R.id.type_name);
            stateView = (ImageView) itemView.findViewById(R.id.select_state);
        }
    }
}
