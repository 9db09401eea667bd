/*
 * Holds the crown-tree payload, which jsoniter fills: a list of items, each with the time it was
 * earned as a string. items stays null when the JSON has no list.
 */
package com.lormevio.accounting.net.data;

import java.util.List;

/**
 * The crowns a user has earned, one item each.
 */
public class CrownTreeData {

    private List<CrownTreeItem> items;

    public List<CrownTreeItem> getItems() {
        return items;
    }

    public static class CrownTreeItem {
        // When the crown was earned, "yyyy-MM-dd HH:mm:ss".
        private String time;

        public String getTime() {
            return time;
        }
    }
}
