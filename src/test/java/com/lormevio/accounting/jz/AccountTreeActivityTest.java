package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.sync.SyncServiceTest;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The record tree, opened by the main screen from a pending jz:// Uri.
 */
public class AccountTreeActivityTest extends MainScreenTestCase {

    @Test
    public void showsTheDaysWithChargesAndIsWateredByOneToday() throws Exception {
        // A fixed user id is signed in and given default data directly, in place of
        // userWithDefaults.
        String userId = "tree-user";
        SyncServiceTest.signIn(userId);
        GenerateDefaultUserData.addDefaultData(context(), userId);
        saveCharge(context(), userId, "1001", userId + "-1", 10, "2024-03-04", null, null);
        saveCharge(context(), userId, "1001", userId + "-1", 20, "2024-03-04", null, null);
        saveCharge(context(), userId, "1001", userId + "-1", 30, DateUtil.formatDate(new Date()), null, null);
        server = standIn();
        // a jz:// link opens the launcher screen, which keeps its Uri for the main screen
        Intent link = new Intent(Intent.ACTION_VIEW, MoneyUtils.getActivityUri(AccountTreeActivity.class, null));
        // The link must resolve to StartActivity in the manifest, or the chain that ends on the
        // tree screen never begins.
        assertEquals(StartActivity.class.getName(), context().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(StartActivity.class, link).setup();
        main = openMain(context());

        // The main screen may start other activities first, so started intents are skipped until
        // the tree screen's comes up.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        while (!AccountTreeActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(main.get()).getNextStartedActivity();
        }
        AccountTreeActivity tree = open(AccountTreeActivity.class, started).get();
        // Three charges on two different days give 2, so the count is per day and not per charge.
        assertEquals("已记账2天", text(tree, R.id.tree_days));
        assertEquals("今天已记账，树已浇水", text(tree, R.id.tree_water));
        assertTrue(JZApp.getCurrentUser().getUserExtra().getTodayHasWater());
    }
}
