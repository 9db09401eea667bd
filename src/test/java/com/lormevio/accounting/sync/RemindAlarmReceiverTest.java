/*
 * Checks a reminder from its database row to its notification. A reminder row due in one hour is
 * inserted for the current user. AccountRemindService then runs in this process and schedules an
 * alarm for that time. Firing the alarm must post a notification that shows the reminder's name
 * and opens StartActivity.
 */
package com.lormevio.accounting.sync;

import static com.lormevio.accounting.StartApp.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.StartActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A reminder's alarm, set by AccountRemindService as SyncService starts it after a sync.
 */
public class RemindAlarmReceiverTest extends AppTestCase {

    @Test
    public void theAlarmOfARemindPostsItsNotificationWhichOpensTheApp() throws Exception {
        // One hour ahead, formatted in the same pattern the cstartdate column holds.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 3600000));
        // The row is written raw, with the current user's id and the start time bound to the two
        // placeholders.
        DBHelper.getInstance(context()).getRemindDao().executeRaw("insert into bk_user_remind (cremindid, cuserid, cremindname,"
                + " itype, istate, cstartdate, iversion, operatortype) values ('r1', ?, '还信用卡', 1, 1, ?, 1, 0)", JZApp.getCurrentUserId(), start);
        AccountRemindService.start(context());
        // Runs the service that was just started in this process.
        runStartedServices();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger time is formatted back to seconds, so it must match the stored start
        // exactly.
        assertEquals(start, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(alarm.triggerAtTime)));
        // Firing delivers the alarm; any service it starts runs only when runStartedServices is
        // called again.
        alarms.fireAlarm(alarm);
        runStartedServices();

        // The first notification posted is taken as the reminder's.
        Notification shown = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("还信用卡", shadowOf(shown).getContentText());
        assertEquals(StartActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
