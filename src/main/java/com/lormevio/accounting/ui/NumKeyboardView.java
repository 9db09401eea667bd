/*
 * Builds a 4x4 grid of TextView keys, each tagged with its label, and routes every tap through
 * onClick according to editType. In input mode, keys go to NumInputView.input and delete. An
 * operator copies the amount into NumEquationView and switches to equation mode, where keys go to
 * the sum and the save key reads "=". closeEquation is the only way back: it writes the amount,
 * clears the sum, and restores the label and focus. setInputView must be called before the first
 * key that reaches either view.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.MoneyUtils;

import java.math.BigDecimal;

/**
 * The number pad of a new record. Digits and the point go to the amount field (NumInputView);
 * "+" or "-" starts a sum in the NumEquationView, which then takes the keys until "=" (the save
 * key while a sum is open) puts its result into the amount field.
 */
public class NumKeyboardView extends LinearLayout implements View.OnClickListener {

    public interface KeyboardListener {
        void onSave();

        void onSaveAndNext();
    }

    /**
     * Keys go to the amount field.
     */
    public static final int EDIT_TYPE_INPUT = 1;
    /**
     * Keys go to the sum.
     */
    public static final int EDIT_TYPE_EQUATION = 2;

    private static final String KEY_DELETE = "删除";
    private static final String KEY_NEXT = "再记";
    private static final String KEY_SAVE = "保存";
    private static final String KEY_EQUALS = "=";
    /**
     * Laid out row by row as shown; the labels double as the key values that onClick compares
     * against.
     */
    private static final String[][] KEYS = {
            {"1", "2", "3", KEY_DELETE},
            {"4", "5", "6", "+"},
            {"7", "8", "9", "-"},
            {KEY_NEXT, "0", ".", KEY_SAVE}};

    private NumInputView inputView;
    private NumEquationView equationView;
    private KeyboardListener keyboardListener;
    private TextView saveKey;
    private int editType = EDIT_TYPE_INPUT;

    public NumKeyboardView(Context context) {
        this(context, null);
    }

    public NumKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The theme's selectableItemBackground resource id, or 0 when the theme has none; the
        // TypedArray is recycled once the id is read.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        int keyBackground = a.getResourceId(0, 0);
        a.recycle();
        int keyHeight = MoneyUtils.dip2px(context, 50);
        for (String[] row : KEYS) {
            LinearLayout rowView = new LinearLayout(context);
            for (String key : row) {
                TextView keyView = new TextView(context);
                keyView.setText(key);
                keyView.setTag(key);
                keyView.setGravity(Gravity.CENTER);
                keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                keyView.setTextColor(MoneyUtils.getSkinColor(context, R.color.skin_color_text_primary));
                keyView.setBackgroundResource(keyBackground);
                keyView.setOnClickListener(this);
                // Width 0 with weight 1 shares each row equally among its four keys, all 50dp
                // high.
                rowView.addView(keyView, new LayoutParams(0, keyHeight, 1));
                if (KEY_SAVE.equals(key)) {
                    // Kept so setEditType can swap its label between the save text and "=".
                    saveKey = keyView;
                }
            }
            addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setInputView(NumInputView inputView, NumEquationView equationView) {
        this.inputView = inputView;
        this.equationView = equationView;
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    /**
     * EDIT_TYPE_INPUT or EDIT_TYPE_EQUATION: which view the keys go to.
     */
    public int getEditType() {
        return editType;
    }

    private void setEditType(int editType) {
        this.editType = editType;
        saveKey.setText(editType == EDIT_TYPE_EQUATION ? KEY_EQUALS : KEY_SAVE);
    }

    /**
     * Puts the result of an open sum into the amount field and closes the sum.
     */
    public void calculate() {
        if (editType != EDIT_TYPE_EQUATION) {
            return;
        }
        BigDecimal result = equationView.calculate();
        // A zero result becomes "0"; any other drops trailing zeros and is written without an
        // exponent. "1.50+1.50" gives 3.00, shown as "3".
        closeEquation(result.signum() == 0 ? "0" : result.stripTrailingZeros().toPlainString());
    }

    private void closeEquation(String amount) {
        // The text is set before the cursor moves, so the cursor lands after the new amount.
        // Clearing the sum also hides NumEquationView.
        inputView.setText(amount);
        inputView.moveCursorToEnd();
        equationView.setEquation("");
        setEditType(EDIT_TYPE_INPUT);
        inputView.requestFocus();
    }

    /**
     * Empties the amount field and the sum.
     */
    public void clear() {
        closeEquation("");
    }

    @Override
    public void onClick(View v) {
        String key = (String) v.getTag();
        if (KEY_SAVE.equals(key)) {
            if (editType == EDIT_TYPE_EQUATION) {
                // While a sum is open the save key acts as "=" and does not save.
                calculate();
            } else if (keyboardListener != null) {
                keyboardListener.onSave();
            }
        } else if (KEY_NEXT.equals(key)) {
            // An open sum is resolved into the amount first, so onSaveAndNext sees the result; in
            // input mode calculate does nothing.
            calculate();
            if (keyboardListener != null) {
                keyboardListener.onSaveAndNext();
            }
        } else if (KEY_DELETE.equals(key)) {
            if (editType == EDIT_TYPE_EQUATION) {
                equationView.delete();
                // Once the last operator is deleted, for example "12+" down to "12", the sum is a
                // plain number and its text goes back to the amount field.
                if (!equationView.hasOperator()) {
                    closeEquation(equationView.getEquation());
                }
            } else {
                inputView.delete();
            }
        } else if ("+".equals(key) || "-".equals(key)) {
            if (editType == EDIT_TYPE_INPUT) {
                String amount = inputView.getText().toString();
                // The sum starts from the current amount, or "0" when the field is empty, so "+"
                // on an empty field gives "0+". In equation mode the operator is only appended.
                equationView.setEquation(amount.length() == 0 ? "0" : amount);
                setEditType(EDIT_TYPE_EQUATION);
                equationView.requestFocus();
            }
            equationView.append(key);
        } else if (editType == EDIT_TYPE_EQUATION) {
            equationView.append(key);
        } else {
            inputView.input(key);
        }
    }
}
