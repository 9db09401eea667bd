/*
 * Holds one charge row of bk_user_charge and maps it three ways: to its columns through ORMLite,
 * to JSON through jsoniter, and to a Parcel. The field-level JSON mapping ignores the fund account
 * and the bill date. foreignToJson writes them and foreignFromJson reads them, so the fund account
 * travels as its id and the date as a day string. The bill type, member charges and account book
 * have no column and no JSON key; they exist only in memory and in the Parcel. setUserBillType
 * keeps billId in step with the attached bill type.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.util.DateUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.annotation.JsonUnwrapper;
import com.jsoniter.annotation.JsonWrapper;
import com.jsoniter.output.JsonStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 流水: one income, expense or transfer record. Charges made together (a transfer, a loan ...)
 * share an id prefix and end in "_" and their bill id.
 */
@DatabaseTable(tableName = "bk_user_charge")
public class UserCharge implements Parcelable, Cloneable {

    /**
     * TransferChargeFixer finds a charge's partner by cutting the last character of this id and
     * adding the other bill id. That relies on one-character bill ids such as 3 and 4.
     */
    public static final String C_CHARGE_ID = "ichargeid";

    public static final String C_USER_ID = "cuserid";

    /**
     * Named ibillid here but cbillid in UserBillType; UserBillTypeFixer matches the two columns.
     */
    public static final String C_BILL_ID = "ibillid";

    /**
     * Used twice: as the foreign-key column of fundAccount and as the JSON key that foreignToJson
     * writes.
     */
    public static final String C_FUNS_ID = "ifunsid";

    public static final String C_BOOKS_ID = "cbooksid";

    public static final String C_MONEY = "imoney";

    /**
     * The bill date column. In JSON the same key is written by foreignToJson and read by
     * foreignFromJson.
     */
    public static final String C_BILL_DATE = "cbilldate";

    /**
     * The time of day, "HH:mm".
     */
    public static final String C_DETAIL_DATE = "cdetaildate";

    public static final String C_CLIENT_ADD_DATE = "clientadddate";

    public static final String C_IMG_URL = "cimgurl";

    public static final String C_THUMB_URL = "thumburl";

    public static final String C_MEMO = "cmemo";

    /**
     * What made the charge: 0 the user, 1 an AutoConfig, 2 a loan, 3 a credit repayment, 5 a
     * transfer cycle, 6 a share book, 7 a finance product, 8 an expense claim, 9 an expense
     * project, 10 a balance change. cid holds the id of that record.
     */
    public static final String C_CHARGE_TYPE = "ichargetype";

    /**
     * The same string as UserBillType.C_ID, but here it holds, as text, the id of the record named
     * by the charge type, not a local numeric key.
     */
    public static final String C_TYPE_ID = "cid";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * The primary key is supplied by the caller; it is not generated.
     */
    @DatabaseField(columnName = C_CHARGE_ID, id = true)
    @JsonProperty(C_CHARGE_ID)
    private String chargeId;

    @DatabaseField(columnName = C_USER_ID, index = true)
    @JsonProperty(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_BILL_ID)
    @JsonProperty(C_BILL_ID)
    private String billId;

    /**
     * Only the account's id is stored in the column. foreignAutoRefresh makes ORMLite load the
     * full account row each time a charge is read, one extra query per charge.
     */
    @DatabaseField(columnName = C_FUNS_ID, foreign = true, foreignAutoRefresh = true, index = true)
    @JsonIgnore
    private FundAccount fundAccount;

    @DatabaseField(columnName = C_BOOKS_ID)
    @JsonProperty(C_BOOKS_ID)
    private String booksId;

    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @JsonProperty(C_MONEY)
    private double money;

