/*
 * Opens the skin screen from the mine tab against a local HTTP server, waits for the one skin it
 * lists, applies it, and checks the current skin, a skin color and the applied marker. A second
 * test follows the custom background button to the picker on the main screen. stopStandIn restores
 * the default skin before it stops the server, so an applied skin does not carry into later tests.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.text;
import static com.lormevio.accounting.jz.MainActivityTest.waitForMain;
import static com.lormevio.accounting.jz.UserCenterActivityTest.tapMineEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.CustomBgAdapter;
import com.lormevio.accounting.util.MoneyUtils;
import com.skin.core.SkinManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * The skins from the "mine" tab: the stand-in's skin list (stubs/server/data/skin/list.json) and
 * its skin file, applied through the skin replacement.
 */
public class SkinManageActivityTest extends AppTestCase {

    private HttpServer server;

    @After
    public void stopStandIn() {
        SkinManager.getInstance().restoreDefaultSkin();
        server.stop(0);
    }

    @Test
    public void listsTheDownloadedSkinAndATapAppliesIt() throws Exception {
        server = standIn();
        // tapMineEntry gives the intent that the mine tab's skin entry starts, and the screen is
        // opened from it.
        SkinManageActivity screen = open(SkinManageActivity.class, tapMineEntry(context(), R.id.mine_skins)).get();
        RecyclerView list = screen.findViewById(R.id.skin_items);
        // the skin is downloaded first, then listed
        waitForMain(() -> list.getChildCount() == 1);
        View skin = list.getChildAt(0);
        assertEquals("skin_blue", text(skin, R.id.skin_name));
        // Before the skin is applied, its marker is INVISIBLE, which still keeps its space in the
        // row.
        assertEquals(View.INVISIBLE, skin.findViewById(R.id.skin_applied).getVisibility());

        skin.performClick();
        // settle lets the apply finish before the current skin is read.
        settle();
        assertEquals("skin_blue", SkinManager.getInstance().getCurrentSkin());
        // The applied skin supplies this value for the color resource in place of the app's own.
        assertEquals(0xFF1E88E5, MoneyUtils.getSkinColor(screen, R.color.skin_color_home_tab_active));
        // The row is read from the list again, so the check sees it as it is after applying.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.skin_applied).getVisibility());
    }

    @Test
    public void customBackgroundOpensThePickerOfTheMainScreen() throws Exception {
        server = standIn();
        SkinManageActivity screen = open(SkinManageActivity.class, tapMineEntry(context(), R.id.mine_skins)).get();
        screen.findViewById(R.id.custom_bg).performClick();
        // The button only records the started intent; the test hands it to the main screen below.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        // MainActivity is single-task: the intent brings it back with the picker shown
        ActivityController<MainActivity> main = openMain(context()).newIntent(picker);
        // The visible image container and an adapter with at least one item show that the picker
        // opened with backgrounds to choose from.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.image_container).getVisibility());
        RecyclerView images = main.get().findViewById(R.id.image_selector);
        assertTrue(images.getAdapter() instanceof CustomBgAdapter && images.getAdapter().getItemCount() > 0);
        main.destroy();
    }
}
