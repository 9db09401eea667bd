/*
 * Checks CodeView's cells: typed digits fill them one after another, delete on an empty cell steps
 * back and clears the cell before it, and the last cell keeps only one digit. Keys go to whichever
 * cell holds focus, which the view moves as digits are typed.
 */
package com.lormevio.accounting.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.lormevio.accounting.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CodeViewTest extends AppTestCase {

    /** Presses a key on the cell that has focus, as the keyboard does. */
    private static void press(View view, int keyCode) {
        // The key goes to the cell that holds focus, so the test follows the view's own focus
        // moves.
        View cell = view.findFocus();
        cell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        cell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void typedDigitsFillTheCellsInTurnAndDeleteStepsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CodeView code = new CodeView(activity, null);
        activity.setContentView(code);
        // Typing starts in the first cell only after it has focus.
        code.getChildAt(0).requestFocus();

        press(code, KeyEvent.KEYCODE_1);
        press(code, KeyEvent.KEYCODE_2);
        // Delete on the empty third cell goes back to the second and clears it.
        press(code, KeyEvent.KEYCODE_DEL);
        // The code is padded with spacing, so it is trimmed to compare the single digit.
        assertEquals("1", code.getVerificationCode().trim());
        press(code, KeyEvent.KEYCODE_5);
        press(code, KeyEvent.KEYCODE_3);
        press(code, KeyEvent.KEYCODE_4);
        // Four filled cells read as their digits separated by two spaces.
        assertEquals("1  5  3  4", code.getVerificationCode());
        // The last cell keeps focus and holds one digit.
        press(code, KeyEvent.KEYCODE_9);
        assertEquals("1  5  3  4", code.getVerificationCode());
    }
}
