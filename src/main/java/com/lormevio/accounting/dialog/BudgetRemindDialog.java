/*
 * Builds the message from one BudgetOutData: it subtracts the spent money from the budget and
 * picks the text by the sign of the result, with a single got-it button that only dismisses.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.util.MoneyUtils;

/**
 * Reminds that a budget has reached its remind amount: shows the budget, the money spent and what
 * is left, or the overspend.
 */
public class BudgetRemindDialog extends ConfirmDialog2 {

    public BudgetRemindDialog(Context context) {
        super(context);
        setPositiveButton(context.getString(R.string.dialogs_got_it), null);
    }

    public void setBudgetData(BudgetOutData data) {
        double budgetMoney = data.budget.getBudgetMoney();
        // A negative result picks the overspend text and Math.abs makes it positive, so a budget
        // of 500 with 620 spent shows 120 over; exactly 0 still counts as left.
        double left = budgetMoney - data.spent;
        setMessage(getContext().getString(left >= 0 ? R.string.dialogs_budget_left : R.string.dialogs_budget_over,
                MoneyUtils.formatMoney(budgetMoney), MoneyUtils.formatMoney(data.spent),
                MoneyUtils.formatMoney(Math.abs(left))));
    }
}
