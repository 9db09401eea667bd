/*
 * Checks the paging of the message list: opened from the mine tab, its first page is followed by
 * the second. Opened directly on a short screen, a second page that failed is asked for again on
 * the next scroll to the end. Each test starts its own server, and stopStandIn stops it
 * afterwards.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.UserCenterActivityTest.tapMineEntry;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.StartApp;
import com.lormevio.accounting.util.AppConfig;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * The message list from the "mine" tab, with the stand-in's two pages
 * (stubs/server/data/message/list/page=N.json); tall enough to show both.
 */
@Config(qualifiers = "h1200dp")
public class MessageListActivityTest extends AppTestCase {

    /**
     * Every test must set it, since stopStandIn stops it without a null check.
     */
    private HttpServer server;

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    /**
     * Titles of the rows currently laid out, not of every adapter item; each row's message_title
     * view gives its texts through StartApp.collectTexts.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            StartApp.collectTexts(row.findViewById(R.id.message_title), texts);
            titles.addAll(texts);
        }
        return titles;
    }

    @Test
    public void showsThePagesOneAfterTheOther() throws Exception {
        server = standIn();
        MessageListActivity screen = open(MessageListActivity.class, tapMineEntry(context(), R.id.mine_messages)).get();
        RecyclerView list = screen.findViewById(R.id.message_list);
        // page 1 fills the list; its end asks for page 2, which is appended
        waitFor(() -> titles(list).size() == 5);
        // Page 1's three titles, then page 2's two, in list order.
        assertEquals(Arrays.asList("新版本上线", "预算提醒", "同步说明", "资金账户", "欢迎使用"), titles(list));
    }

    /**
     * On a screen too short for page 1, a page 2 that fails (the server has none yet) is asked for
     * again on the next scroll to the list's end.
     */
    @Test
    @Config(qualifiers = "h240dp")
    public void aLaterPageThatFailedIsAskedForAgain() throws Exception {
        // At first only page 1 goes into a fresh directory, so a request for page 2 fails.
        Path stubs = Paths.get("stubs/server/data/message/list");
        Path pages = Files.createDirectories(Files.createTempDirectory("messages").resolve("message/list"));
        Files.copy(stubs.resolve("page=1.json"), pages.resolve("page=1.json"));
        // Port 0 lets the system pick a free port; files are served from the directory two levels
        // above the pages, which matches the message/list request paths.
        server = StandInServer.start(0, pages.getParent().getParent().toFile());
        AppConfig.setDomain("http://127.0.0.1:" + server.getAddress().getPort());
        userWithDefaults(context());
        MessageListActivity screen = open(MessageListActivity.class, new Intent(context(), MessageListActivity.class)).get();
        RecyclerView list = screen.findViewById(R.id.message_list);
        // Page 1 holds three messages.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Scrolling past the end asks for page 2; the test then waits until the latest dialog is
        // no longer showing.
        list.scrollBy(0, 1000);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Page 2 now exists on the server.
        Files.copy(stubs.resolve("page=2.json"), pages.resolve("page=2.json"));
        // A small scroll up and back down reaches the end again, which asks for page 2 once more.
        list.scrollBy(0, -10);
        list.scrollBy(0, 1000);
        // Five items mean page 2 was appended this time.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
    }
}
