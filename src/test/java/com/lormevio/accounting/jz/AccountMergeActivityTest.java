/*
 * Merges the default cash account into a second account, 钱包, through AccountMergeActivity started
 * from the cash account's detail screen. The helpers build SyncFileWriter input from JSON in the
 * server's sync-file form. They merge a fund account row at the current maximum version, so the
 * target exists before the screens open. The test picks the target, runs the merge, and checks the
 * toast and that the charge moved with its money. It also checks that the source account id is no
 * longer among the user's accounts.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.balance;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickAccount;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.storedCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.SyncFileWriter;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Merging the cash account into a wallet, from the cash account's screen.
 */
@Config(qualifiers = "h1200dp")
public class AccountMergeActivityTest extends MainScreenTestCase {

    /**
     * Tables in the form the server's sync file sends them, '{userId}' standing for the user.
     */
    static SyncFileWriter fromServer(String userId, String json) throws Exception {
        // Every {userId} in the JSON is replaced before encoding as UTF-8, so one template serves
        // any user.
        return new SyncFileWriter(new ByteArrayInputStream(json.replace("{userId}", userId)
                .getBytes(StandardCharsets.UTF_8)));
    }

    static long version(Context context, String userId) {
        // blockingGet waits for the Rx result, so callers get the version synchronously.
        return DaoProvider.getInstance().getDatabase().getMaxVersion(context, userId).blockingGet();
    }

    /**
     * A fund account of the user as the server sends it, with its card's colours.
     */
    static void accountFromServer(Context context, String userId, String fundId, String name, String parent)
            throws Exception {
        // Only fundId, name and parent vary and the other columns are fixed; the three values are
        // spliced into the JSON unescaped, so they must not contain quotes.
        SyncFileWriter rows = fromServer(userId, "{\"bk_fund_info\":[{\"cfundid\":\"" + fundId + "\",\"cacctname\":\""
                + name + "\",\"cicoin\":\"ft_cash\",\"cuserid\":\"{userId}\",\"ccolor\":\"#4aa4e6\","
                + "\"cstartcolor\":\"#4aa4e6\",\"cendcolor\":\"#7cc4f4\",\"iorder\":5,\"idisplay\":1,\"iversion\":1,"
                + "\"operatortype\":0,\"cwritedate\":\"2024-01-01 00:00:00.000\",\"cparent\":\"" + parent + "\"}]}");
        // The same maximum version is passed for both version arguments, and mergeSyncData must
        // report success.
        long version = version(context, userId);
        assertTrue(DaoProvider.getInstance().getFundAccountDao().mergeSyncData(context, rows.readFundAccounts(),
                version, version));
    }

    @Test
    public void mergesTheAccountIntoAnotherAndTheFirstIsGone() throws Exception {
        String userId = userWithDefaults(context());
        accountFromServer(context(), userId, userId + "-w", "钱包", "1");
        // The charge is booked on the cash account, userId + "-1", so the merge has a record to
        // move.
        UserCharge lunch = saveCharge(context(), userId, "1001", userId + "-1", 30, "2024-05-10", "午饭", null);
        server = standIn();
        main = openMain(context());
        NormalAccountDetailActivity cash = openAccount(main, NormalAccountDetailActivity.class, "现金");
        cash.findViewById(R.id.merge_account).performClick();
        AccountMergeActivity activity = open(AccountMergeActivity.class, shadowOf(cash).getNextStartedActivity()).get();
        assertEquals("现金", text(activity, R.id.from_account_name));
        // Before a target is picked, the target name shows 迁入账户.
        assertEquals("迁入账户", text(activity, R.id.to_account_name));

        pickAccount(activity, R.id.to_account_container, "钱包");
        assertEquals("钱包", text(activity, R.id.to_account_name));
        activity.findViewById(R.id.merge).performClick();
        settle();

        assertEquals("迁移成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The stored charge now points at the wallet, whose balance is the moved 30 of spending,
        // -30.
        assertEquals(userId + "-w", storedCharge(context(), lunch.getChargeId()).getFundAccount().getFundId());
        assertEquals(-30, balance(context(), userId, userId + "-w"), 0.001);
        // No remaining fund account has the cash account's id, so the source is removed and not
        // only emptied.
        for (FundAccount account : DaoProvider.getInstance().getFundAccountDao().getFundAccounts(context(), userId).blockingGet()) {
            assertNotEquals(userId + "-1", account.getFundId());
        }
    }
}
