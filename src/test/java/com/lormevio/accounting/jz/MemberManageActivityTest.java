/*
 * Puts members into the database through the sync merge, opens the member screen and checks what
 * it lists. The user's own members are shown. The member owned by another user and the deleted one
 * are left out. The edit button toggles an edit mark on every row, and the button's label changes
 * with it.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.Member;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MemberManageActivityTest extends AppTestCase {

    /**
     * Counts the rows now laid out whose edit mark is visible. Only attached children are counted,
     * so the list must be tall enough to hold every row.
     */
    private static int editMarks(RecyclerView list) {
        int shown = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            shown += list.getChildAt(i).findViewById(R.id.member_edit_mark).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void listsTheUsersMembersAndSwitchesEditMode() throws Exception {
        String userId = userWithDefaults(context());
        // members as a sync brings them: one of the user, one of another user, one deleted
        Date now = new Date();
        // The merge returns true on success. The last two arguments are zero, the same value that
        // other tests pass twice as a sync version.
        assertTrue(DaoProvider.getInstance().getSequencer().mergeSyncData(context(), Arrays.asList(
                new Member(userId + "-1", "老婆", userId, "#4aa4e6", now, 1, 0),
                new Member("other-1", "别人", "other", "#4aa4e6", now, 1, 0),
                new Member(userId + "-2", "旧友", userId, "#4aa4e6", now, 1, 2)).iterator(), 0, 0));

        // the member dialog of the record screen opens it
        ActivityController<MemberManageActivity> controller = open(MemberManageActivity.class,
                new Intent(context(), MemberManageActivity.class));
        MemberManageActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.member_list);
        // Two rows remain of the three merged members plus the default one: "我" from
        // userWithDefaults and "老婆". The other user's member and the deleted member are excluded.
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, "我");
        row(list, "老婆");
        assertEquals(0, editMarks(list));

        // The first tap turns edit mode on, so the label reads "完成" and both rows show their mark.
        // settle() lets the list rebind before the count.
        activity.findViewById(R.id.member_edit).performClick();
        settle();
        assertEquals("完成", text(activity, R.id.member_edit));
        assertEquals(2, editMarks(list));

        // A second tap switches back: the label returns to "编辑" and no row shows a mark.
        activity.findViewById(R.id.member_edit).performClick();
        settle();
        assertEquals("编辑", text(activity, R.id.member_edit));
        assertEquals(0, editMarks(list));
        controller.destroy();
    }
}
