/*
 * Maps the option index that OptionDialog reports back onto two arrays passed in, so callers
 * receive a typed cycle value instead of a row position.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;

import java.util.Arrays;

/**
 * Option dialog over parallel arrays of cycle types and their labels. Picking the label at index i
 * reports values[i] with labels[i].
 */
public class CycleTypePickerDialog extends OptionDialog {

    public interface OnCycleTypeSelectListener {

        void onCycleTypeSelected(int cycleType, String cycleTypeName);
    }

    public CycleTypePickerDialog(Context context, final OnCycleTypeSelectListener listener,
                                 final int[] values, final String[] labels) {
        super(context, new OnOptionSelectListener() {
            @Override
            public void onOptionSelected(int index) {
                // values and labels must have the same length and order: tapping the second row
                // gives index 1, which reports values[1] with labels[1].
                listener.onCycleTypeSelected(values[index], labels[index]);
            }
        });
        setItems(Arrays.asList(labels));
    }
}