    /**
     * The day format drops the time of day, which is kept in detailTime. Indexed for queries by
     * date.
     */
    @DatabaseField(columnName = C_BILL_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd", index = true)
    @JsonIgnore
    private Date date;

    @DatabaseField(columnName = C_DETAIL_DATE)
    @JsonProperty(C_DETAIL_DATE)
    private String detailTime;

    @DatabaseField(columnName = C_CLIENT_ADD_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_CLIENT_ADD_DATE)
    private Date clientAddDate;

    @DatabaseField(columnName = C_IMG_URL)
    @JsonProperty(C_IMG_URL)
    private String imgUrl;

    @DatabaseField(columnName = C_THUMB_URL)
    @JsonProperty(C_THUMB_URL)
    private String imgThumbUrl;

    @DatabaseField(columnName = C_MEMO)
    @JsonProperty(C_MEMO)
    private String memo;

    @DatabaseField(columnName = C_CHARGE_TYPE, defaultValue = "0")
    @JsonProperty(C_CHARGE_TYPE)
    private int type;

    @DatabaseField(columnName = C_TYPE_ID)
    @JsonProperty(C_TYPE_ID)
    private String typeId;

    @DatabaseField(columnName = C_VERSION)
    @JsonProperty(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @JsonProperty(C_OPERATOR_TYPE)
    private int operationType;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @JsonProperty(C_UPDATE_TIME)
    private Date updateTime;

    /**
     * The next three have no column: readers attach them after a query.
     */
    @JsonIgnore
    private UserBillType userBillType;

    /**
     * Kept as an ArrayList by setMemberCharges and by the Parcel constructor.
     */
    @JsonIgnore
    private List<MemberCharge> memberCharges;

    @JsonIgnore
    private AccountBook accountBook;

    public UserCharge() {
    }

    public UserCharge(String chargeId) {
        this.chargeId = chargeId;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. The nested fund account, bill type
     * and account book are rebuilt as new objects, not shared with the sender.
     */
    protected UserCharge(Parcel in) {
        chargeId = in.readString();
        userId = in.readString();
        billId = in.readString();
        fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        booksId = in.readString();
        money = in.readDouble();
        date = readDate(in);
        detailTime = in.readString();
        clientAddDate = readDate(in);
        imgUrl = in.readString();
        imgThumbUrl = in.readString();
        memo = in.readString();
        type = in.readInt();
        typeId = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        updateTime = readDate(in);
        userBillType = in.readParcelable(UserBillType.class.getClassLoader());
        // Returns an ArrayList, or null when writeTypedList was given null, so the list stays in
        // the form setMemberCharges keeps.
        memberCharges = in.createTypedArrayList(MemberCharge.CREATOR);
        accountBook = in.readParcelable(AccountBook.class.getClassLoader());
    }

    /**
     * -1 stands for a null date; writeToParcel writes it for each null Date field.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    public static final Creator<UserCharge> CREATOR = new Creator<UserCharge>() {
        @Override
        public UserCharge createFromParcel(Parcel in) {
            return new UserCharge(in);
        }

        @Override
        public UserCharge[] newArray(int size) {
            return new UserCharge[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chargeId);
        dest.writeString(userId);
        dest.writeString(billId);
        dest.writeParcelable(fundAccount, flags);
        dest.writeString(booksId);
        dest.writeDouble(money);
        // Each Date goes as epoch milliseconds, with -1 for null, matching readDate.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(detailTime);
        dest.writeLong(clientAddDate == null ? -1 : clientAddDate.getTime());
        dest.writeString(imgUrl);
        dest.writeString(imgThumbUrl);
        dest.writeString(memo);
        dest.writeInt(type);
        dest.writeString(typeId);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
        dest.writeParcelable(userBillType, flags);
        dest.writeTypedList(memberCharges);
        dest.writeParcelable(accountBook, flags);
    }

    /**
     * Writes the fund account as its id and the bill date in DateUtil's day format.
     */
    @JsonUnwrapper
    public void foreignToJson(JsonStream stream) throws IOException {
        // jsoniter calls this while writing the object, and these two fields join the ones written
        // from the annotated fields. writeMore puts the comma between the two. A null fund account
        // or date is written as JSON null.
        stream.writeObjectField(C_FUNS_ID);
        stream.writeVal(fundAccount == null ? null : fundAccount.getFundId());
        stream.writeMore();
        stream.writeObjectField(C_BILL_DATE);
        stream.writeVal(date == null ? null : DateUtil.getDateFormat().format(date));
    }

    @JsonWrapper
    public void foreignFromJson(@JsonProperty(C_FUNS_ID) String fundId,
                                @JsonProperty(C_BILL_DATE) String date) {
        // Only a FundAccount made from the id. Nothing is read from the database here, so the
        // account's other fields are whatever that constructor sets.
        fundAccount = fundId == null ? null : new FundAccount(fundId);
        this.date = date == null ? null : DateUtil.parseDate(date);
    }

    /**
     * A shallow copy: the fund account, bill type and member charges are shared.
     */
    @Override
    public UserCharge clone() {
        // The memberCharges list is shared, so adding to it through the clone also changes the
        // original; give the clone its own list with setMemberCharges. The AssertionError can't be
        // reached, since the class implements Cloneable.
        try {
            return (UserCharge) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A bill id shorter than 4 characters is one of the app's special categories, which have no
     * members and are the same in every book.
     */
    public boolean isSpecialTypeCharge() {
        // Same rule as UserBillType.isSpecialBill: false for a null id, true for 3 or 29.
        return billId != null && billId.length() < 4;
    }

    public String getChargeId() {
        return chargeId;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(String detailTime) {
        this.detailTime = detailTime;
    }

    public Date getClientAddDate() {
        return clientAddDate;
    }

    public void setClientAddDate(Date clientAddDate) {
        this.clientAddDate = clientAddDate;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgThumbUrl() {
        return imgThumbUrl;
    }

    public void setImgThumbUrl(String imgThumbUrl) {
        this.imgThumbUrl = imgThumbUrl;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    /**
     * No getter; the version reaches the database and JSON only through the field mapping.
     */
    public void setVersion(long version) {
        this.version = version;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public UserBillType getUserBillType() {
        return userBillType;
    }

    public void setUserBillType(UserBillType userBillType) {
        this.userBillType = userBillType;
        // Also overwrites billId, and a null bill type clears it. To keep a billId that differs
        // from the type's, call setBillId after this.
        this.billId = userBillType != null ? userBillType.getBillId() : null;
    }

    public Collection<MemberCharge> getMemberCharges() {
        return memberCharges;
    }

    /**
     * Keeps a copy in an ArrayList, so that callers can add to it and cast it to ArrayList.
     */
    public void setMemberCharges(Collection<MemberCharge> memberCharges) {
        // Later changes to the caller's collection don't show here. getMemberCharges hands out
        // this internal list, though, so changes made through it do.
        this.memberCharges = memberCharges == null ? null : new ArrayList<>(memberCharges);
    }

    public AccountBook getAccountBook() {
        return accountBook;
    }

    public void setAccountBook(AccountBook accountBook) {
        this.accountBook = accountBook;
    }
}
