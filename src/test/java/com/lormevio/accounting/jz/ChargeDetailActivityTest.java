/*
 * Tests ChargeDetailActivity, which shows one stored charge, opens the record screen to edit it,
 * and deletes it. Charges are seeded through saveCharge and opened by id as a day list's tap does.
 * The edit test runs the whole round trip: the record screen changes the image and saves, the
 * detail reloads the picture, and the saved result closes the detail. Balances are read from
 * storage before and after a delete to show that the delete reverses the charge.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.addCard;
import static com.lormevio.accounting.jz.AddRecordActivityTest.balance;
import static com.lormevio.accounting.jz.AddRecordActivityTest.save;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveImage;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.storedCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.MainActivityTest.waitForMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChargeDetailActivityTest extends AppTestCase {

    /**
     * Opens the charge as a tap in a day's list does.
     */
    private ActivityController<ChargeDetailActivity> open(UserCharge charge) {
        // The name is qualified because this class's own open(UserCharge) hides the statically
        // imported open.
        return AddRecordActivityTest.open(ChargeDetailActivity.class,
                ChargeDetailActivity.newIntent(context(), charge.getChargeId()));
    }

    @Test
    public void showsTheChargeAndEditOpensTheRecordScreenWithIt() throws Exception {
        String userId = userWithDefaults(context());
        // addCard adds the account ending -2 that the charge below uses, which the screen names
        // 储蓄卡.
        addCard(context(), userId);
        UserCharge charge = saveCharge(context(), userId, "1002", userId + "-2", 25.5, "2024-05-31", "打车", null);
        ActivityController<ChargeDetailActivity> controller = open(charge);
        ChargeDetailActivity activity = controller.get();
        assertEquals("交通", text(activity, R.id.type_name));
        // The stored amount 25.5 is shown as an expense with two decimals: -25.50.
        assertEquals("-25.50", text(activity, R.id.money));
        assertEquals("储蓄卡", text(activity, R.id.fund_type));
        assertEquals("2024-05-31", text(activity, R.id.time));
        assertEquals("12:30", text(activity, R.id.detail_time));
        assertEquals("我", text(activity, R.id.member));
        assertEquals("打车", text(activity, R.id.memo));

        activity.findViewById(R.id.modify).performClick();
        // The edit is started for a result and targets AddRecordActivity with the charge id and
        // show type 1. Changing those extras breaks the record screen's edit mode.
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddRecordActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(charge.getChargeId(), edit.intent.getStringExtra("PARAM_CHARGE_ID"));
        assertEquals(1, edit.intent.getIntExtra("PARAM_SHOW_TYPE", 0));
        controller.destroy();
    }

    @Test
    public void changingTheImageThroughTheEditReloadsTheDetail() throws Exception {
        String userId = userWithDefaults(context());
        // The number passed to saveImage is checked below as the picture's intrinsic width, so 8
        // and 9 tell the old and new images apart.
        UserCharge charge = saveCharge(context(), userId, "1001", userId + "-1", 30, "2024-05-31", null,
                saveImage(context(), 8));
        ActivityController<ChargeDetailActivity> controller = open(charge);
        ChargeDetailActivity detail = controller.get();
        ImageView image = detail.findViewById(R.id.charge_image);
        // Picasso hands its pictures over after a delay on the app's clock
        waitForMain(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 8);

        // edit, where the picture is changed in the big-image screen and the charge saved
        detail.findViewById(R.id.modify).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        AddRecordActivity record = AddRecordActivityTest.open(AddRecordActivity.class, edit.intent).get();
        // The camera tile starts the big-image screen for a result. Its reply is built by hand
        // with the name of a new 9-wide image.
        record.findViewById(R.id.account_camera_layout).performClick();
        shadowOf(record).receiveResult(shadowOf(record).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountBigImageActivity.RESULT_IMAGE_NAME_KEY, saveImage(context(), 9)));
        save(record);

        // The new picture appears before the edit's result is delivered, so the detail reloads on
        // the save itself, not on receiving the result.
        waitForMain(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 9);
        // the detail closes once the edit comes back saved
        shadowOf(detail).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(record).getResultIntent());
        assertTrue(detail.isFinishing());
        controller.destroy();
    }

    @Test
    public void deleteRemovesTheCharge() throws Exception {
        String userId = userWithDefaults(context());
        UserCharge charge = saveCharge(context(), userId, "1001", userId + "-1", 30, "2024-05-31", null, null);
        ActivityController<ChargeDetailActivity> controller = open(charge);
        ChargeDetailActivity activity = controller.get();
        // The 30 expense leaves the account ending -1 at -30 before the delete.
        assertEquals(-30, balance(context(), userId, userId + "-1"), 0.001);

        activity.findViewById(R.id.delete).performClick();
        // The delete asks for confirmation. Nothing changes until the dialog's ok is tapped and
        // the work settles.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        settle();

        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The charge is still stored after deletion, with operation type 2. Meanwhile the account
        // balance returns from -30 to 0.
        assertEquals(2, storedCharge(context(), charge.getChargeId()).getOperationType());
        assertEquals(0, balance(context(), userId, userId + "-1"), 0.001);
        controller.destroy();
    }
}
