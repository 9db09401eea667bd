/*
 * Checks how ChartItem and ChartGroup order and total themselves under Robolectric. Items and
 * groups sort ascending by their order value, and compareTo gives zero for equal orders. A group's
 * total is the sum of the amounts added to it, and only the first item added comes back checked.
 * Validity depends on the type code together with the amount.
 */
package com.lormevio.accounting.data.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartOrderTest {

    /**
     * Builds an item whose name equals its code, which the getName checks below rely on; only
     * amount, order and type code vary, and the other arguments are fixed.
     */
    private static ChartItem item(String code, double amount, int order, String typeCode) {
        return new ChartItem(code, code, "icon", "#ffffff", "", amount, order, typeCode, "#000000", "#111111");
    }

    @Test
    public void itemsAndGroupsSortByOrderAndGroupsSumTheirItems() {
        List<ChartItem> items = new ArrayList<>();
        items.add(item("b", 50, 5, "1"));
        items.add(item("a", 100, 2, "1"));
        items.add(item("c", 0, 9, "3"));
        Collections.sort(items);
        assertEquals("a", items.get(0).getName());
        assertEquals("c", items.get(2).getName());

        ChartGroup cash = new ChartGroup("1");
        cash.setOrder(4);
        ChartGroup credit = new ChartGroup("3");
        credit.setOrder(1);
        List<ChartGroup> groups = new ArrayList<>();
        groups.add(cash);
        groups.add(credit);
        Collections.sort(groups);
        assertEquals(credit, groups.get(0));
        assertEquals(0, cash.compareTo(cash));
        // An item with another name and amount but the same order, 2, compares as 0, so name and
        // amount do not enter the comparison.
        assertEquals(0, item("e", 0, 2, "1").compareTo(items.get(0)));

        cash.addItem(items.get(0));
        cash.addItem(items.get(1));
        // Items a (100) and b (50) were added, so the total is 100 + 50 = 150.
        assertEquals(150, cash.getTotal(), 0.001);
        assertTrue(items.get(0).isChecked());
        assertFalse(items.get(1).isChecked());
        // A credit-card item needs an amount above zero; a cash item does not.
        assertFalse(items.get(2).isValid());
        assertTrue(item("d", 0, 1, "1").isValid());
    }
}
