/*
 * Tests the record screen for new and edited charges and for a camera attachment, and holds the
 * helpers the other screen tests import. settle and waitFor drive the app's worker scheduler and
 * the main looper, so screens finish their loads and saves before assertions run. open starts a
 * screen through Robolectric and settles it. The data helpers write test data straight through
 * DaoProvider (defaults, a savings card, charges, images) and read back charges and balances. The
 * view helpers find list rows by their text and work the account, member, date and category
 * pickers as a user would tap them.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.util.CameraUtils;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.SpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import io.reactivex.Single;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The record screen, and the helpers that the tests of the other recording screens share.
 */
public class AddRecordActivityTest extends AppTestCase {

    /**
     * Lets the work queued on JZApp's worker thread and on the main looper run until both are quiet.
     */
    static void settle() {
        // Eight rounds cover work that passes between the worker thread and the main looper a few
        // times; a chain longer than eight hops is left pending.
        for (int i = 0; i < 8; i++) {
            // Blocking on a no-op run on the worker scheduler waits until that scheduler gets to
            // it.
            Single.just(0).subscribeOn(JZApp.workerScheduler()).blockingGet();
            // The main looper then runs whatever the worker posted back to it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Settles until the condition holds, for work on the IO threads; at most ten seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give about ten seconds, plus the time the settles take;
        // the loop stops as soon as the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            settle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a timeout fails the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Starts the screen with the intent its caller builds and lets its first loads finish.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, and then settle
        // lets its first loads end.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /**
     * The current user with the default books, accounts, member and categories of a new install.
     */
    static String userWithDefaults(Context context) throws Exception {
        // The defaults are written for whichever user JZApp reports as current, so every id built
        // from userId belongs to that user.
        String userId = JZApp.getCurrentUserId();
        GenerateDefaultUserData.addDefaultData(context, userId);
        return userId;
    }

    /**
     * A second account of the user: a savings card.
     */
    static void addCard(Context context, String userId) {
        // The card's id, userId-2, is what balance reads and charges use to name it.
        FundAccount card = new FundAccount(userId + "-2", "储蓄卡", null, "ft_chuxuka", new FundAccount("2"),
                userId, "#4aa4e6", "0", "2");
        // updateAccount reports a count of rows written; more than zero means the card was stored.
        assertTrue(DaoProvider.getInstance().getFundAccountDao().updateAccount(context, card, true).blockingGet() > 0);
    }

    /**
     * Saves a charge of the user's own member in the everyday book, as the record screen saves it.
     */
    static UserCharge saveCharge(Context context, String userId, String billId, String fundId, double money,
                                 String date, String memo, String image) {
        // Each charge gets a random UUID, so repeated calls never share an id.
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUserId(userId);
        // The books id is set to the user id, and the bill type below is looked up in that same
        // book.
        charge.setBooksId(userId);
        charge.setBillId(billId);
        charge.setUserBillType(DaoProvider.getInstance().getScheduler()
                .getBillTypeByBillId(context, userId, billId, userId).blockingGet().get());
        charge.setFundAccount(new FundAccount(fundId));
        charge.setMoney(money);
        charge.setDate(DateUtil.parseDate(date));
        // The time is fixed at 12:30, since only the date is a parameter.
        charge.setDetailTime("12:30");
        charge.setMemo(memo);
        charge.setImgUrl(image);
        // One member charge for member userId-0 carries the full amount.
        charge.setMemberCharges(Collections.singletonList(new MemberCharge(charge, new Member(userId + "-0"), money)));
        assertTrue(DaoProvider.getInstance().getDataSync().saveCharge(context, charge, true).blockingGet() > 0);
        return charge;
    }

    /**
     * A small picture in the app's cache, as a picker hands it over; each size has its own content.
     */
    static File pictureFile(Context context, int size) throws Exception {
        // The size goes into the file name, so pictures of different sizes never overwrite each
        // other.
        File file = new File(context.getCacheDir(), "picked-" + size + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A size-by-size ARGB bitmap, compressed to PNG at quality 100.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Stores a picture as the record screen stores a picked one; returns the name a charge keeps.
     */
    static String saveImage(Context context, int size) throws Exception {
        String path = pictureFile(context, size).getPath();
        // ".webp" is appended to the name the ledger returns to form the value a charge's image
        // field holds.
        return DaoProvider.getInstance().getLedger().saveImage(context, path, null, true, 0).blockingGet() + ".webp";
    }

    /**
     * The stored charge with that id, or null when none is stored.
     */
    static UserCharge storedCharge(Context context, String chargeId) {
        return DaoProvider.getInstance().getDataSync().getChargeById(context, chargeId).blockingGet().orNull();
    }

    /**
     * The balance of one fund account, computed from stored data and read synchronously.
     */
    static double balance(Context context, String userId, String fundId) {
        return DaoProvider.getInstance().getConfigStore().getFundBalance(context, userId, fundId).blockingGet();
    }

    /**
     * The text of a TextView on the activity, as a String.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The row of the list that shows the text.
     */
    static View row(ViewGroup list, String text) {
        // Only direct children count as rows, and for an AdapterView these are the rows laid out
        // on screen; the first row whose subtree shows the exact text is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails the test, so calling row without using its value asserts that the
        // row is shown.
        throw new AssertionError("no row " + text);
    }

    /**
     * Walks the view tree depth-first for a TextView whose text equals the given text exactly.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The loop condition ends at once for views that are not ViewGroups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the account dialog with the view and taps the account in it.
     */
    static void pickAccount(Activity activity, int opener, String name) {
        activity.findViewById(opener).performClick();
        settle();
        // The account list is looked up in the newest dialog, so the opener's dialog must be the
        // last one shown.
        row((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.fund_list), name).performClick();
        settle();
    }

    /**
     * Taps the date view and picks the day (month from 0) on the DatePickerDialog it opens.
     */
    static void pickDay(View dateView, int year, int month, int day) {
        // The picker is taken as the latest dialog right after the click, without settling, so the
        // click must show it at once.
        dateView.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.setDate(year, month, day, false);
        picker.findViewById(R.id.ok).performClick();
    }

    /**
     * The category hints of a first visit select the third category; these tests begin after them.
     */
    static void hintsSeen(Context context) {
        // Stores false under the hint key, so the record screen skips its first-visit hints and
        // keeps the category the test picks.
        SpUtils.put(context, "AddRecordFirstEditBillType1", false);
    }

    /**
     * Taps the category row in charge_types by its name, then settles.
     */
    static void pickCategory(Activity activity, String name) {
        row((ViewGroup) activity.findViewById(R.id.charge_types), name).performClick();
        settle();
    }

    /**
     * Opens the member dialog and taps the member at its adapter position, settling after each
     * step.
     */
    private static void pickMember(Activity activity, String name) {
        activity.findViewById(R.id.account_member_layout).performClick();
        settle();
        AdapterView<?> members = ShadowDialog.getLatestDialog().findViewById(R.id.member_list);
        View item = row(members, name);
        members.performItemClick(item, members.getPositionForView(item), 0);
        settle();
    }

    /**
     * Picks three days ago in the calendar dialog (the calendar reports a day set on it as a tap
     * does), shows the time, sets it and confirms.
     */
    private static Calendar pickDate(Activity activity, int hour, int minute) {
        activity.findViewById(R.id.account_date_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Three days back from now; the stored date is later compared by day only.
        day.add(Calendar.DAY_OF_MONTH, -3);
        ((CalendarView) dialog.findViewById(R.id.calendar)).setDate(day.getTimeInMillis());
        // switch_type swaps the dialog over to its time picker.
        dialog.findViewById(R.id.switch_type).performClick();
        TimePicker time = dialog.findViewById(R.id.time_picker);
        time.setHour(hour);
        time.setMinute(minute);
        dialog.findViewById(R.id.ok).performClick();
        settle();
        return day;
    }

    /**
     * Keys are found by their tag on numKeyboard, for example "5", "." or "保存".
     */
    static void key(Activity activity, String key) {
        activity.findViewById(R.id.numKeyboard).findViewWithTag(key).performClick();
    }

    /**
     * Tapping 保存 and then settling lets the save finish before the test reads the store.
     */
    static void save(Activity activity) {
        key(activity, "保存");
        settle();
    }

    @Test
    public void newRecordIsStoredWithTheChosenValuesAndMovesTheBalance() throws Exception {
        String userId = userWithDefaults(context());
        addCard(context(), userId);
        // AccountFragment opens it from its "记一笔" button
        ActivityController<AddRecordActivity> controller = open(AddRecordActivity.class,
                new Intent(context(), AddRecordActivity.class));
        AddRecordActivity activity = controller.get();

        // The keys 2, 5, ., 5 enter 25.5.
        for (String key : new String[]{"2", "5", ".", "5"}) {
            key(activity, key);
        }
        pickCategory(activity, "交通");
        pickAccount(activity, R.id.account_type_layout, "储蓄卡");
        pickMember(activity, "我");
        Calendar day = pickDate(activity, 9, 5);
        ((EditText) activity.findViewById(R.id.account_memo)).setText("打车");
        assertEquals("交通", text(activity, R.id.type_name));
        assertEquals("储蓄卡", text(activity, R.id.account_type));
        save(activity);

        assertTrue(activity.isFinishing());
        UserCharge returned = shadowOf(activity).getResultIntent()
                .getParcelableExtra(AddRecordActivity.EXTRA_ADD_RECORD_RESULT);
        UserCharge stored = storedCharge(context(), returned.getChargeId());
        assertEquals(25.5, stored.getMoney(), 0.001);
        // 交通 is stored as bill id 1002.
        assertEquals("1002", stored.getBillId());
        assertEquals(userId + "-2", stored.getFundAccount().getFundId());
        assertEquals(DateUtil.formatDate(day.getTime()), DateUtil.formatDate(stored.getDate()));
        assertEquals("09:05", stored.getDetailTime());
        assertEquals("打车", stored.getMemo());
        // Only the chosen card moves: it falls by 25.5 while cash (userId-1) stays at 0.
        assertEquals(-25.5, balance(context(), userId, userId + "-2"), 0.001);
        assertEquals(0, balance(context(), userId, userId + "-1"), 0.001);
        controller.destroy();
    }

    /**
     * Opens a stored charge for editing, as its detail screen does, on a first visit (the category
     * hints pending).
     */
    private ActivityController<AddRecordActivity> openForEdit(UserCharge charge) {
        // buildChargeIntent carries only the charge id, and the screen loads everything else from
        // the store.
        return open(AddRecordActivity.class, AddRecordActivity.buildChargeIntent(context(), charge.getChargeId()));
    }

    @Test
    public void editModeLoadsTheChargeAndSavesTheChange() throws Exception {
        String userId = userWithDefaults(context());
        UserCharge charge = saveCharge(context(), userId, "1001", userId + "-1", 30, "2024-05-31", "午饭", null);
        ActivityController<AddRecordActivity> controller = openForEdit(charge);
        AddRecordActivity activity = controller.get();
        assertEquals("30.00", text(activity, R.id.account_money));
        assertEquals("餐饮", text(activity, R.id.type_name));
        assertEquals("现金", text(activity, R.id.account_type));
        // The date shows without zero padding (2024-5-31), unlike DateUtil.formatDate's form of
        // the stored date.
        assertEquals("2024-5-31", text(activity, R.id.account_date));
        assertEquals("午饭", text(activity, R.id.account_memo));

        // the first key replaces the amount shown
        key(activity, "4");
        // 4 then 2 give 42, which replaces the 30 rather than appending to it.
        key(activity, "2");
        ((EditText) activity.findViewById(R.id.account_memo)).setText("晚饭");
        save(activity);

        assertTrue(activity.isFinishing());
        UserCharge stored = storedCharge(context(), charge.getChargeId());
        assertEquals(42, stored.getMoney(), 0.001);
        assertEquals("晚饭", stored.getMemo());
        assertEquals("1001", stored.getBillId());
        assertEquals("2024-05-31", DateUtil.formatDate(stored.getDate()));
        // Cash shows -42, not -72, so the edit replaces the old amount instead of adding to it.
        assertEquals(-42, balance(context(), userId, userId + "-1"), 0.001);
        controller.destroy();
    }

    @Test
    public void emptyAmountIsRefused() throws Exception {
        String userId = userWithDefaults(context());
        UserCharge charge = saveCharge(context(), userId, "1001", userId + "-1", 30, "2024-05-31", "午饭", null);
        ActivityController<AddRecordActivity> controller = openForEdit(charge);
        AddRecordActivity activity = controller.get();

        // A single 删除 clears the whole amount shown in edit mode.
        key(activity, "删除");
        assertEquals("", text(activity, R.id.account_money));
        save(activity);

        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The refused save keeps the stored amount at 30.
        assertEquals(30, storedCharge(context(), charge.getChargeId()).getMoney(), 0.001);
        controller.destroy();
    }

    @Test
    public void aBillPhotoFromTheCameraIsAttached() throws Exception {
        userWithDefaults(context());
        AddRecordActivity activity = open(AddRecordActivity.class, new Intent(context(), AddRecordActivity.class)).get();
        activity.findViewById(R.id.account_camera_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.take_picture).performClick();

        // the camera writes its photo to the file of the app's FileProvider uri
        Intent camera = shadowOf(activity).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The uri's cache/camera path maps to the camera folder of the external cache dir that is
        // written next.
        assertEquals("content://com.lormevio.accounting.fileprovider/cache/camera/camera.jpg", output.toString());
        try (FileOutputStream out = new FileOutputStream(new File(context().getExternalCacheDir(), "camera/camera.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The data intent is null; the photo is picked up from the file written above.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // the photo is stored while the loading dialog shows
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // An amount of 5, with cash and member 我, is enough for the save to go through.
        key(activity, "5");
        pickAccount(activity, R.id.account_type_layout, "现金");
        pickMember(activity, "我");
        save(activity);
        UserCharge returned = shadowOf(activity).getResultIntent().getParcelableExtra(AddRecordActivity.EXTRA_ADD_RECORD_RESULT);
        String image = storedCharge(context(), returned.getChargeId()).getImgUrl();
        // The stored image name resolves through CameraUtils to a file that exists.
        assertTrue(new File(CameraUtils.getImageUri(context(), image).getPath()).isFile());
    }
}
