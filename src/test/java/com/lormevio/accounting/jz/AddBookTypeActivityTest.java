/*
 * Drives the drawer's add tile to create a book and checks that the new book becomes current. It
 * then checks that a charge recorded in the new book is stored with that book's id and with a
 * category named like one of the default book's. Finally the book is renamed through the manage
 * mode's edit button. saveBook handles the book screen both times: typing, saving and handing the
 * result back to the main screen.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.hintsSeen;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickAccount;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickCategory;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.storedCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.MainActivityTest.fragment;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.ownBooks;
import static com.lormevio.accounting.jz.MainActivityTest.settleMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.ChargeBillTypeDao;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.UserCharge;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Books added and renamed from the main screen's drawer.
 */
public class AddBookTypeActivityTest extends MainScreenTestCase {

    /**
     * Types the name on the book screen the intent opens, saves it and hands the result back.
     */
    private void saveBook(ShadowActivity.IntentForResult request, String name) throws Exception {
        // Built from the intent the main screen started for a result, so the screen sees what the
        // main screen sent.
        AddBookTypeActivity screen = open(AddBookTypeActivity.class, request.intent).get();
        ((EditText) screen.findViewById(R.id.book_name)).setText(name);
        screen.findViewById(R.id.book_save).performClick();
        // Lets the save's work finish before the screen is checked for finishing.
        settleMain();
        assertTrue(screen.isFinishing());
        // Robolectric does not deliver results between activities on its own, so the screen's
        // result intent is handed to the main screen as RESULT_OK.
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // Advances the main looper by a second so that delayed posts run before the final settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settleMain();
    }

    @Test
    public void aNewBookBecomesCurrentTakesChargesWithCategoriesAndIsRenamed() throws Exception {
        // The returned user id keys the DAO lookups below.
        String userId = userWithDefaults(context());
        hintsSeen(context());
        server = standIn();
        main = openMain(context());
        ViewGroup books = ownBooks(main.get());
        // The add tile, found by its text.
        row(books, "+ 添加账本").performClick();
        saveBook(shadowOf(main.get()).getNextStartedActivityForResult(), "旅行");
        // The new book is current without a tap on its tile.
        AccountBook travel = JZApp.getCurrentUser().getUserExtra().getAccountBook();
        assertEquals("旅行", travel.getName());
        // Looked up so the drawer must hold a tile with the new name.
        row(books, "旅行");

        // the record screen of the new book offers the default book's categories
        fragment(main.get(), AccountFragment.class).getView().findViewById(R.id.take_account).performClick();
        // The record screen is started for a result, so its intent comes from the main screen's
        // started activities for result.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        AddRecordActivity record = open(AddRecordActivity.class, request.intent).get();
        pickCategory(record, "交通");
        pickAccount(record, R.id.account_type_layout, "现金");
        record.findViewById(R.id.account_member_layout).performClick();
        settleMain();
        AdapterView<?> members = ShadowDialog.getLatestDialog().findViewById(R.id.member_list);
        // The member dialog's 我 row is picked for the charge.
        members.performItemClick(row(members, "我"), 0, 0);
        // The number pad's keys are found by tag: the digits first, then 保存.
        for (String key : new String[]{"8", "0", "保存"}) {
            record.findViewById(R.id.numKeyboard).findViewWithTag(key).performClick();
        }
        settleMain();
        // The saved charge comes back in the result intent, and its id is used to read the stored
        // copy.
        UserCharge saved = shadowOf(record).getResultIntent().getParcelableExtra(AddRecordActivity.EXTRA_ADD_RECORD_RESULT);
        UserCharge stored = storedCharge(context(), saved.getChargeId());
        // The charge is stored in the new book.
        assertEquals(travel.getBooksId(), stored.getBooksId());
        ChargeBillTypeDao billTypes = DaoProvider.getInstance().getScheduler();
        // The category is looked up in the new book's scope by the charge's bill id and carries
        // the name 交通 picked above.
        assertEquals("交通", billTypes.getBillTypeByBillId(context(), userId, stored.getBillId(), travel.getBooksId()).blockingGet().get().getName());

        // 管理, then 编辑 on the book renames it
        main.get().findViewById(R.id.books_manager).performClick();
        settleMain();
        row(books, "旅行").findViewById(R.id.book_edit).performClick();
        // The edit goes through the same book screen round trip.
        saveBook(shadowOf(main.get()).getNextStartedActivityForResult(), "旅游");
        row(books, "旅游");
        assertEquals("旅游", DaoProvider.getInstance().getBooksTypeDao().getBooksTypeById(context(), travel.getBooksId()).blockingGet().get().getName());
        // The count stays at 3, so the edit changed the book rather than adding another.
        assertEquals(3, DaoProvider.getInstance().getBooksTypeDao().getBooksTypes(context(), userId).blockingGet().size());
    }
}
