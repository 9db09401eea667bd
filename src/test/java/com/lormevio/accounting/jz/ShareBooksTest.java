package com.lormevio.accounting.jz;

import static com.lormevio.accounting.StartApp.runStartedServices;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.LoginsActivityTest.openSignIn;
import static com.lormevio.accounting.jz.LoginsActivityTest.signIn;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.waitForMain;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.detailList;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.openAccount;
import static com.lormevio.accounting.sync.SyncServiceTest.switchDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.BookRefreshEvent;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.DateUtil;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import io.reactivex.disposables.Disposable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Share books between two devices and users with the server stand-in: one creates 家庭 and books
 * in it, the other joins by its code, sees its members and charges, and quits.
 */
public class ShareBooksTest extends AppTestCase {

    private HttpServer server;
    private final List<Object> events = new ArrayList<>();
    private Disposable subscription;
    private String userA;
    private String userB;
    private String booksId;
    private UserCharge groceries;

    @Before
    public void startStandIn() throws Exception {
        server = standIn();
        subscription = JZApp.getEBus().toObservable().subscribe(events::add);
    }

    @After
    public void stopStandIn() {
        subscription.dispose();
        server.stop(0);
    }

    private static void sync() throws Exception {
        SyncService.startSync(JZApp.getAppContext(), true, null);
        runStartedServices();
    }

    private List<ShareBooks> shareBooks(String userId) {
        return DaoProvider.getInstance().getAnalytics().getShareBooks(context(), userId).d();
    }

    /**
     * A signs in on device A, creates 家庭 as the drawer's 新建共享账本 does, books a charge in it
     * and syncs; gives the code that the screen showed.
     */
    private String createOnA() throws Exception {
        signIn(openSignIn(), "13800000011");
        runStartedServices();
        userA = JZApp.getCurrentUserId();
        AddBookTypeActivity screen = open(AddBookTypeActivity.class, AddBookTypeActivity.getAddIntent(context(), true)).get();
        ((EditText) screen.findViewById(R.id.book_name)).setText("家庭");
        screen.findViewById(R.id.book_save).performClick();
        waitFor(screen::isFinishing);
        ShareBooks book = shadowOf(screen).getResultIntent().getParcelableExtra("PARAM_BOOK_TYPE");
        assertEquals(0, book.getOperationType());
        booksId = book.getBooksId();
        assertEquals("家庭", shareBooks(userA).get(0).getName());

        groceries = new UserCharge(UUID.randomUUID().toString());
        groceries.setUserId(userA);
        groceries.setBooksId(booksId);
        groceries.setType(6);
        groceries.setTypeId(booksId);
        groceries.setBillId("1001");
        // the share book has the user's categories, as the record screen lists them there
        groceries.setUserBillType(DaoProvider.getInstance().getScheduler()
                .getBillTypeByBillId(context(), userA, "1001", booksId).d().get());
        groceries.setFundAccount(new FundAccount(userA + "-1"));
        groceries.setMoney(66);
        groceries.setDate(DateUtil.parseDate("2024-05-31"));
        groceries.setMemo("买菜");
        groceries.setMemberCharges(Collections.singletonList(new MemberCharge(groceries, new Member(userA + "-0"), 66)));
        assertTrue(DaoProvider.getInstance().getDataSync().saveCharge(context(), groceries, true).d() > 0);
        sync();
        return ShadowToast.getTextOfLatestToast().replaceAll("\\D", "");
    }

    /**
     * B signs in on device B and joins with the code, as 暗号加入 opens the screen.
     */
    private void joinOnB(String code) throws Exception {
        switchDevice(context(), "A", "B");
        signIn(openSignIn(), "13800000012");
        runStartedServices();
        userB = JZApp.getCurrentUserId();
        JoinShareBooksActivity screen = open(JoinShareBooksActivity.class, JoinShareBooksActivity.getStartIntent(context())
                .putExtra("PARAM_CODE", "1" + code)).get();
        screen.findViewById(R.id.join_do).performClick();
        waitFor(() -> "暗号错误，请确认后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shareBooks(userB).isEmpty());

        ((EditText) screen.findViewById(R.id.join_code)).setText(code);
        screen.findViewById(R.id.join_do).performClick();
        waitForMain(screen::isFinishing);
    }

    private BookRefreshEvent lastBookRefresh() {
        BookRefreshEvent last = null;
        for (Object event : events) {
            if (event instanceof BookRefreshEvent) {
                last = (BookRefreshEvent) event;
            }
        }
        return last;
    }

    @Test
    public void aShareBookIsJoinedByItsCodeAndItsMembersSeeEachOtherAndItsCharges() throws Exception {
        joinOnB(createOnA());
        assertEquals(0, lastBookRefresh().type);
        assertEquals(booksId, lastBookRefresh().booksId);
        assertEquals("家庭", shareBooks(userB).get(0).getName());
        assertEquals(2, (int) DaoProvider.getInstance().getExport().getMemberCount(context(), booksId).d());
        ShareBooksMbListActivity members = open(ShareBooksMbListActivity.class,
                new Intent(context(), ShareBooksMbListActivity.class).putExtra("PARAM_BOOKS_ID", booksId)).get();
        ListView list = members.findViewById(R.id.share_members);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        Collections.sort(names);
        assertEquals("[成员, 我]", names.toString());
        List<String> charges = new ArrayList<>();
        for (ChargeItemData item : DaoProvider.getInstance().getConfigStore().getChargeItems(context(), userB, null, 100, booksId).d()) {
            charges.add(item.getChargeId() + " " + item.getMoney() + " " + item.getMemo());
        }
        assertTrue(charges.toString(), charges.contains(groceries.getChargeId() + " 66.0 买菜"));

        // A's next sync brings B's membership
        switchDevice(context(), "B", "A");
        signIn(openSignIn(), "13800000011");
        runStartedServices();
        assertEquals(2, (int) DaoProvider.getInstance().getExport().getMemberCount(context(), booksId).d());
    }

    @Test
    public void aMemberWhoQuitsNoLongerHasTheBook() throws Exception {
        joinOnB(createOnA());
        // the drawer's delete of a share book opens its members
        ShareBooksMbListActivity screen = open(ShareBooksMbListActivity.class,
                new Intent(context(), ShareBooksMbListActivity.class).putExtra("PARAM_BOOKS_ID", booksId)).get();
        screen.findViewById(R.id.share_quit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(screen::isFinishing);
        assertEquals(1, lastBookRefresh().type);
        assertTrue(shareBooks(userB).isEmpty());
        for (AccountBook book : DaoProvider.getInstance().getBooksTypeDao().listBooks(context(), userB).d()) {
            assertFalse(booksId.equals(book.getBooksId()));
        }
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void aChargeInTheShareBookShowsOnTheAccountThatPaidIt() throws Exception {
        createOnA();
        ActivityController<MainActivity> main = openMain(context());
        NormalAccountDetailActivity cash = openAccount(main, NormalAccountDetailActivity.class, "现金");
        row(detailList(cash), "共享账本流水 | 买菜").performClick();
        ShareBookMatchChargeListActivity charges = open(ShareBookMatchChargeListActivity.class,
                shadowOf(cash).getNextStartedActivity()).get();
        ListView list = charges.findViewById(R.id.record_list);
        assertEquals(1, list.getChildCount());
        assertEquals("2024-05-31 买菜 66.00", ((TextView) list.getChildAt(0)).getText().toString());
        main.destroy();
    }
}
