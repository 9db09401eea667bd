/*
 * Turns rows of raw charge queries into list items. getRowMapper returns an ORMLite mapper that
 * walks each row's columns by name and fills a fresh item, and the getters then serve list
 * screens, several of them under two names. The view type is the one field a caller sets
 * afterwards, since no column maps to it.
 */
package com.lormevio.accounting.data;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.DatabaseResultsMapper;
import com.j256.ormlite.support.DatabaseResults;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.util.DateUtil;

import java.sql.SQLException;
import java.util.Date;

/**
 * One charge as a list shows it: the bk_user_charge row with its bill type's name, icon and
 * colour. Built from raw queries by getRowMapper.
 */
public class ChargeItemData implements ExpenseItem {

    private String chargeId;
    private String billId;
    private String booksId;
    private String userId;
    private String typeId;
    private int dataType;
    private Date date;
    private double money;
    private String memo;
    private String imageUrl;
    private String typeName;
    private String typeIcon;
    private String typeColor;
    private int type;
    private String recordTime;
    private String extraText;
    private String settleId;
    private String shareInfo;
    private int viewType;
    private String expenseFlag;
    private String expenseName;

    /**
     * Reads the columns it knows by name, in any order, and leaves the others at their defaults:
     * ichargeid, ibillid, cbooksid, cuserid, cid (the linked record: loan, product, expense or
     * project id), ichargetype, cbilldate (yyyy-MM-dd), imoney, cmemo, cimgurl, cname, cicoin,
     * ccolor, itype (0 income, 1 expense), and the aliases recordtime, extratext, settleid and
     * shareinfo. The money is read as a number: a cursor's text of a double keeps six digits.
     */
    public static DatabaseResultsMapper<ChargeItemData> getRowMapper(Context context) {
        // Builds a new mapper on each call; the mapper keeps no state between rows, so each mapRow
        // starts from an empty item.
        return new DatabaseResultsMapper<ChargeItemData>() {
            @Override
            public ChargeItemData mapRow(DatabaseResults results) throws SQLException {
                ChargeItemData item = new ChargeItemData();
                String[] columnNames = results.getColumnNames();
                // Walks the columns by index, so if two columns share a name, the later one wins.
                for (int i = 0; i < columnNames.length; i++) {
                    // Every column is read as text first, including imoney, which is read again as
                    // a double below.
                    String v = results.getString(i);
                    // Names are lowercased, so ICHARGEID and ichargeid reach the same case; a
                    // column not listed falls to default and is skipped.
                    switch (columnNames[i].toLowerCase()) {
                        case "ichargeid":
                            item.chargeId = v;
                            break;
                        case "ibillid":
                            item.billId = v;
                            break;
                        case "cbooksid":
                            item.booksId = v;
                            break;
                        case "cuserid":
                            item.userId = v;
                            break;
                        case "cid":
                            item.typeId = v;
                            break;
                        case "ichargetype":
                            // Null or empty text gives 0, while text that is not a whole number,
                            // such as 7.0, throws NumberFormatException out of mapRow. For
                            // example, 7 gives dataType 7, a product charge.
                            item.dataType = TextUtils.isEmpty(v) ? 0 : Integer.parseInt(v);
                            break;
                        case "cbilldate":
                            // Null or empty text leaves the date null; any other text goes to
                            // DateUtil.parseDate as yyyy-MM-dd.
                            item.date = TextUtils.isEmpty(v) ? null : DateUtil.parseDate(v);
                            break;
                        case "imoney":
                            item.money = results.getDouble(i);
                            break;
                        case "cmemo":
                            item.memo = v;
                            break;
                        case "cimgurl":
                            item.imageUrl = v;
                            break;
                        case "cname":
                            item.typeName = v;
                            break;
                        case "cicoin":
                            item.typeIcon = v;
                            break;
                        case "ccolor":
                            item.typeColor = v;
                            break;
                        case "itype":
                            // Parsed like ichargetype: null or empty text gives 0, which getType
                            // treats as income.
                            item.type = TextUtils.isEmpty(v) ? 0 : Integer.parseInt(v);
                            break;
                        case "recordtime":
                            item.recordTime = v;
                            break;
                        case "extratext":
                            item.extraText = v;
                            break;
                        case "settleid":
                            item.settleId = v;
                            break;
                        case "shareinfo":
                            item.shareInfo = v;
                            break;
                        default:
                            break;
                    }
                }
                // Returned even when no column matched, with every field left at its default.
                return item;
            }
        };
    }

    public String getChargeId() {
        return chargeId;
    }

    public String getBillId() {
        return billId;
    }

    public String getBooksId() {
        return booksId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The id of the record the charge belongs to (cid).
     */
    public String getTypeId() {
        return typeId;
    }

    /**
     * Returns the same cid value as getTypeId, read with its project meaning.
     */
    public String getProjectId() {
        return typeId;
    }

    /**
     * Where the charge comes from (ichargetype): 2 loan, 7 product, 8 expense, 9 expense project.
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * An alias of getDataType.
     */
    public int getSourceType() {
        return dataType;
    }

    /**
     * Null when the row had no cbilldate column or an empty one.
     */
    public Date getDate() {
        return date;
    }

    /**
     * 0.0 when the query selected no imoney column.
     */
    public double getMoney() {
        return money;
    }

    public String getMemo() {
        return memo;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getTypeIcon() {
        return typeIcon;
    }

    /**
     * An alias of getTypeIcon.
     */
    public String getIcon() {
        return typeIcon;
    }

    public String getTypeColor() {
        return typeColor;
    }

    /**
     * An alias of getTypeColor.
     */
    public String getColor() {
        return typeColor;
    }

    /**
     * 0 for income, which shows positive; anything else is money out.
     */
    public int getType() {
        return type;
    }

    /**
     * An alias of getType.
     */
    public int getMoneyType() {
        return type;
    }

    /**
     * The row's view type, as getKindType: 1 for a transfer's halves and fees.
     */
    public int getInOutType() {
        return viewType;
    }

    public String getRecordTime() {
        return recordTime;
    }

    public String getExtraText() {
        return extraText;
    }

    public String getSettleId() {
        return settleId;
    }

    public String getShareInfo() {
        return shareInfo;
    }

    /**
     * The row kind a fund account's detail list draws (FundAccountDetailPresenter.TYPE_*).
     */
    public int getKindType() {
        return viewType;
    }

    /**
     * The mapper never sets viewType, so getKindType and getInOutType give 0 until this is called.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setExpenseFlag(String expenseFlag) {
        this.expenseFlag = expenseFlag;
    }

    public void setExpenseName(String expenseName) {
        this.expenseName = expenseName;
    }
}
