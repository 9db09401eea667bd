/*
 * Holds shared constants (string keys, table names, URLs, time spans) and the server domain chosen
 * at runtime. setDomain saves a new base URL under SP_DOMAIN_CONFIG and rebuilds the Retrofit
 * client through JZApp. getDomain and getHttpDomain read that saved value back, fall back to the
 * built-in hosts when it is empty or does not start with "http", and ignore it whenever
 * BuildDefaults.crashReportingEnabled is true. prizeUrl is the one field computed from that
 * runtime state, so its value is fixed when the class is first initialized.
 */
package com.lormevio.accounting.util;

import android.text.TextUtils;

import com.lormevio.accounting.BuildDefaults;
import com.lormevio.accounting.jz.JZApp;

@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
public final class AppConfig {
    public static final String SIGN_SALT = "YOUR_SIGN_SALT";

    public static final String PARAM_FORCE_UPDATE = "forceUpdate";
    public static final String PARAM_FORCE_UPDATE_VER = "forceUpdateVer";
    public static final String PARAM_FORCE_UPDATE_URL = "forceUpdateUrl";
    public static final String PARAM_FORCE_UPDATE_MSG = "forceUpdateMsg";
    public static final String PARAM_REMIND_OPEN_GESTURE = "remindOpenGesture";

    // These are plain string identifiers, and the string value is what gets stored and looked up,
    // not the constant's name. SP_DOMAIN_CONFIG is the one this class itself passes to SpUtils, in
    // setDomain, getDomain and getHttpDomain.
    public static final String SP_START_BG1 = "SP_START_BG1";
    public static final String SP_START_TEXTIMG = "SP_START_TEXTIMG";
    public static final String SP_START_LOTTIE = "SP_START_LOTTIE";
    public static final String SP_START_VERSION = "SP_START_VERSION";
    public static final String SP_LOVE_PRISE_DOT = "SP_LOVE_PRISE_DOT";


    public static final String SP_START_DATE = "SP_START_DATE";
    public static final String SP_NO_LOGIN_USER_CREATE_DATE = "SP_NO_LOGIN_USER_CREATE_DATE";
    public static final String SP_KEY_UPDATE_HINT_TIME = "SP_KEY_UPDATE_HINT_TIME";

    public static final String SP_KEY_SYNC_ALL_NET = "SP_KEY_SYNC_ALL_NET";
    public static final String SP_LAST_LOGOUT = "SP_LAST_LOGOUT";
    public static final String SP_KEY_LAST_CHOOSE_FUND_ID = "SP_KEY_LAST_CHOOSE_FUND_ID";
    public static final String SP_KEY_CONTACT_SUGGEST = "SP_KEY_CONTACT_SUGGEST";
    public static final String KEY_MQGID = "mqgid";
    public static final String KEY_TELEPHONE = "telephone";

    public static final String SP_INVITATION_STATE = "SP_INVITATION_STATE";
    public static final String SP_INVITATION_URL = "SP_INVITATION_URL";
    public static final String SP_INVITATION_SHOW_TIME = "SP_INVITATION_SHOW_TIME";
    // The stored key ends in "1" while the constant's name does not, so always refer to it through
    // the constant rather than retyping the name as a string.
    public static final String SP_FORCE_USE_TRANS_STATUS = "SP_FORCE_USE_TRANS_STATUS1";
    public static final String SP_LATEST_MESSAGE_AID = "SP_LATEST_MESSAGE_AID";
    public static final String SP_JOIN_QQ_GROUP_KEY = "SP_JOIN_QQ_GROUP_KEY";

    public static final String SP_LAST_HEAD_ID = "SP_LAST_HEAD_ID";
    public static final String SP_TEMP_LAST_HEAD_ID = "SP_TEMP_LAST_HEAD_ID";

    public static final String SP_TREE_DOT_01 = "SP_TREE_DOT_01";

    public static final String SP_CUSTOM_BG_URI = "SP_CUSTOM_BG_URI";
    public static final String SP_SKIN_VERSION = "SP_SKIN_VERSION";

