/*
 * Saves three charges, searches for the memo "午饭" from the account page's search button and checks
 * the matching result. It then opens one charge from the results and checks which charge the
 * editing screen receives.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.MainActivityTest.fragment;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;

import org.junit.Test;

/**
 * The search that the account page's search button opens.
 */
public class SearchActivityTest extends MainScreenTestCase {

    @Test
    public void findsTheChargesByMemoByDayAndOpensOne() throws Exception {
        String userId = userWithDefaults(context());
        // Two of the charges share the memo, and the third, "晚饭", falls on the same day as one of
        // them, so the search must leave it out.
        UserCharge lunch = saveCharge(context(), userId, "1001", userId + "-1", 25, "2024-03-04", "午饭", null);
        saveCharge(context(), userId, "1001", userId + "-1", 18, "2024-03-06", "午饭", null);
        saveCharge(context(), userId, "1001", userId + "-1", 40, "2024-03-06", "晚饭", null);
        server = standIn();
        main = openMain(context());

        fragment(main.get(), AccountFragment.class).getView().findViewById(R.id.btn_float_search).performClick();
        SearchActivity search = open(SearchActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();
        EditText text = search.findViewById(R.id.search_text);
        text.setText("午饭");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        ListView list = search.findViewById(R.id.search_list);
        // Four entries: a header for each of the two days, each followed by its single matching
        // charge.
        assertEquals(4, list.getAdapter().getCount());
        // Measuring and laying out the list by hand creates its row views, so row() and getChildAt
        // can find them.
        list.measure(1080, 2000);
        list.layout(0, 0, 1080, 2000);
        // The later day's header counts only the matched charge of 18, not the 40 charge for "晚饭"
        // on the same day.
        assertEquals("支出 18.00", MainActivityTest.text(row(list, "2024-03-06"), R.id.day_out));

        // a charge opens for editing, as on the account page
        list.getChildAt(3).performClick();
        // The last entry is the older charge of 25, because the newer day comes first. Its id must
        // be in the started intent.
        assertEquals(lunch.getChargeId(), shadowOf(main.get()).getNextStartedActivityForResult().intent
                .getStringExtra("PARAM_CHARGE_ID"));
    }
}
