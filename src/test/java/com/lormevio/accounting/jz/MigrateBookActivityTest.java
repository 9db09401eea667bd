/*
 * Covers several paths of a book's manage actions. Migrating a current book's charges from the
 * drawer, and the migrate screen opened with no book or with the default book, are checked first.
 * The delete confirmation, taps that come before the tiles are laid out again, and the width of
 * the manage buttons follow. travelBook seeds a third book with a category of its own through the
 * sync merge. Most tests then open the main screen against a local server that their finally block
 * stops.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AccountMergeActivityTest.fromServer;
import static com.lormevio.accounting.jz.AccountMergeActivityTest.version;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.storedCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.MainActivityTest.fragment;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.ownBooks;
import static com.lormevio.accounting.jz.MainActivityTest.settleMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.BooksTypeDao;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserCharge;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "h1200dp")
public class MigrateBookActivityTest extends AppTestCase {

    /**
     * The book 旅行 as the book screen saves it, with a category of its own, 旅费, as the server
     * sends one.
     */
    private BooksType travelBook(String userId) throws Exception {
        // A random id keeps this book apart from the default ones.
        BooksType travel = new BooksType(UUID.randomUUID().toString());
        travel.setUserId(userId);
        travel.setName("旅行");
        DaoProvider.getInstance().getBooksTypeDao().saveBooksType(context(), travel).blockingGet();
        // The user's value from version() is passed to mergeSyncData as both of its last
        // arguments.
        long version = version(context(), userId);
        // The row's cbooksid is the new book's id, so category 1901 belongs to this book;
        // mergeSyncData must report true.
        assertTrue(DaoProvider.getInstance().getScheduler().mergeSyncData(context(), fromServer(userId,
                "{\"bk_user_bill_type\":[{\"cbillid\":\"1901\",\"cuserid\":\"{userId}\",\"cbooksid\":\""
                        + travel.getBooksId() + "\",\"cname\":\"旅费\",\"itype\":1,\"iorder\":9,\"ccolor\":\"#4aa4e6\","
                        + "\"cicoin\":\"bt_jiaotong\",\"iversion\":1,\"operatortype\":0,"
                        + "\"cwritedate\":\"2024-01-01 00:00:00.000\"}]}").readScheduler(), version, version));
        return travel;
    }

    private static void pick(ListView list, String name) {
        View item = row(list, name);
        // Clicked through the ListView's item click at the row's own position, then the app
        // settles.
        list.performItemClick(item, list.getPositionForView(item), 0);
        settle();
    }

    @Test
    public void theCurrentBooksChargesMoveWithTheirCategoryAndTheDefaultBookIsSelected() throws Exception {
        String userId = userWithDefaults(context());
        BooksType travel = travelBook(userId);
        // A charge of 260 in 旅行 under the book's own category 1901, saved through the data sync
        // path.
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUserId(userId);
        charge.setBooksId(travel.getBooksId());
        charge.setBillId("1901");
        charge.setFundAccount(new FundAccount(userId + "-1"));
        charge.setMoney(260);
        charge.setDate(new Date());
        // The whole 260 goes to the member with id userId-0.
        charge.setMemberCharges(Collections.singletonList(new MemberCharge(charge, new Member(userId + "-0"), 260)));
        DaoProvider.getInstance().getDataSync().saveCharge(context(), charge, true).blockingGet();
        HttpServer server = standIn();
        ActivityController<MainActivity> main = openMain(context());
        try {
            ViewGroup books = ownBooks(main.get());
            // Makes 旅行 the current book before the migration.
            row(books, "旅行").performClick();
            settleMain();

            // 管理, then 迁移 on the book
            main.get().findViewById(R.id.books_manager).performClick();
            settleMain();
            row(books, "旅行").findViewById(R.id.book_migrate).performClick();
            // The migrate screen is not started for a result, so its intent is the next started
            // activity.
            MigrateBookActivity screen = open(MigrateBookActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();
            assertEquals("将【旅行】的记录迁移到：", text(screen, R.id.migrate_prompt));
            // Picking the target book migrates at once, and the screen finishes with no further
            // step.
            pick(screen.findViewById(R.id.migrate_books), "日常账本");
            settleMain();
            assertTrue(screen.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settleMain();

            // The current book falls back to the default one, whose id equals the user id.
            assertEquals(userId, JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());
            // The charge now carries the default book's id.
            assertEquals(userId, storedCharge(context(), charge.getChargeId()).getBooksId());
            ListView list = fragment(main.get(), AccountFragment.class).getView().findViewById(R.id.account_list);
            // The moved charge keeps its category 旅费 and shows -260.00 in the account list.
            assertEquals("-260.00", MainActivityTest.text(row(list, "旅费"), R.id.money));
        } finally {
            main.destroy();
            server.stop(0);
        }
    }

    @Test
    public void withoutABookItOffersTheMovableOnesAndRefusesTheDefaultBook() throws Exception {
        String userId = userWithDefaults(context());
        travelBook(userId);
        // MergeTypeActivity opens it with no book
        MigrateBookActivity screen = open(MigrateBookActivity.class, new Intent(context(), MigrateBookActivity.class)).get();
        ListView list = screen.findViewById(R.id.migrate_books);
        // Only 旅行 is offered: neither of the two default books appears.
        assertEquals(1, list.getCount());
        pick(list, "旅行");
        // After the pick, the prompt names 旅行 and the list holds two entries.
        assertEquals("将【旅行】的记录迁移到：", text(screen, R.id.migrate_prompt));
        assertEquals(2, list.getCount());

        BooksType daily = DaoProvider.getInstance().getBooksTypeDao().getBooksTypeById(context(), userId).blockingGet().get();
        // Started with the default book, the screen finishes at once and shows a toast.
        MigrateBookActivity refused = open(MigrateBookActivity.class, MigrateBookActivity.getStartIntent(context(), daily)).get();
        assertTrue(refused.isFinishing());
        assertEquals("日常账本和报销账本不可迁移", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The manage mode's 删除 on an own book asks first; the book goes only on 删除 in the dialog.
     */
    @Test
    public void deletingAnOwnBookAsksFirst() throws Exception {
        String userId = userWithDefaults(context());
        travelBook(userId);
        BooksTypeDao dao = DaoProvider.getInstance().getBooksTypeDao();
        // The count before deletion, with 旅行 among the books.
        int count = dao.getBooksTypes(context(), userId).blockingGet().size();
        HttpServer server = standIn();
        ActivityController<MainActivity> main = openMain(context());
        try {
            ViewGroup books = ownBooks(main.get());
            main.get().findViewById(R.id.books_manager).performClick();
            settleMain();
            row(books, "旅行").findViewById(R.id.book_delete).performClick();
            settleMain();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("删除账本将删除其中的所有记录，确认删除吗？", MainActivityTest.text(dialog.getWindow().getDecorView(), R.id.message));
            // Nothing is deleted while the dialog is open.
            assertEquals(count, dao.getBooksTypes(context(), userId).blockingGet().size());
            dialog.findViewById(R.id.ok).performClick();
            settleMain();
            assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
            // Exactly one book is gone.
            assertEquals(count - 1, dao.getBooksTypes(context(), userId).blockingGet().size());
        } finally {
            main.destroy();
            server.stop(0);
        }
    }

    /**
     * A tap that comes between a change of the manage mode and the list's next layout finds no
     * book under it and is let go: a 删除 right after the long press, a tap on the book right after
     * 完成.
     */
    @Test
    public void aTapBeforeTheBooksAreLaidOutAgainIsLetGo() throws Exception {
        String userId = userWithDefaults(context());
        travelBook(userId);
        HttpServer server = standIn();
        ActivityController<MainActivity> main = openMain(context());
        try {
            ViewGroup books = ownBooks(main.get());
            View tile = row(books, "旅行");
            // The long press turns on the manage mode and rebinds every tile, so the tile has no
            // adapter position until the next layout.
            tile.performLongClick();
            // That delete is let go, so no dialog appears.
            tile.findViewById(R.id.book_delete).performClick();
            settleMain();
            assertEquals(null, ShadowDialog.getLatestDialog());
            // books_manager ends the manage mode, and again there is no layout before the tap.
            main.get().findViewById(R.id.books_manager).performClick();
            tile.performClick();
            settleMain();
            // The current book is still the default one, whose id equals the user id.
            assertEquals(userId, JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());
        } finally {
            main.destroy();
            server.stop(0);
        }
    }

    /**
     * In the drawer's manage mode a tile of the two-column grid shows its three actions in full.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theManageModesActionsReadInFull() throws Exception {
        travelBook(userWithDefaults(context()));
        HttpServer server = standIn();
        ActivityController<MainActivity> main = openMain(context());
        try {
            main.get().findViewById(R.id.books_manager).performClick();
            settleMain();
            View tile = row(ownBooks(main.get()), "旅行");
            // NATIVE graphics mode gives real text measurement, so each button must fit its text
            // on one line, with a width at least the text's measured width.
            for (int id : new int[]{R.id.book_edit, R.id.book_delete, R.id.book_migrate}) {
                TextView action = tile.findViewById(id);
                assertEquals(1, action.getLineCount());
                assertTrue(action.getWidth() >= action.getPaint().measureText(action.getText().toString()));
            }
        } finally {
            main.destroy();
            server.stop(0);
        }
    }
}
