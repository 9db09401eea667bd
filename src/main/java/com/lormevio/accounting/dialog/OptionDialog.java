/*
 * Shows a list of strings with single-choice marks and reports the tapped position as the option
 * index. setItems replaces the list and setSelectedItem marks one entry by its text.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormevio.accounting.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog with a titled list of options. Tapping one reports its index and dismisses.
 */
public class OptionDialog extends PictureTakerDialog {

    public interface OnOptionSelectListener {

        void onOptionSelected(int index);
    }

    private final ListView listView;
    private final ArrayAdapter<String> adapter;
    /**
     * This list is the adapter's own backing list, so setItems changes it in place and only needs
     * notifyDataSetChanged.
     */
    private final List<String> items = new ArrayList<>();

    public OptionDialog(Context context, final OnOptionSelectListener listener) {
        super(context);
        setContentView(R.layout.dialog_option);
        listView = (ListView) findViewById(R.id.option_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position equals the index in items, because the adapter shows items in
                // order.
                listener.onOptionSelected(position);
                dismiss();
            }
        });
    }

    public void setItems(List<String> options) {
        items.clear();
        items.addAll(options);
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks the option with this text; a text that is not among the options checks none.
     */
    public void setSelectedItem(String item) {
        listView.clearChoices();
        // indexOf matches with equals and returns the first hit, so with duplicate texts only the
        // first is checked.
        int index = items.indexOf(item);
        if (index >= 0) {
            listView.setItemChecked(index, true);
        }
    }
}
