/*
 * Holds one row of an expense-charge query for the list screens. The mapper from getRowMapper
 * fills it column by column. The getters hand out the id under three names and return the settled
 * flag as the settle state.
 */
package com.lormevio.accounting.data.expense;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.RawRowMapper;

/**
 * One expense (reimbursement) charge as the lists show it, with its category's name, icon and
 * colour. Built from raw queries by getRowMapper. The category also fills name and title, its
 * icon and colour also icon and color, and the settled state (iend) fills state, settleState
 * and receiveState.
 */
public class EChargeItemData implements ExpenseItem {

    private String id;
    private double money;
    public double extraMoney;
    private String memo;
    private int type;
    public String typeName;
    public String name;
    public String title;
    public String typeIcon;
    public String icon;
    public String typeColor;
    public String color;
    /**
     * Set from iend together with receiveState; getSettleState returns it.
     */
    public int state;
    public int receiveState;
    public int imageCount;
    public String expenseName;
    public String extraInfo;

    /**
     * Reads the columns it knows by name and leaves the others at their defaults: ecid, imoney,
     * extramoney (subsidy above 0, bad debt below), cmemo, itype (1 money in), cname, cicoin,
     * ccolor, iend (1 settled), imagecount, projectname and extrainfo. A row of nulls gives an
     * item whose getId() is null.
     */
    public static RawRowMapper<EChargeItemData> getRowMapper(Context context) {
        return new RawRowMapper<EChargeItemData>() {
            @Override
            public EChargeItemData mapRow(String[] columnNames, String[] values) {
                EChargeItemData item = new EChargeItemData();
                // Columns are matched by lowercased name, so the query's column order and letter
                // case don't matter and unknown columns are skipped.
                for (int i = 0; i < columnNames.length; i++) {
                    // values is read at the same index as columnNames, so the two arrays are
                    // treated as parallel.
                    String v = values[i];
                    switch (columnNames[i].toLowerCase()) {
                        case "ecid":
                            item.id = v;
                            break;
                        case "imoney":
                            // A null or empty value counts as 0. Any other text must parse as a
                            // number, or parseDouble throws NumberFormatException.
                            item.money = TextUtils.isEmpty(v) ? 0 : Double.parseDouble(v);
                            break;
                        case "extramoney":
                            item.extraMoney = TextUtils.isEmpty(v) ? 0 : Double.parseDouble(v);
                            break;
                        case "cmemo":
                            item.memo = v;
                            break;
                        case "itype":
                            item.type = TextUtils.isEmpty(v) ? 0 : Integer.parseInt(v);
                            break;
                        case "cname":
                            // One category name fills all three name fields, so a list can read
                            // whichever one it uses.
                            item.typeName = item.name = item.title = v;
                            break;
                        case "cicoin":
                            item.typeIcon = item.icon = v;
                            break;
                        case "ccolor":
                            item.typeColor = item.color = v;
                            break;
                        case "iend":
                            // With iend 1, both state and receiveState become 1; a null or empty
                            // iend gives 0 for both.
                            item.state = item.receiveState = TextUtils.isEmpty(v) ? 0 : Integer.parseInt(v);
                            break;
                        case "imagecount":
                            item.imageCount = TextUtils.isEmpty(v) ? 0 : Integer.parseInt(v);
                            break;
                        case "projectname":
                            item.expenseName = v;
                            break;
                        case "extrainfo":
                            item.extraInfo = v;
                            break;
                        default:
                            break;
                    }
                }
                // The item is returned even if no column matched, with every field left at its
                // default.
                return item;
            }
        };
    }

    /**
     * The expense charge id (ecid).
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the same ecid as getId and getReportId.
     */
    public String getChargeId() {
        return id;
    }

    public String getReportId() {
        return id;
    }

    public double getMoney() {
        return money;
    }

    public double getExtraMoney() {
        return extraMoney;
    }

    public String getMemo() {
        return memo;
    }

    public int getType() {
        return type;
    }

    /**
     * Reads state, which the mapper set from iend, so 1 means settled.
     */
    public int getSettleState() {
        return state;
    }
}