    public static final String SP_BIND_JUMP = "SP_BIND_JUMP";

    public static final String SP_GOOD_PRISE_LEFT = "SP_GOOD_PRISE_LEFT";
    public static final String SP_DOMAIN_CONFIG = "SP_DOMAIN_CONFIG";

    public static final String SP_AUTOCONFIG_KEY = "SP_AUTOCONFIG_KEY";

    public static final String SP_SEL_CALENDAR_TYPE = "SP_SEL_CALENDAR_TYPE";

    public static final String SP_LAST_BEAN = "SP_LAST_BEAN";
    public static final String SP_LAST_CROWN = "SP_LAST_CROWN";

    public static final String SP_EXTRA_TYPE = "SP_EXTRA_TYPE";

    public static final String SP_SUMMARY_2018 = "SP_SUMMARY_2018";

    public static final String SP_THOUSANDS_SEPARATOR = "SP_THOUSANDS_SEPARATOR";

    public static final String SP_SETUP_HAS_CHANGE = "SP_SETUP_HAS_CHANGE";

    public static final String SP_ANNUAL_BILL = "SP_ANNUAL_BILL";

    // 60 * 1000 is computed as an int (60000) and then widened to long, so FIVE_MINUTES_MILLIS
    // comes to 300000.
    public static final long ONE_MINUTE_MILLIS = 60 * 1000;
    public static final long FIVE_MINUTES_MILLIS = 5 * ONE_MINUTE_MILLIS;
    // Unlike the two constants above, this one is in seconds, not milliseconds; in milliseconds it
    // would be 3,600,000.
    public static final long ONE_HOUR_SECONDS = 3600;

    // These are the fallback hosts returned by getDomain and getHttpDomain when no usable override
    // is stored. HTTP_DOMAIN is private, so other code reaches the plain-HTTP host through
    // getHttpDomain or domainHttp.
    public static final String HTTPS_DOMAIN = "https://api.ledger.example";
    private static final String HTTP_DOMAIN = "http://api.ledger.example";

    public static final int syncRetryLimit = 2;

    public static final String remindAlarmAction = "com.jyjzb.RemindAlarm";
    public static final String idxUserChargeCid = "IDX_USER_CHARGE_CID";
    public static final String qqGroupId = "552563622";

    public static final String domainHttp = "http://api.ledger.example";

    public static final String domainHttps = HTTPS_DOMAIN;

    public static final String helpUrl = "http://cms.ledger.example/a/bangzhu/index.html";
    public static final String inviteUrl = "http://www.ledger.example/5/invite/index.html";
    public static final String welfareUrl = "https://www.ledger.example/app/welfare/index.html";
    // Evaluated once, during static initialization, by calling getDomain, which reads preferences
    // through JZApp.getAppContext(). So AppConfig must not be first touched before the application
    // context exists, and a later setDomain leaves this value unchanged. The first URL is chosen
    // only when the effective domain equals HTTPS_DOMAIN exactly, so any accepted stored override
    // selects the second one.
    public static final String prizeUrl = HTTPS_DOMAIN.equals(getDomain())
            ? "https://www.ledger.example/app/prize/index.html"
            : "http://10.0.11.98:8002/5/prize/index.html";

    public static final String lastPayModeKey = "SP_LAST_PAY_MODE";
    public static final String imageSyncPath = "/image/sync/";
    public static final String wishImageSyncPath = "/image/sync/wish/";
    public static final String dbName = "jz.db";
    public static final String summaryClosedKey = "endSummaryClosed2018";


