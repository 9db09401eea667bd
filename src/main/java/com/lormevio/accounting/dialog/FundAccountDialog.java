/*
 * Shows a bottom dialog that lists fund accounts, marks one as selected and reports selections to
 * OnFundAccountSelectListener. Callers load it through setAccounts, which selects the given
 * account. Without one, and when auto-select applies, it selects the account stored in
 * SharedPreferences or the first in the list. A tapped row is reported and its fund id is stored
 * under SP_KEY_LAST_CHOOSE_FUND_ID for that later auto-select, then the dialog closes. Setup and
 * add entries post an event-bus message or open FundAccountTypeActivity, and the content height is
 * capped after layout.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.EventBusMessage;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.FundAccountTypeActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.SpUtils;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class FundAccountDialog extends PictureTakerDialog implements View.OnClickListener {

    public interface OnFundAccountSelectListener {

        void onAccountSelected(FundAccount account);
    }

    private static class FundAccountAdapter extends RecyclerView.Adapter<FundAccountAdapter.FundAccountViewHolder> {
        /**
         * The adapter holds its own copy of the list. The outer class reads it through getAccounts
         * and writes showCheck directly.
         */
        private List<FundAccount> accounts = new ArrayList<>();
        /**
         * A value of -1 means none. setAccounts does not reset this index, so it carries over to a
         * newly loaded list.
         */
        private int selectedPos = -1;
        private boolean showCheck = true;
        private AdapterView.OnItemClickListener itemClickListener;

        private Context context;

        public FundAccountAdapter(Context context, AdapterView.OnItemClickListener itemClickListener) {
            this.context = context;
            this.itemClickListener = itemClickListener;
        }

        public void setAccounts(List<FundAccount> items) {
            accounts.clear();
            if (items != null)
                accounts.addAll(items);
            notifyDataSetChanged();
        }

        public List<FundAccount> getAccounts() {
            return accounts;
        }

        public void setSelected(int pos) {
            selectedPos = pos;
            notifyDataSetChanged();
        }

        public int getSelected() {
            return selectedPos;
        }

        /**
         * Any index outside the list, including -1, gives null.
         */
        public FundAccount getSelectedAccount() {
            if (selectedPos < 0)
                return null;
            else if (selectedPos >= accounts.size())
                return null;

            return accounts.get(selectedPos);
        }

        public FundAccountViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.list_fund_account_picker, parent, false);
            final FundAccountViewHolder holder = new FundAccountViewHolder(itemView);
            // The position is read when the click happens, so it matches the row's current place
            // after rebinding.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(null, v,
                                holder.getAdapterPosition(), holder.getItemId());
                }
            });

            return holder;
        }

        @Override
        public FundAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }


        @Override
        public void onBindViewHolder(FundAccountViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        public void bindHolder(FundAccountViewHolder holder, int position) {
            FundAccount account = accounts.get(position);

            holder.nameView.setText(account.getAccountName());

            String name = account.getIcon();
            // When SkinManager.getInstance().isSkinLoaded() is true, the logo is tinted with skin_color_text_second; otherwise
            // the named image is shown as is.
            if (SkinManager.getInstance().isSkinLoaded()){
                holder.logoView.setImageState(
                        new JZImageView.ImageStateBuilder()
                                .name(name)
                                .color(MoneyUtils.getColor(context, R.color.skin_color_text_second)));
            } else {
                holder.logoView.setImageName(name);
            }

            // The check mark is shown only when checks are enabled and this row is the selected
            // position.
            holder.checkView.setVisibility(showCheck && position == selectedPos ? View.VISIBLE : View.GONE);
        }

        static class FundAccountViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            ImageView checkView;
            JZImageView logoView;

            public FundAccountViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.fund_name);
                checkView = (ImageView) itemView.findViewById(R.id.fund_check);
                logoView = (JZImageView) itemView.findViewById(R.id.fund_logo);
            }
        }
    }

    private RecyclerView recyclerView;
    private FundAccountAdapter adapter;
    private OnFundAccountSelectListener listener;
    private View contentView;
    private int maxHeight;

    private boolean autoSelect = true;
    private boolean showSetupEntry = true;
    private boolean showAddEntry = false;

    public FundAccountDialog(Context context, OnFundAccountSelectListener listener) {
        super(context);
        setContentView(R.layout.view_fund_account_dialog);
        maxHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.bottom_dialog_max_height);

        this.listener = listener;
        contentView = findViewById(R.id.dialog_view);
        recyclerView = (RecyclerView) findViewById(R.id.fund_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A tap reports and saves the choice, then closes the dialog.
        adapter = new FundAccountAdapter(context, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemChosen(position);
                dismiss();
            }
        });
        recyclerView.setAdapter(adapter);
        // Draws a line at the top edge of each visible row between the padded edges. The color is
        // fetched from the skin on every draw.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                int childCount = parent.getChildCount();
                paint.setColor(SkinManager.getInstance().getSkinResources().getColor("skin_color_divider"));
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);
                    int y = child.getTop();
                    c.drawLine(parent.getPaddingLeft(), y, parent.getWidth() - parent.getPaddingRight(), y, paint);
                }
            }
        });

        findViewById(R.id.fund_close).setOnClickListener(this);
        findViewById(R.id.fund_setup_layout).setOnClickListener(this);
        findViewById(R.id.fund_add_layout).setOnClickListener(this);
    }

    /**
     * 假如 is false 那么调用 set account 的时候就不会自动选中一个账户了
     */
    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    public void setAddVisible(boolean visible) {
        findViewById(R.id.fund_add_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSetupVisible(boolean visible) {
        findViewById(R.id.fund_setup_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * @return 是否找到账户
     */
    public boolean selectAccount(FundAccount account) {
        // The finally block also runs on the early return true, so the listener always hears the
        // resulting selection. That is the matched account, or null when there is no match or
        // account is null. The method returns true only on a match.
        boolean find = false;
        try {
            if (account == null) {
                adapter.setSelected(-1);
            } else {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    // Matching is by fund id alone, and equals is called on each listed account's
                    // id.
                    if (adapter.getAccounts().get(i).getFundId().equals(account.getFundId())) {
                        adapter.setSelected(i);
                        return true;
                    }
                }
                //没找到
                adapter.setSelected(-1);
            }

        } finally {
            if (listener != null)
                listener.onAccountSelected(adapter.getSelectedAccount());
        }

        return find;
    }

    /**
     * Uses the same matching as selectAccount but does not notify the listener.
     */
    public boolean selectIfPresent(FundAccount account) {
        boolean find = false;
        if (account == null) {
            adapter.setSelected(-1);
        } else {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getAccounts().get(i).getFundId().equals(account.getFundId())) {
                    adapter.setSelected(i);
                    return true;
                }
            }
            //没找到
            adapter.setSelected(-1);
        }

        return find;
    }

    public void selectPosition(int pos) {
        // Any index outside the list leaves no account selected and reports null.
        adapter.setSelected(pos);
        if (listener != null)
            listener.onAccountSelected(adapter.getSelectedAccount());

    }

    public void setShowCheck(boolean showCheck) {
        // Changes only the display of the check mark. The selected index is untouched.
        adapter.showCheck = showCheck;
        adapter.notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return adapter.getSelected();
    }

    public int getCount() {
        return adapter.getAccounts().size();
    }

    public FundAccount getSelectedAccount() {
        return adapter.getSelectedAccount();
    }

    @Override
    public void show() {
        super.show();
        adjustHeight();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fund_close:
                dismiss();
                break;
            case R.id.fund_setup_layout:
                postBusEvent();
                AnalyticsUtils.onEvent(getContext(), "setup_fund_bill_type", "记一笔-账户设置");
                break;
            case R.id.fund_add_layout:
                openAccountType();
                AnalyticsUtils.onEvent(getContext(), "addRecord_add_fund_account", "记一笔-添加资金账户");
                break;
        }
    }

    private void openAccountType() {
        getContext().startActivity(FundAccountTypeActivity.getStartIntent(getContext(), null));
    }

    private void postBusEvent() {
        // Posts an EventBusMessage with code 0 and no payload on the app-wide bus. The dialog does
        // nothing else for the setup entry.
        JZApp.getEBus().post(new EventBusMessage(0, null));
    }

    /**
     * Unlike selectPosition, this also saves the chosen fund id, which setAccounts reads back when
     * auto-selecting.
     */
    private void onItemChosen(int pos) {
        adapter.setSelected(pos);
        FundAccount account = adapter.getSelectedAccount();
        if (listener != null)
            listener.onAccountSelected(account);

        if (account != null) {
            SpUtils.putString(getContext(), "SP_KEY_LAST_CHOOSE_FUND_ID", account.getFundId());
        }
    }

    private void adjustHeight() {
        // Posted so the measured height is available. It only shrinks: with a cap of 600 px, a
        // height of 800 becomes 600 and a height of 400 is left alone. Once capped, the height is
        // never set back to wrap content.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                final int height = contentView.getHeight();
                if (height > maxHeight) {
                    ViewGroup.LayoutParams lp = contentView.getLayoutParams();
                    lp.height = maxHeight;
                    contentView.setLayoutParams(lp);
                }
            }
        });
    }

    public void setAccounts(List<FundAccount> accounts, FundAccount selected) {
        // For a null or empty list, only the empty view is shown. The adapter, the selection and
        // the listener are not touched.
        if (accounts == null || accounts.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.fund_empty).setVisibility(View.VISIBLE);
            return;
        }

        recyclerView.setVisibility(View.VISIBLE);
        findViewById(R.id.fund_empty).setVisibility(View.GONE);
        adapter.setAccounts(accounts);
        if (selected != null) {
            // An explicit selection wins and notifies the listener. Auto-select runs only when it
            // is enabled and the carried-over index is -1.
            selectAccount(selected);
        } else if (autoSelect && adapter.getSelected() == -1) {
            //自动选择要是没有就选择第一个
            String fundId = SpUtils.getString(getContext(), "SP_KEY_LAST_CHOOSE_FUND_ID");
            // If no id is stored, the first account's id is used. For example, with accounts [A,
            // B] and nothing saved, A is selected.
            if (TextUtils.isEmpty(fundId)) {
                fundId = accounts.get(0).getFundId();
            }

            // A placeholder that carries only the id is enough, because matching compares ids
            // only. If the saved id is no longer in the list, the selection becomes -1 and the
            // listener receives null.
            FundAccount account = new FundAccount(fundId);
            selectAccount(account);
        }

        adjustHeight();
    }
}
