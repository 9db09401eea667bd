/*
 * Runs on each reminder alarm: it looks the reminder up by the id extra and, if the reminder still
 * exists and is not operation type 2, posts one notification. The id's hash serves as both the
 * notification id and the content PendingIntent's request code, so repeated alarms for one
 * reminder replace its notification instead of stacking.
 */
package com.lormevio.accounting.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.util.Logger;

import java.sql.SQLException;

/**
 * Receives the alarms that AccountRemindService sets (AppConfig.remindAlarmAction, extra
 * "remindId") and shows the reminder as a notification with its name, which opens the app.
 */
public class RemindAlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "remind";

    @Override
    public void onReceive(Context context, Intent intent) {
        String remindId = intent.getStringExtra("remindId");
        try {
            Remind remind = DBHelper.getInstance(context).getRemindDao().queryForId(remindId);
            // The check is repeated at fire time because the row may have been removed, or changed
            // to type 2, after the alarm was set; either way the alarm passes without a
            // notification.
            if (remind == null || remind.getOperationType() == 2) {
                return;
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android 8.0. Creating a channel that already exists leaves
            // it unchanged, so each alarm may call this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.service_remind_channel), NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Every reminder uses the same StartActivity intent, so only the request code keeps
            // one reminder's tap intent apart from another's.
            PendingIntent open = PendingIntent.getActivity(context, remindId.hashCode(),
                    new Intent(context, StartActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Posting under the same id replaces the earlier notification for this reminder;
            // auto-cancel removes it once it is tapped.
            manager.notify(remindId.hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(remind.getName())
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        } catch (SQLException e) {
            new Logger("RemindAlarmReceiver").error("reading the reminder failed", e);
        }
    }
}
