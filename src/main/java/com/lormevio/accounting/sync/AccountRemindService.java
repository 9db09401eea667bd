/*
 * Runs on the IntentService worker thread: start queues an intent, and onHandleIntent reads the
 * current user's reminders straight from bk_user_remind and hands each future start time to
 * AlarmManager. No state is kept between runs, so each run sets every alarm again. The
 * PendingIntent for a reminder is keyed by its id's hash, so setting a reminder twice replaces its
 * earlier alarm rather than adding a second one.
 */
package com.lormevio.accounting.sync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.dao.GenericRawResults;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.Logger;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Sets an alarm (AppConfig.remindAlarmAction, extra "remindId") for each reminder of the current
 * user that is switched on and still ahead, so that reminders synced or changed take effect.
 */
public class AccountRemindService extends IntentService {

    private final Logger logger = new Logger("AccountRemindService");

    public AccountRemindService() {
        super("AccountRemindService");
    }

    public static void start(Context context) {
        context.startService(new Intent(context, AccountRemindService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Reads cstartdate text in the device's time zone. Locale.US keeps digit parsing the same
        // whatever the user's language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            // The raw query returns string columns in select order: [0] is the reminder id and [1]
            // its start date. Only rows with istate 1, an operatortype other than 2 and a start
            // date are read; RemindAlarmReceiver checks the same operatortype rule again when the
            // alarm fires.
            GenericRawResults<String[]> reminds = DBHelper.getInstance(this).getRemindDao().queryRaw(
                    "select cremindid, cstartdate from bk_user_remind where cuserid = ? and istate = 1 "
                            + "and operatortype != 2 and cstartdate is not null", JZApp.getCurrentUser().getUserId());
            for (String[] remind : reminds) {
                // An unparsable date throws ParseException, which leaves the loop, so reminders
                // after it in the results get no alarm in this run.
                long time = format.parse(remind[1]).getTime();
                // A start time already passed is skipped, so a rerun never rings for it.
                if (time > System.currentTimeMillis()) {
                    Intent alarm = new Intent(AppConfig.remindAlarmAction).setPackage(getPackageName()).putExtra("remindId", remind[0]);
                    // The request code remindId.hashCode(), together with the same action and
                    // package, makes this PendingIntent equal to one set earlier for that
                    // reminder, so AlarmManager replaces that alarm. RTC_WAKEUP wakes the device
                    // at the wall-clock time.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(this, remind[0].hashCode(),
                            alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
            }
        } catch (SQLException | ParseException e) {
            logger.error("setting the reminder alarms failed", e);
        }
    }
}
