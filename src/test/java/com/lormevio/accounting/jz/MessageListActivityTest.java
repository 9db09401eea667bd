/*
 * Opens the message list from the "mine" tab and waits until the rows of both server pages are
 * laid out. It then checks the titles in order, the first page followed by the second.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.UserCenterActivityTest.tapMineEntry;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.StartApp;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The message list from the "mine" tab, with the stand-in's two pages
 * (stubs/server/data/message/list/page=N.json); tall enough to show both.
 */
@Config(qualifiers = "h1200dp")
public class MessageListActivityTest extends AppTestCase {

    private HttpServer server;

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    /**
     * Gathers the title texts of the rows that are currently attached, in display order.
     * StartApp.collectTexts adds each text found under a row's message_title view, so one row can
     * add more than one entry.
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
        // Five titles: the first four come from the first page and "欢迎使用" arrives last, after the
        // second page is appended below them.
        assertEquals(Arrays.asList("新版本上线", "预算提醒", "同步说明", "资金账户", "欢迎使用"), titles(list));
    }
}
