/*
 * Builds one group of a chart list from an account type code. The constructor fixes a display name
 * plus a normal and a highlight color for that code. addItem then collects ChartItem entries while
 * keeping a running total. Several codes share one group, so "4", "5" and "17" all yield the same
 * name and colors. Groups compare by their order field and are equal when their names match.
 */
package com.lormevio.accounting.data.chart;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as a group header entry alongside ChartItem rows; getKind tells the two apart.
 */
public class ChartGroup implements ChartEntry, Comparable {

    private int order;

    private String name;

    /**
     * Groups start expanded until toggleExpanded or setExpanded changes this.
     */
    private boolean expanded = true;

    /**
     * Sum of the amounts passed through addItem; nothing else in the class changes it.
     */
    private double total;

    private List<ChartItem> items = new ArrayList<>();

    private int color;

    private int highlightColor;

    /**
     * typeCode must not be null, because a switch on a null String throws NullPointerException. An
     * unlisted code such as "99" falls to the default branch, leaving name null and both colors 0.
     */
    public ChartGroup(String typeCode) {
        switch (typeCode) {
            case "1":
                name = "现金";
                color = Color.parseColor("#fe5859");
                highlightColor = Color.parseColor("#ff7f7f");
                break;
            case "2":
                name = "储蓄卡";
                color = Color.parseColor("#ff508d");
                highlightColor = Color.parseColor("#ff85c0");
                break;
            case "3":
                name = "信用卡";
                color = Color.parseColor("#d474e7");
                highlightColor = Color.parseColor("#e9a6ff");
                break;
            case "4":
            case "5":
            case "17":
                name = "投资理财";
                color = Color.parseColor("#a47dff");
                highlightColor = Color.parseColor("#c8abff");
                break;
            case "6":
            case "7":
                name = "储值卡";
                color = Color.parseColor("#6f88fc");
                highlightColor = Color.parseColor("#abbaff");
                break;
            case "8":
            case "12":
                name = "社会保障";
                color = Color.parseColor("#5fd4f6");
                highlightColor = Color.parseColor("#46a8ff");
                break;
            case "9":
            case "10":
            case "11":
            case "22":
                name = "应收应付";
                color = Color.parseColor("#1fccd2");
                highlightColor = Color.parseColor("#88ede5");
                break;
            case "13":
            case "14":
                name = "在线支付";
                color = Color.parseColor("#31c47b");
                highlightColor = Color.parseColor("#8edb94");
                break;
            case "15":
                name = "其他";
                color = Color.parseColor("#f2af51");
                highlightColor = Color.parseColor("#f0ce7d");
                break;
            case "16":
                name = "花呗";
                color = Color.parseColor("#ff8054");
                highlightColor = Color.parseColor("#ffaf6c");
                break;
            default: // 未知类型不设置名称和颜色
                break;
        }
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public double getTotal() {
        return total;
    }

    public int getColor() {
        return color;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void toggleExpanded() {
        expanded = !expanded;
    }

    public String getName() {
        return name;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Returns the live list itself, so items added through it skip the checked flag and the
     * running total that addItem keeps.
     */
    public List<ChartItem> getItems() {
        return items;
    }

    /**
     * The first item added is checked and every later one unchecked. For amounts 10 then 5, total
     * becomes 15 and only the first item is checked. The package-level amount field is read
     * directly.
     */
    public void addItem(ChartItem item) {
        item.setChecked(items.size() == 0);
        items.add(item);
        total += item.amount;
    }

    // 0 表示分组
    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ChartGroup)) return false;
        ChartGroup group = (ChartGroup) object;
        // Matches on name alone, so groups built from codes "6" and "7" are equal. Groups from
        // unlisted codes have null names and are all equal to one another, since TextUtils.equals
        // treats two nulls as equal.
        return TextUtils.equals(this.name, group.name);
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // Same rule as `ChartItem`: the difference of the orders, and a non-`ChartGroup` argument
        // throws `ClassCastException`.
        return this.order - ((ChartGroup) another).getOrder();
    }

}
