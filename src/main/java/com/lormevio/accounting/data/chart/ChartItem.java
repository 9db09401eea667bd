/*
 * Holds one row of the chart list: an account's code, name, icon, colors, amount and sort order,
 * plus checked and editable flags. ChartGroup.addItem reads amount directly and sets checked.
 * isValid tests the amount against a fixed set of type codes. Items sort by order and are equal
 * when both code and checked state match.
 */
package com.lormevio.accounting.data.chart;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ChartItem implements ChartEntry, Comparable {

    /**
     * subtotal, budget and amount are package-private, so classes in this package such as
     * ChartGroup can read them without getters.
     */
    double subtotal;

    double budget; //预算值

    private boolean checked; //是否被选中

    private boolean editable; //是否可编辑

    private String code;

    private String name;

    private String icon;

    private String colorHex;

    private String remark;

    double amount;

    private int order;

    private String typeCode;

    private String color;

    private String highlightColor;

    /**
     * 这些类型的金额须大于0才有效
     */
    private List<String> typeCodesAllowingZero = new ArrayList<>();

    /**
     * Casts the argument, so comparing with anything but a ChartItem throws ClassCastException;
     * the ordering itself comes from compareOrder.
     */
    @Override
    public int compareTo(@NonNull Object another) {
        return compareOrder((ChartItem) another);
    }

    /**
     * Both constructors fill the list with the same three codes "3", "11" and "16"; clearing first
     * keeps it at exactly those entries.
     */
    public ChartItem() {
        typeCodesAllowingZero.clear();
        typeCodesAllowingZero.add("3");
        typeCodesAllowingZero.add("11");
        typeCodesAllowingZero.add("16");
    }

    public ChartItem(String code, String name, String icon, String colorHex, String remark, double amount,
                     int order, String typeCode, String color, String highlightColor) {
        this.code = code;
        this.name = name;
        this.icon = icon;
        this.colorHex = colorHex;
        this.remark = remark;
        this.amount = amount;
        this.order = order;
        this.typeCode = typeCode;
        this.color = color;
        this.highlightColor = highlightColor;
        typeCodesAllowingZero.clear();
        typeCodesAllowingZero.add("3");
        typeCodesAllowingZero.add("11");
        typeCodesAllowingZero.add("16");
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * 类型在列表中时金额须大于0，其他类型始终有效
     *
     * @return 是否有效
     */
    public boolean isValid() {
        // Only codes in typeCodesAllowingZero need a positive amount. typeCode "3" with amount 0
        // is invalid, "3" with 12.5 is valid, and "1" with 0 is valid. A null typeCode, as the
        // no-argument constructor leaves it, is never in the list, so such an item counts as
        // valid.
        return !typeCodesAllowingZero.contains(typeCode) || amount > 0;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColorHex() {
        return colorHex;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public double getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(double subtotal) {
        this.subtotal = subtotal;
    }

    public double getBudget() {
        return budget;
    }

    public void setBudget(double budget) {
        this.budget = budget;
    }

    /**
     * Boxes the int order; setOrder unboxes its argument, so passing null there throws
     * NullPointerException.
     */
    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getColor() {
        // Adds a leading '#' only when it is missing, so "ABCDEF" and "#ABCDEF" both return
        // "#ABCDEF"; getHighlightColor follows the same rule.
        return color.startsWith("#") ? color : "#" + color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getHighlightColor() {
        return highlightColor.startsWith("#") ? highlightColor : "#" + highlightColor;
    }

    public void setHighlightColor(String highlightColor) {
        this.highlightColor = highlightColor;
    }

    // 1 表示条目
    @Override
    public int getKind() {
        return 1;
    }

    public int compareOrder(@NonNull ChartItem item) {
        // Orders 2 and 5 give -3, so the item with the lower order sorts first.
        return this.getOrder() - item.getOrder();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ChartItem)) return false;
        ChartItem item = (ChartItem) object;
        // The checked flag is part of equality, so the same code checked and unchecked gives two
        // unequal items.
        return TextUtils.equals(this.code, item.code) && this.checked == item.isChecked();
    }

}
