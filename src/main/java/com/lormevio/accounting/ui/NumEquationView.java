/*
 * Keeps the sum as the view's own text and edits it one key at a time. append and delete change
 * the text through setEquation, which also hides the view whenever the text is empty, and
 * calculate parses that same text. Each number is held to the rules of NumInputView.isAmount.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import java.math.BigDecimal;

/**
 * Shows the sum being typed on the number pad, such as "12.5+30-2", and works it out. It is
 * hidden while empty.
 */
public class NumEquationView extends AppCompatTextView {

    public NumEquationView(Context context) {
        this(context, null);
    }

    public NumEquationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setEquation("");
    }

    private static boolean isOperator(char c) {
        return c == '+' || c == '-';
    }

    String getEquation() {
        return getText().toString();
    }

    void setEquation(String equation) {
        setText(equation);
        setVisibility(equation.length() == 0 ? View.GONE : View.VISIBLE);
    }

    boolean hasOperator() {
        String equation = getEquation();
        // An operator at index 0 does not count, so "+" alone gives false while "0+" gives true.
        return equation.indexOf('+') > 0 || equation.lastIndexOf('-') > 0;
    }

    /**
     * Adds a digit or point to the last number (while it stays an amount), or an operator, which
     * replaces an operator just before it.
     */
    void append(String key) {
        String equation = getEquation();
        if (isOperator(key.charAt(0))) {
            // A second operator in a row replaces the first: "12+" then "-" gives "12-".
            if (equation.length() > 0 && isOperator(equation.charAt(equation.length() - 1))) {
                equation = equation.substring(0, equation.length() - 1);
            }
            setEquation(equation + key);
            return;
        }
        // The last number starts after the last operator, or at 0 when there is none (-1 + 1).
        // With "12+0.5" and key "5" the number becomes "0.55" and is kept; another "5" makes
        // "0.555", which fails isAmount and leaves the text unchanged.
        int numberStart = Math.max(equation.lastIndexOf('+'), equation.lastIndexOf('-')) + 1;
        String number = equation.substring(numberStart) + key;
        if (number.startsWith(".")) {
            number = "0" + number;
        }
        if (NumInputView.isAmount(number)) {
            setEquation(equation.substring(0, numberStart) + number);
        }
    }

    void delete() {
        String equation = getEquation();
        if (equation.length() > 0) {
            setEquation(equation.substring(0, equation.length() - 1));
        }
    }

    /**
     * The sum from left to right; a trailing operator or an empty number counts as nothing.
     */
    BigDecimal calculate() {
        BigDecimal result = BigDecimal.ZERO;
        String equation = getEquation();
        int start = 0;
        char operator = '+';
        for (int i = 0; i <= equation.length(); i++) {
            // i == length flushes the final number. An operator at index 0 is not a separator, so
            // a leading sign stays with the first number: "-5+2" gives -5, then -3. For
            // "12.5+30-2": 12.5, +30 = 42.5, -2 = 40.5.
            if (i == equation.length() || (i > 0 && isOperator(equation.charAt(i)))) {
                String number = equation.substring(start, i);
                if (number.length() > 0 && !number.equals(".")) {
                    BigDecimal value = new BigDecimal(number);
                    result = operator == '+' ? result.add(value) : result.subtract(value);
                }
                if (i < equation.length()) {
                    operator = equation.charAt(i);
                    start = i + 1;
                }
            }
        }
        return result;
    }
}
