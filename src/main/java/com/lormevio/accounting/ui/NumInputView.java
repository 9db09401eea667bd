/*
 * Edits its text through input and delete, which the number pad calls. input splices the key over
 * the selection and keeps the result only while it is still an amount. clearTextOnNextChange makes
 * the next input or delete start from an empty field.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The amount field that the number pad types into, at its cursor; the system keyboard stays
 * hidden. It holds only amounts such as "12", "0.5" or "12.34".
 */
public class NumInputView extends AppCompatEditText {

    private boolean clearTextOnNextChange;

    public NumInputView(Context context) {
        this(context, null);
    }

    public NumInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= 21) {
            setShowSoftInputOnFocus(false);
        }
    }

    /**
     * Whether text is an amount being typed: digits without a leading zero, then at most one
     * point with at most two decimals.
     */
    static boolean isAmount(String text) {
        // Both parts are optional, so "" and "." also match, while "012" and "1.234" do not.
        return text.matches("(0|[1-9]\\d*)?(\\.\\d{0,2})?");
    }

    /**
     * The next key replaces the whole text, as for an amount shown for editing.
     */
    public void setClearTextOnNextChange() {
        clearTextOnNextChange = true;
    }

    public void moveCursorToEnd() {
        setSelection(length());
    }

    void input(String key) {
        if (clearTextOnNextChange) {
            clearTextOnNextChange = false;
            setText("");
        }
        String text = getText().toString();
        // The selection ends may come back as -1 or in either order, so they are clamped and
        // ordered before splicing.
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        String next = text.substring(0, start) + key + text.substring(end);
        // A leading point gets a 0 in front, and start moves with it so the cursor still lands
        // after the key: "" plus "." gives "0." with the cursor at 2.
        if (next.startsWith(".")) {
            next = "0" + next;
            start++;
        }
        // A rejected key changes neither the text nor the cursor.
        if (isAmount(next)) {
            setText(next);
            setSelection(start + key.length());
        }
    }

    void delete() {
        if (clearTextOnNextChange) {
            clearTextOnNextChange = false;
            setText("");
            return;
        }
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        // With a collapsed cursor the character before it goes. At position 0, or with no
        // selection (-1), nothing is deleted.
        if (start == end && start > 0) {
            start--;
        }
        if (start >= 0 && end > start) {
            getText().delete(start, end);
        }
    }
}
