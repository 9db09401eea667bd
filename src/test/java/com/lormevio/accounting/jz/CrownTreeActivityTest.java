/*
 * Opens the crown tree from its mine tab entry while the HTTP server from standIn() answers, waits
 * for the tree's data to arrive, and checks that two crowns show the second tree layout with both
 * crown dates.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.text;
import static com.lormevio.accounting.jz.UserCenterActivityTest.tapMineEntry;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

/**
 * The crown tree from the "mine" tab, with the stand-in's two crowns (stubs/server/data/crown/tree.json).
 */
public class CrownTreeActivityTest extends AppTestCase {

    /**
     * Stopped after the test, with no wait for open exchanges.
     */
    private HttpServer server;

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    @Test
    public void showsTheTreeOfTwoCrownsWithTheirDays() throws Exception {
        server = standIn();
        CrownTreeActivity screen = open(CrownTreeActivity.class, tapMineEntry(context(), R.id.mine_crown_tree)).get();
        View root = screen.getWindow().getDecorView();
        // The dates arrive from the server after the screen opens, so the test waits until the
        // second date is shown before checking anything.
        waitFor(() -> "2026-03-12".equals(text(root, R.id.tv2_time2)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fl_tree2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fl_tree1).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fl_tree3).getVisibility());
        assertEquals("2026-01-05", text(root, R.id.tv2_time1));
    }
}
