/*
 * Reaches the merge-type screen from the "mine" tab, then taps each of its three options in turn.
 * It checks that each option starts its own activity. The server is started first and is always
 * stopped in the finally block.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.UserCenterActivityTest.tapMineEntry;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class MergeTypeActivityTest extends AppTestCase {

    @Test
    public void eachOfItsThreeOptionsOpensItsScreen() throws Exception {
        HttpServer server = standIn();
        try {
            Intent intent = tapMineEntry(context(), R.id.mine_merge);
            assertEquals(MergeTypeActivity.class.getName(), intent.getComponent().getClassName());
            MergeTypeActivity screen = open(MergeTypeActivity.class, intent).get();
            // The two arrays pair up by index: the option at position i must start the activity at
            // position i, so their order and length must stay the same.
            int[] options = {R.id.account_merge, R.id.book_merge, R.id.user_merge};
            Class<?>[] screens = {AccountMergeActivity.class, MigrateBookActivity.class, DataMergeActivity.class};
            for (int i = 0; i < options.length; i++) {
                screen.findViewById(options[i]).performClick();
                // getNextStartedActivity takes the recorded intent off the queue, so each tap is
                // checked against the intent that tap started.
                assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            }
        } finally {
            server.stop(0);
        }
    }
}
