/*
 * Lists the UserCharge rows held by BaseFormAdapter, each with a label chosen by bill id, a
 * formatted date and a formatted amount. The label depends on type, which must be set before the
 * rows are drawn, because getView reads it every time and setType does not redraw.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.List;

/**
 * The charges that changed a loan (type 0) or owed record, as its own account books them: what
 * each one was, its date and its amount.
 */
public class LoanChangeAdapter extends BaseFormAdapter<UserCharge> {

    /**
     * 0 picks the first label of each pair below; any other value picks the second.
     */
    private int type;

    public LoanChangeAdapter(Context context) {
        super(context);
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<UserCharge> getData() {
        return getDataList();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused when given, and its child views are found again on every call.
        View view = convertView != null ? convertView : getInflater().inflate(R.layout.list_loan_change_item, parent, false);
        UserCharge charge = getItem(position);
        ((TextView) view.findViewById(R.id.title)).setText(getTitle(charge.getBillId()));
        ((TextView) view.findViewById(R.id.date)).setText(DateUtil.formatDate(charge.getDate()));
        ((TextView) view.findViewById(R.id.money)).setText(MoneyUtils.formatMoney(charge.getMoney()));
        return view;
    }

    private String getTitle(String billId) {
        boolean loan = type == 0;
        // Example: bill id "7" gives the first of its two labels when type is 0 and the second
        // otherwise; "5" and "6" have one label each for both types, and any unlisted id falls to
        // the default label for the type.
        switch (billId) {
            case "3":
                return loan ? "借出款" : "欠款结清";
            case "4":
                return loan ? "借出款结清" : "欠款";
            case "5":
                return "利息收入";
            case "6":
                return "利息支出";
            case "7":
                return loan ? "追加借出" : "还款";
            case "8":
                return loan ? "收款" : "追加欠款";
            default:
                return loan ? "借出款余额变更" : "欠款余额变更";
        }
    }
}