    public static final String userIdKey = "userId";
    public static final String appIdKey = "appId";
    public static final String accessTokenKey = "accessToken";
    public static final String loginHintTimeKey = "SP_KEY_LOGIN_HINT_TIME";
    public static final String lastLoginIdKey = "SP_LAST_LOGIN_ID";
    public static final String lastLoginTypeKey = "SP_LAST_LOGIN_TYPE";
    public static final String lastLoginNameKey = "SP_LAST_LOGIN_NAME";
    public static final String lastLoginOpenIdKey = "SP_LAST_LOGIN_OPEN_ID";
    public static final String lastLoginNumberKey = "SP_LAST_LOGIN_NUMBER";
    public static final String bkBooksTypeTable = "bk_books_type";
    public static final String bkMemberTable = "bk_member";
    public static final String bkMemberChargeTable = "bk_member_charge";
    public static final String bkUserRemindTable = "bk_user_remind";
    public static final String bkUserCreditTable = "bk_user_credit";
    public static final String bkCreditRepaymentTable = "bk_credit_repayment";
    public static final String bkTransferCycleTable = "bk_transfer_cycle";
    public static final String bkLoanTable = "bk_loan";
    public static final String bkUserExtraTable = "bk_user_extra";
    public static final String bkSearchHistoryTable = "bk_search_history";
    public static final String bkShareBooksTable = "bk_share_books";
    public static final String bkUserBillTypeTable = "bk_user_bill_type";
    public static final String bkShareBooksFriendsMarkTable = "bk_share_books_friends_mark";
    public static final String bkShareBooksMemberTable = "bk_share_books_member";
    public static final String bkWishTable = "bk_wish";
    public static final String bkWishChargeTable = "bk_wish_charge";
    public static final String bkFixedFinanceProductTable = "bk_fixed_finance_product";
    public static final String bkRecycleTable = "bk_recycle";
    public static final String bkUserFundBillTable = "bk_user_fund_bill";
    public static final String bkUserTable = "bk_user";
    public static final String bkUserBillTable = "bk_user_bill";
    public static final String bkUserChargeTable = "bk_user_charge";
    public static final String bkBillTypeTable = "bk_bill_type";
    public static final String bkFundInfoTable = "bk_fund_info";
    public static final String bkSyncTable = "bk_sync";
    public static final String bkUserBudgetTable = "bk_user_budget";
    public static final String bkChargePeriodConfigTable = "bk_charge_period_config";
    public static final String bkChargeImageTable = "bk_charge_image";
    public static final String bkImageUploadTable = "bk_image_upload";
    public static final String bkAccountRemindTable = "bk_account_remind";
    public static final String bkExpenseChargeTable = "bk_expense_charge";
    public static final String bkExpenseProjectTable = "bk_expense_project";
    public static final String bkUserImagesTable = "bk_user_images";
    public static final String expenseSuffix = "_expense";
    public static final String billUrl = "https://www.ledger.example/app/bill/index.html";

    // Ignores an empty value, one not starting with "http", and one equal to the value already
    // stored, so Retrofit is rebuilt only on a real change; calling twice with the same URL
    // rebuilds once.
    public static void setDomain(String domain) {
        if (!TextUtils.isEmpty(domain) && domain.startsWith("http")
                && !domain.equals(SpUtils.getString(JZApp.getAppContext(), SP_DOMAIN_CONFIG))) {
            // The value is written before initRetrofit runs, so the rebuild that follows can
            // already read the new domain.
            SpUtils.putString(JZApp.getAppContext(), SP_DOMAIN_CONFIG, domain);
            // 重新初始化retrofit，使用最新的baseurl
            JZApp.initRetrofit();
        }
    }

    public static String getDomain() {
        if (!BuildDefaults.crashReportingEnabled) {
            String dom = SpUtils.getString(JZApp.getAppContext(), AppConfig.SP_DOMAIN_CONFIG);
            if (TextUtils.isEmpty(dom) || !dom.startsWith("http")) {
                return HTTPS_DOMAIN;
            } else {
                return dom;
            }
        } else {
            return HTTPS_DOMAIN;
        }
    }

    public static String getHttpDomain() {
        if (!BuildDefaults.crashReportingEnabled) {
            String dom = SpUtils.getString(JZApp.getAppContext(), AppConfig.SP_DOMAIN_CONFIG);
            if (TextUtils.isEmpty(dom) || !dom.startsWith("http")) {
                return HTTP_DOMAIN;
            } else {
                return dom.replace("https://", "http://");
            }
        } else {
            return HTTP_DOMAIN;
        }
    }

    public static final int requestCode = 828;
}
