/*
 * Runs a share book across two simulated devices and two users against a local HTTP server.
 * createOnA signs in A, creates 家庭, books a charge in it and syncs, then returns the code from the
 * sync toast. joinOnB switches to device B, signs in B and joins with that code. The tests then
 * read the store, the list screens and the event bus, and some switch back to A to sync again. The
 * fields carry state between the helpers within one test: userA and booksId set by createOnA are
 * needed by bookOnA, so createOnA must come first. Every bus event is recorded in events for
 * lastBookRefresh.
 */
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
import com.lormevio.accounting.dao.ConfigStore;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
        // Subscribing before any step means every event posted on the app's bus during the test
        // lands in events.
        subscription = JZApp.getEBus().toObservable().subscribe(events::add);
    }

    @After
    public void stopStandIn() {
        // Disposing stops recording, so this test's list receives nothing after it ends.
        subscription.dispose();
        server.stop(0);
    }

    private static void sync() throws Exception {
        // startSync starts the sync service, and runStartedServices runs what was started, so the
        // sync has happened before this method returns.
        SyncService.startSync(JZApp.getAppContext(), true, null);
        runStartedServices();
    }

    private List<ShareBooks> shareBooks(String userId) {
        return DaoProvider.getInstance().getAnalytics().getShareBooks(context(), userId).blockingGet();
    }

    /**
     * A signs in on device A, creates 家庭 as the drawer's 新建共享账本 does, books a charge in it
     * and syncs; gives the code that the screen showed.
     */
    private String createOnA() throws Exception {
        signIn(openSignIn(), "13800000011");
        // The services started by signing in run before the current user id is read.
        runStartedServices();
        userA = JZApp.getCurrentUserId();
        AddBookTypeActivity screen = open(AddBookTypeActivity.class, AddBookTypeActivity.getAddIntent(context(), true)).get();
        ((EditText) screen.findViewById(R.id.book_name)).setText("家庭");
        screen.findViewById(R.id.book_save).performClick();
        waitFor(screen::isFinishing);
        // The created book comes back in the result intent, and its operation type is checked to
        // be 0.
        ShareBooks book = shadowOf(screen).getResultIntent().getParcelableExtra("PARAM_BOOK_TYPE");
        assertEquals(0, book.getOperationType());
        booksId = book.getBooksId();
        assertEquals("家庭", shareBooks(userA).get(0).getName());

        groceries = bookOnA("1001", 66, "买菜");
        sync();
        // The code is the toast text with every non-digit removed; for example, a toast that holds
        // the digits 123456 among other characters yields "123456".
        return ShadowToast.getTextOfLatestToast().replaceAll("\\D", "");
    }

    /**
     * A books a charge in the share book from cash on 2024-05-31.
     */
    private UserCharge bookOnA(String billId, double money, String memo) {
        // A random id per call keeps several charges booked by one test apart.
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUserId(userA);
        charge.setBooksId(booksId);
        // Type 6 with the book id as type id marks the charge as belonging to the share book.
        charge.setType(6);
        charge.setTypeId(booksId);
        charge.setBillId(billId);
        // the share book has the user's categories, as the record screen lists them there
        charge.setUserBillType(DaoProvider.getInstance().getScheduler()
                .getBillTypeByBillId(context(), userA, billId, booksId).blockingGet().get());
        // Fund userA + "-1" is the account that later shows the charge under 现金.
        charge.setFundAccount(new FundAccount(userA + "-1"));
        charge.setMoney(money);
        charge.setDate(DateUtil.parseDate("2024-05-31"));
        charge.setMemo(memo);
        // The whole amount is assigned to the single member userA + "-0".
        charge.setMemberCharges(Collections.singletonList(new MemberCharge(charge, new Member(userA + "-0"), money)));
        // A positive result from saveCharge is taken as the charge having been saved.
        assertTrue(DaoProvider.getInstance().getDataSync().saveCharge(context(), charge, true).blockingGet() > 0);
        return charge;
    }

    /**
     * B signs in on device B and joins with the code, as 暗号加入 opens the screen.
     */
    private void joinOnB(String code) throws Exception {
        // The switch to device B comes before B signs in, so B's session starts on the other
        // device.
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
        // The screen finishes only after a successful join.
        waitForMain(screen::isFinishing);
    }

    private BookRefreshEvent lastBookRefresh() {
        // Stays null when no BookRefreshEvent was posted; otherwise the loop keeps the last one.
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
        // A join posts a refresh of type 0 for the book, where a quit in the later test posts type
        // 1.
        assertEquals(0, lastBookRefresh().type);
        assertEquals(booksId, lastBookRefresh().booksId);
        assertEquals("家庭", shareBooks(userB).get(0).getName());
        // Two members, A and B, are counted for the book.
        assertEquals(2, (int) DaoProvider.getInstance().getExport().getMemberCount(context(), booksId).blockingGet());
        ShareBooksMbListActivity members = open(ShareBooksMbListActivity.class,
                new Intent(context(), ShareBooksMbListActivity.class).putExtra("PARAM_BOOKS_ID", booksId)).get();
        ListView list = members.findViewById(R.id.share_members);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        Collections.sort(names);
        // The names are sorted first, because the adapter's order is not what this checks.
        assertEquals("[成员, 我]", names.toString());
        List<String> charges = new ArrayList<>();
        for (ChargeItemData item : DaoProvider.getInstance().getConfigStore().getChargeItems(context(), userB, null, 100, booksId).blockingGet()) {
            charges.add(item.getChargeId() + " " + item.getMoney() + " " + item.getMemo());
        }
        // The list's text is the assertion message, so a failure shows every charge B sees.
        assertTrue(charges.toString(), charges.contains(groceries.getChargeId() + " 66.0 买菜"));

        // A's next sync brings B's membership
        switchDevice(context(), "B", "A");
        signIn(openSignIn(), "13800000011");
        runStartedServices();
        assertEquals(2, (int) DaoProvider.getInstance().getExport().getMemberCount(context(), booksId).blockingGet());
    }

    @Test
    public void aMembersChargesCountOnAnotherDeviceAsExpenseUnderTheAuthorsCategories() throws Exception {
        joinOnB(createOnA());
        switchDevice(context(), "B", "A");
        signIn(openSignIn(), "13800000011");
        runStartedServices();
        // A books a second charge after B has joined, then syncs, so B must receive it on the next
        // sign-in.
        bookOnA("1002", 18, "地铁");
        sync();
        switchDevice(context(), "A", "B");
        signIn(openSignIn(), "13800000012");
        runStartedServices();
        // B's list of the book, whose day header counts type 0 as income, under A's categories
        ConfigStore store = DaoProvider.getInstance().getConfigStore();
        List<String> charges = new ArrayList<>();
        for (ChargeItemData item : store.getChargeItems(context(), userB, null, 100, booksId).blockingGet()) {
            charges.add(item.getTypeName() + " " + item.getTypeIcon() + " " + item.getType() + " " + item.getMoney());
        }
        Collections.sort(charges);
        // Both charges are type 1 under A's categories 1002 and 1001, with their names and icons.
        assertEquals("[交通 bt_jiaotong 1 18.0, 餐饮 bt_canyin 1 66.0]", charges.toString());
        // the month header and the book's tile in the drawer
        Date month = DateUtil.parseDate("2024-05-31");
        // The two charges, 66 and 18, add up to 84 in the second slot and nothing in the first,
        // both for the month and for the book's totals.
        assertEquals("[0.0, 84.0]", Arrays.toString(store.getShareMonthTotals(context(), booksId, month).blockingGet()));
        assertEquals("[0.0, 84.0]", Arrays.toString(store.getBookTotals(context(), userB, booksId).blockingGet()));
    }

    @Test
    public void aMemberWhoQuitsNoLongerHasTheBook() throws Exception {
        joinOnB(createOnA());
        // the drawer's delete of a share book opens its members
        ShareBooksMbListActivity screen = open(ShareBooksMbListActivity.class,
                new Intent(context(), ShareBooksMbListActivity.class).putExtra("PARAM_BOOKS_ID", booksId)).get();
        screen.findViewById(R.id.share_quit).performClick();
        // Quitting needs confirming in the dialog before the screen acts.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(screen::isFinishing);
        // Quitting posts a refresh of type 1.
        assertEquals(1, lastBookRefresh().type);
        assertTrue(shareBooks(userB).isEmpty());
        // The quit book must also be gone from B's list of books.
        for (AccountBook book : DaoProvider.getInstance().getBooksTypeDao().listBooks(context(), userB).blockingGet()) {
            assertFalse(booksId.equals(book.getBooksId()));
        }
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void aChargeInTheShareBookShowsOnTheAccountThatPaidIt() throws Exception {
        // Only A's side runs here; the charge shows on A's cash account without any member
        // joining.
        createOnA();
        ActivityController<MainActivity> main = openMain(context());
        NormalAccountDetailActivity cash = openAccount(main, NormalAccountDetailActivity.class, "现金");
        // A share-book row is labeled "共享账本流水 | " followed by the charge's memo.
        row(detailList(cash), "共享账本流水 | 买菜").performClick();
        ShareBookMatchChargeListActivity charges = open(ShareBookMatchChargeListActivity.class,
                shadowOf(cash).getNextStartedActivity()).get();
        ListView list = charges.findViewById(R.id.record_list);
        assertEquals(1, list.getChildCount());
        // The single row gives the charge's day, memo and money with two decimals.
        assertEquals("2024-05-31 买菜 66.00", ((TextView) list.getChildAt(0)).getText().toString());
        // The main screen is destroyed here because this test created it itself.
        main.destroy();
    }
}
