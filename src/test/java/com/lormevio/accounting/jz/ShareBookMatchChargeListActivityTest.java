/*
 * Merges four share-book charges into a user's data as a sync from the server would deliver them.
 * It then opens the cash account's detail from the main screen and taps one share-book row. The
 * opened list must hold only that book's charges paid from cash, later day first, and a tap must
 * open the tapped charge's detail. charge() writes one charge as the server's JSON.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AccountMergeActivityTest.fromServer;
import static com.lormevio.accounting.jz.AccountMergeActivityTest.version;
import static com.lormevio.accounting.jz.AddRecordActivityTest.addCard;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.detailList;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The charges of a share book behind the cash account's share-book charge, opened from its row.
 */
@Config(qualifiers = "h1200dp")
public class ShareBookMatchChargeListActivityTest extends MainScreenTestCase {

    /**
     * A charge of the user as the server sends it.
     */
    private static String charge(String id, String billId, String fundId, double money, String day, String booksId,
                                 int type, String memo) {
        // The fund and user ids keep the literal {userId} text for fromServer, which is given the
        // user id. A type 6 charge repeats its book id in cid; any other type concatenates null,
        // which becomes a JSON null. A double money such as 60 is written as 60.0.
        return "{\"ichargeid\":\"" + id + "\",\"ibillid\":\"" + billId + "\",\"ifunsid\":\"{userId}" + fundId
                + "\",\"imoney\":" + money + ",\"cbilldate\":\"" + day + "\",\"cuserid\":\"{userId}\",\"cbooksid\":\""
                + booksId + "\",\"ichargetype\":" + type + ",\"cid\":" + (type == 6 ? "\"" + booksId + "\"" : null)
                + ",\"cmemo\":\"" + memo + "\",\"iversion\":1,\"operatortype\":0,\"cwritedate\":\"" + day + " 12:00:00.000\"}";
    }

    @Test
    public void listsTheBooksChargesPaidFromTheAccount() throws Exception {
        String userId = userWithDefaults(context());
        addCard(context(), userId);
        // The version is read before the merge and passed as both version arguments of
        // mergeSyncData.
        long version = version(context(), userId);
        assertTrue(DaoProvider.getInstance().getDataSync().mergeSyncData(context(), userId, fromServer(userId,
                "{\"bk_user_charge\":[" + charge("a", "1001", "-1", 60, "2024-05-03", "trip", 6, "聚餐") + ","
                        + charge("b", "1002", "-1", 40, "2024-05-04", "trip", 6, "打车") + ","
                        + charge("c", "1002", "-2", 30, "2024-05-04", "trip", 6, "门票") + ","
                        + charge("d", "1001", "-1", 20, "2024-05-04", "home", 6, "买菜") + "]}").readDataSync(),
                version, version));
        server = standIn();
        main = openMain(context());
        NormalAccountDetailActivity cash = openAccount(main, NormalAccountDetailActivity.class, "现金");
        // The cash row is labeled with charge a's memo, and the opened list takes that memo as its
        // title.
        row(detailList(cash), "共享账本流水 | 聚餐").performClick();
        ShareBookMatchChargeListActivity activity = open(ShareBookMatchChargeListActivity.class,
                shadowOf(cash).getNextStartedActivity()).get();

        assertEquals("聚餐", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.record_list);
        // Two rows remain: c is excluded by its account and d by its book.
        assertEquals(2, list.getChildCount());
        // b comes before a because its day is later, and money is shown with two decimals.
        assertEquals("2024-05-04 打车 40.00", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("2024-05-03 聚餐 60.00", ((TextView) list.getChildAt(1)).getText().toString());
        // Row 0 is charge b, so b's id is what reaches ChargeDetailActivity under PARAM_CHARGE_ID.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChargeDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("b", opened.getStringExtra("PARAM_CHARGE_ID"));
    }
}
