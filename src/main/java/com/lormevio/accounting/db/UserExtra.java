/*
 * Holds one row of per-user settings in bk_user_extra, keyed by user id, and carries it across
 * Parcels. The current account book is either a BooksType or a ShareBooks reference, chosen by a
 * flag. Gesture and fingerprint lock switches are packed into bits of one int, and a trailing plus
 * on the stored tree time marks the watered state. Selected fund ids are kept as a comma list or
 * the word all, and the form books and members lists are stored as Java-serialized byte arrays.
 * The setters keep these paired fields consistent, so state should change through them rather than
 * field by field.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.util.FingerprintHelper;
import com.lormevio.accounting.util.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

@DatabaseTable(tableName = "bk_user_extra")
@Since(version = 1.8)
public class UserExtra implements Parcelable {
    public static final String C_USER_ID = "cuserid";

    public static final String C_LOCK_PWD = "cpwd";
    public static final String C_LOCK_PWD_STATE = "cpwdstate";
    public static final String C_LOCK_PWD_SHOW_PATH = "cpwdshowpath";

    public static final String C_BOOKS_TYPE = "cbookstype";

    public static final String C_LAST_EMAIL = "clastemail";

    public static final String C_OFFLINE_SYNC_VER = "cofflinever";

    @Since(version = 1.9)
    public static final String C_TREE_GIF_URL = "treegifurl";
    @Since(version = 1.9)
    public static final String C_TREE_URL = "treeurl";
    @Since(version = 1.9)
    public static final String C_TREE_TIME = "treetime";
    @Since(version = 1.9)
    public static final String C_TREE_DAYS = "treedays";
    @Since(version = 2.0)
    public static final String C_SUGGEST_LATEST_REPLY_DATE = "lastReplyDate";
    @Since(version = 2.5)
    public static final String C_SHARE_BOOK = "sharebook";
    @Since(version = 2.5)
    public static final String C_CUR_IS_SHARE_BOOK = "curissharebook";
    @Since(version = 2.6)
    public static final String C_SEL_FUND_IDS = "selfundids";
    @Since(version = 2.9)
    public static final String C_USER_LEVEL = "ilevel";
    @Since(version = 2.9)
    public static final String C_TOTAL_DAYS = "integral";
    @Since(version = 2.9)
    public static final String C_BEANS = "igod";
    @Since(version = 3.0)
    public static final String C_FUND_EYE_OPEN = "fundeyestate";
    @Since(version = 3.1)
    public static final String C_FUND_EXPEND = "cfundexpend";
    @Since(version = 3.1)
    public static final String C_FUND_SHOW = "cfundshow";
    @Since(version = 3.2)
    public static final String C_FORM_BOOKS = "formBooks";
    @Since(version = 3.2)
    public static final String C_FORM_MEMBERS = "formMembers";
    @Since(version = 3.2)
    public static final String C_FORM_ST_BILL = "formShowPie";

    /**
     * Primary key. Both public constructors set it and use it to build a default BooksType.
     */
    @DatabaseField(columnName = C_USER_ID, id = true)
    private String userId;

    // foreign指明账本外表（book）;foreignAutoRefresh设置为true后，本表查询时会联动book
    @DatabaseField(columnName = C_BOOKS_TYPE, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private BooksType curBooksType;

    /**
     * Meant to be set only while a share book is current. setCurSharebook and setCurBooksType each
     * clear the other reference.
     */
    @DatabaseField(columnName = C_SHARE_BOOK, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private ShareBooks shareBooks;

    /**
     * 1 means shareBooks is the current book and 0 means curBooksType is. getAccountBook reads
     * this flag to pick one.
     */
    @DatabaseField(columnName = C_CUR_IS_SHARE_BOOK, defaultValue = "0")
    private int currentIsShareBook = 0;

    //保存手势密码
    @DatabaseField(columnName = C_LOCK_PWD)
    private String lockPwd;

    //密码开关，第0位为手势密码，第1位为指纹密码
    @DatabaseField(columnName = C_LOCK_PWD_STATE, defaultValue = "0")
    private int lockPwdState = 0;

    //保存手势密码默认显示界面
    @DatabaseField(columnName = C_LOCK_PWD_SHOW_PATH, defaultValue = "1")
    private int lockPwdShowPath = 1;

    //最后登录账户
    @DatabaseField(columnName = C_LAST_EMAIL)
    private String lastEmail;

    //离线同步版本
    @DatabaseField(columnName = C_OFFLINE_SYNC_VER)
    private long offLineSyncVer;

    //保存获取的树木成长的gif地址
    @DatabaseField(columnName = C_TREE_GIF_URL)
    private String treeGifUrl;

    //保存获取的地址
    @DatabaseField(columnName = C_TREE_URL)
    private String treeUrl;

    //保存最新一次的浇水的时间，末尾带+表示已经浇水
    @DatabaseField(columnName = C_TREE_TIME)
    private String treeTime;

    //保存累计浇水天数
    @DatabaseField(columnName = C_TREE_DAYS, defaultValue = "0")
    private int treeDays;

    //意见反馈最后一次回复时间
    @DatabaseField(columnName = C_SUGGEST_LATEST_REPLY_DATE, defaultValue = "0")
    private long latestReplyDate;

    /**
     * Holds either a comma-separated id list or the value all. appendFundId refuses to add to all.
     */
    @DatabaseField(columnName = C_SEL_FUND_IDS, defaultValue = "all")
    private String fundIds = "all";

    @DatabaseField(columnName = C_USER_LEVEL, defaultValue = "1")
    private int userLevel;

    @DatabaseField(columnName = C_TOTAL_DAYS)
    private int totalDays;

    @DatabaseField(columnName = C_BEANS)
    private int userBeans;

    @DatabaseField(columnName = C_FUND_EYE_OPEN, defaultValue = "1")
    private boolean fundEyeOpen = true;

    @DatabaseField(columnName = C_FUND_EXPEND)
    private boolean fundExpend = true;

    @DatabaseField(columnName = C_FUND_SHOW, defaultValue = "0")
    private int fundShow;

    /**
     * Java-serialized ArrayList written by setFormBooks. It is byte[0] when the list given was
     * empty or null.
     */
    @DatabaseField(columnName = C_FORM_BOOKS, dataType = DataType.BYTE_ARRAY)
    private byte[] formBooks;

    @DatabaseField(columnName = C_FORM_MEMBERS, dataType = DataType.BYTE_ARRAY)
    private byte[] formMembers;

    /**
     * Both the field initialiser and the column default make this true, for new objects and for
     * rows saved without a value.
     */
    @DatabaseField(columnName = C_FORM_ST_BILL, defaultValue = "1")
    private boolean formShowPieView = true;

    private UserExtra() {
    }

    /**
     * Starts with a BooksType made from the user id, so right after construction the current book
     * is a books type and the share flag is 0.
     */
    public UserExtra(User user) {
        this.userId = user.getUserId();
        this.curBooksType = new BooksType(this.userId);
    }

    public UserExtra(String uid) {
        this.userId = uid;
        this.curBooksType = new BooksType(this.userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match the Parcel constructor field for field. Booleans travel as the ints 1 and 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(lockPwd);
        dest.writeInt(lockPwdState);
        dest.writeInt(lockPwdShowPath);
        dest.writeParcelable(curBooksType, flags);
        dest.writeString(lastEmail);
        dest.writeLong(offLineSyncVer);
        dest.writeString(treeGifUrl);
        dest.writeString(treeUrl);
        dest.writeString(treeTime);
        dest.writeInt(treeDays);
        dest.writeLong(latestReplyDate);
        dest.writeParcelable(shareBooks, flags);
        dest.writeInt(currentIsShareBook);
        dest.writeString(fundIds);
        dest.writeInt(userLevel);
        dest.writeInt(totalDays);
        dest.writeInt(userBeans);
        dest.writeInt(fundEyeOpen ? 1 : 0);
        dest.writeInt(fundExpend ? 1 : 0);
        dest.writeInt(fundShow);

        // Each array is preceded by its length so the reader can allocate an array of exactly that
        // size before readByteArray fills it. A null array is sent as length 0.
        dest.writeInt(formBooks == null ? 0 : formBooks.length);
        dest.writeByteArray(formBooks == null ? new byte[0] : formBooks);

        dest.writeInt(formMembers == null ? 0 : formMembers.length);
        dest.writeByteArray(formMembers == null ? new byte[0] : formMembers);

        dest.writeInt(formShowPieView ? 1 : 0);
    }

    /**
     * Reads in exactly the order writeToParcel writes. An int of 1 maps back to true and anything
     * else to false.
     */
    protected UserExtra(Parcel in) {
        userId = in.readString();
        lockPwd = in.readString();
        lockPwdState = in.readInt();
        lockPwdShowPath = in.readInt();
        curBooksType = in.readParcelable(BooksType.class.getClassLoader());
        lastEmail = in.readString();
        offLineSyncVer = in.readLong();
        treeGifUrl = in.readString();
        treeUrl = in.readString();
        treeTime = in.readString();
        treeDays = in.readInt();
        latestReplyDate = in.readLong();
        shareBooks = in.readParcelable(ShareBooks.class.getClassLoader());
        currentIsShareBook = in.readInt();
        fundIds = in.readString();
        userLevel = in.readInt();
        totalDays = in.readInt();
        userBeans = in.readInt();
        fundEyeOpen = in.readInt() == 1;
        fundExpend = in.readInt() == 1;
        fundShow = in.readInt();

        // A null array on the writing side arrives here as an empty array, not as null.
        formBooks = new byte[in.readInt()];
        in.readByteArray(formBooks);

        formMembers = new byte[in.readInt()];
        in.readByteArray(formMembers);

        formShowPieView = in.readInt() == 1;
    }

    public static final Creator<UserExtra> CREATOR = new Creator<UserExtra>() {
        @Override
        public UserExtra createFromParcel(Parcel in) {
            return new UserExtra(in);
        }

        @Override
        public UserExtra[] newArray(int size) {
            return new UserExtra[size];
        }
    };

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean hasGesturePwd() {
        // Bit 0 of lockPwdState is the gesture switch. It only counts when a gesture string is
        // also stored.
        return (lockPwdState & 1) == 1 && !TextUtils.isEmpty(lockPwd);
    }

    public boolean hasFingerPwd(Context context) {
        // Bit 1 is the fingerprint switch, and it counts only while FingerprintHelper reports
        // status 1. For example, state 3 (binary 11) with a stored gesture and that status makes
        // both checks true.
        return ((lockPwdState >> 1) & 1) == 1 && FingerprintHelper.getStatus(context) == 1;
    }

    public void setGesturePwd(String gesturePwd) {
        // An empty or null pattern clears bit 0 and drops the stored pattern, leaving bit 1 as it
        // was. For example, state 3 becomes 2.
        if (TextUtils.isEmpty(gesturePwd)) {
            this.lockPwdState &= ~(1);
            this.lockPwd = null;
        } else {
            this.lockPwdState |= 1;
            this.lockPwd = gesturePwd;
        }
    }

    public void setHasFingerPwd(Context context, boolean hasFingerPwd) {
        // The bit is set only when the helper reports status 1 at call time. Otherwise it is
        // cleared even if hasFingerPwd is true.
        if (FingerprintHelper.getStatus(context) == 1
                && hasFingerPwd) {
            this.lockPwdState |= (1 << 1);
        } else {
            this.lockPwdState &= ~(1 << 1);
        }
    }

    public String getGesturePwd() {
        return lockPwd;
    }

    public void setAccountBook(AccountBook accountBook) {
        // Types other than BooksType and ShareBooks, and null, are ignored and leave the current
        // book as it was.
        if (accountBook instanceof BooksType) {
            setCurBooksType((BooksType) accountBook);
        } else if (accountBook instanceof ShareBooks) {
            setCurSharebook((ShareBooks) accountBook);
        }
    }

    public AccountBook getAccountBook() {
        // If the flagged reference is null, this falls back to a fresh BooksType for this user,
        // stores it and resets the flag to 0. Callers therefore always get a non-null book, and
        // the fallback is persisted if the object is saved.
        AccountBook result = currentIsShareBook == 1 ? shareBooks : curBooksType;
        if (result == null) {
            curBooksType = new BooksType(this.userId);
            result = curBooksType;
            currentIsShareBook = 0;
        }
        return result;
    }

    public BooksType getCurBooksType() {
        // 由于是外键，出来的将是个对象，而不是一个id
        return this.curBooksType;
    }

    public void setCurBooksType(BooksType curBooksType) {
        // Selecting a books type clears the share book and the flag, so only one reference is
        // current.
        this.curBooksType = curBooksType;
        this.shareBooks = null;
        this.currentIsShareBook = 0;
    }

    public void setCurSharebook(ShareBooks shareBooks) {
        // The mirror of setCurBooksType: the books type is cleared and the flag set to 1.
        this.shareBooks = shareBooks;
        this.curBooksType = null;
        this.currentIsShareBook = 1;
    }

    public ShareBooks getCurShareBooks() {
        return this.shareBooks;
    }

    public boolean isShareBook() {
        return this.currentIsShareBook == 1;
    }

    public String getLastEmail() {
        return lastEmail;
    }

    public void setLastEmail(String lastEmail) {
        this.lastEmail = lastEmail;
    }

    public long getOffLineSyncVer() {
        return offLineSyncVer;
    }

    public void setOffLineSyncVer(long offLineSyncVer) {
        this.offLineSyncVer = offLineSyncVer;
    }

    public int getLockPwdShowPath() {
        return lockPwdShowPath;
    }

    public void setLockPwdShowPath(int lockPwdShowPath) {
        this.lockPwdShowPath = lockPwdShowPath;
    }

    public int getTreeDays() {
        return treeDays;
    }

    public void setTreeDays(int treeDays) {
        this.treeDays = treeDays;
    }

    public String getTreeTime() {
        if (treeTime == null) {
            return null;
        } else {
            // Strips the trailing + watered marker, so a stored "T+" returns "T" and a null stays
            // null.
            return treeTime.endsWith("+") ? treeTime.substring(0, treeTime.length() - 1) : treeTime;
        }
    }

    public boolean getTodayHasWater() {
        return treeTime != null && treeTime.endsWith("+");
    }

    public void setTodayHasWater(boolean hasWater) {
        // Does nothing when no time is stored or when the marker already matches the request.
        // Otherwise it appends or removes the trailing +, so "T" with true becomes "T+".
        if (treeTime == null) {
            return;
        }
        boolean hasWa = treeTime.endsWith("+");
        if (hasWater == hasWa) {
            return;
        }
        String newVal;
        if (hasWater) {
            newVal = treeTime + "+";
        } else if (hasWa) {
            newVal = treeTime.substring(0, treeTime.length() - 1);
        } else {
            return;
        }
        treeTime = newVal;
    }

    public void setTreeTime(String treeTime) {
        // Compares against the value without its marker, so setting the same time keeps a + that
        // is already stored. A different time replaces the whole value and so clears the watered
        // mark; for example, stored "T+" set to "U" becomes "U".
        String other = getTreeTime();
        if (TextUtils.equals(other, treeTime)) {
            return;
        } else {
            this.treeTime = treeTime;
        }
    }

    public String getTreeGifUrl() {
        return treeGifUrl;
    }

    public void setTreeGifUrl(String treeGifUrl) {
        this.treeGifUrl = treeGifUrl;
    }

    public String getTreeUrl() {
        return treeUrl;
    }

    public void setTreeUrl(String treeUrl) {
        this.treeUrl = treeUrl;
    }

    public long getLatestReplyDate() {
        return latestReplyDate;
    }

    public void setLatestReplyDate(long latestReplyDate) {
        this.latestReplyDate = latestReplyDate;
    }

    public String getFundIds() {
        return fundIds;
    }

    public void setFundIds(String fundIds) {
        this.fundIds = fundIds;
    }

    public boolean appendFundId(String fundId) {
        // Returns true only when the list changed. An empty list takes the id as it is, and all is
        // left alone. Otherwise both sides are wrapped in commas so that partial matches are not
        // taken as hits; for example, "a,bc" plus "b" checks ",a,bc," for ",b," and becomes
        // "a,bc,b".
        if (TextUtils.isEmpty(fundIds)) {
            fundIds = fundId;
            return true;
        } else if ("all".equals(fundIds)) {
            return false;
        } else if (!("," + fundIds + ",").contains("," + fundId + ",")) {
            fundIds = fundIds + "," + fundId;
            return true;
        } else {
            return false;
        }
    }

    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    public int getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(int totalDays) {
        this.totalDays = totalDays;
    }

    public int getUserBeans() {
        return userBeans;
    }

    public void setUserBeans(int userBeans) {
        this.userBeans = userBeans;
    }

    public boolean isFundEyeOpen() {
        return fundEyeOpen;
    }

    public void setFundEyeOpen(boolean fundEyeOpen) {
        this.fundEyeOpen = fundEyeOpen;
    }

    public boolean isFundExpend() {
        return fundExpend;
    }

    public void setFundExpend(boolean fundExpend) {
        this.fundExpend = fundExpend;
    }

    public int getFundShow() {
        return fundShow;
    }

    public void setFundShow(int fundShow) {
        this.fundShow = fundShow;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<AccountBook> getFormBooks() {
        // Returns null when the bytes cannot be read back. This includes a list never stored (null
        // bytes) and an empty list saved as byte[0], because an empty stream has no serialization
        // header.
        try {
            ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(formBooks));
            Object o = inputStream.readObject();
            return (ArrayList<AccountBook>) o;
        } catch (Exception e) {
            Log.e("---", "deSerialize formBooks failed!");
            return null;
        }
    }

    public void setFormBooks(ArrayList<AccountBook> formBooks) {
        try {
            // Null and empty lists are stored as byte[0]. On a serialization error the previous
            // bytes stay in place and only a log line records it.
            if (formBooks == null || formBooks.size() == 0) {
                this.formBooks = new byte[0];
            } else {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                ObjectOutputStream outputStream1 = new ObjectOutputStream(outputStream);
                outputStream1.writeObject(formBooks);
                this.formBooks = outputStream.toByteArray();
            }
        } catch (Exception e) {
            Log.e("---", "Serialize formBooks failed!");
        }
    }

    @SuppressWarnings("unchecked")
    public ArrayList<FormMember> getFormMembers() {
        // Decodes the same way as getFormBooks, with the same null result for missing, empty or
        // unreadable data.
        try {
            ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(formMembers));
            Object o = inputStream.readObject();
            return (ArrayList<FormMember>) o;
        } catch (Exception e) {
            Log.e("---", "deSerialize formMembers failed!");
            return null;
        }
    }

    public void setFormMembers(ArrayList<FormMember> formMembers) {
        try {
            // Mirrors setFormBooks: an empty or null list becomes byte[0], and a failed write
            // keeps the old bytes.
            if (formMembers == null || formMembers.size() == 0) {
                this.formMembers = new byte[0];
            } else {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                ObjectOutputStream outputStream1 = new ObjectOutputStream(outputStream);
                outputStream1.writeObject(formMembers);
                this.formMembers = outputStream.toByteArray();
            }
        } catch (Exception e) {
            Log.e("---", "Serialize formMembers failed!");
        }
    }

    public boolean isFormShowPieView() {
        return formShowPieView;
    }

    public void setFormShowPieView(boolean formShowPieView) {
        this.formShowPieView = formShowPieView;
    }
}
