/*
 * Schedules a stored text's send time with AlarmManager and posts a summary notification of sent
 * messages. The alarm fires a broadcast to RecieverHandler whose extras carry the text's row id
 * under the dispatcher's key.
 */
package com.elronix.messageDelayExpress.Utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elronix.messageDelay.database.JTextManager;
import com.elronix.messageDelay.database.data.ScheduledText;
import com.elronix.messageDelayExpress.MessageDispatcher;
import com.elronix.messageDelayExpress.R;
import com.elronix.messageDelayExpress.RecieverHandler;
import com.elronix.messageDelayExpress.TabHostActivity;

public class MessageScheduler {
    public static final String TAG = MessageScheduler.class.getSimpleName();

    /**
     * sendOn is in wall-clock milliseconds; RTC_WAKEUP wakes the device at that time.
     */
    public static void scheduleMessage(Context context, ScheduledText text, long sendOn){


            Log.d(TAG, "scheduleMessage calledtext ID:"+text.getID());
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent newIntent = new Intent(context, RecieverHandler.class);
            Bundle extras= new Bundle();
            extras.putLong(MessageDispatcher.BUNDLE_EXTRA_ROW_ID,text.getID());
            newIntent.putExtras(extras);

            // The text id, cast to int, is the request code, so each text gets its own
            // PendingIntent. FLAG_CANCEL_CURRENT replaces one already made for that id with this
            // intent's extras, and setting an alarm with a matching PendingIntent replaces the
            // earlier alarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, (int)text.getID(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            am.set(AlarmManager.RTC_WAKEUP, sendOn, sender);


    }

    /**
     * Uses the send time stored on the text.
     */
    public static void scheduleMessage(Context context, ScheduledText text){
        scheduleMessage(context, text, text.getSendOn());
    }

    public static void updateNotification(Context context)
    {
        // Nothing is posted when notifications are turned off.
        if (!TabHostActivity.notificationsEnabled(context))
            return;

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(ns);

        int icon = R.drawable.noticon; // icon from resources
        int sentCount = JTextManager.getSuccessCount(context);
        // The success count chooses the plural form and is also inserted into the text.
        CharSequence tickerText = context.getResources().getQuantityString(R.plurals.Messages_Sent, sentCount, sentCount);
        long when = System.currentTimeMillis(); // notification time
        Notification notification = new Notification(icon, tickerText, when);

        CharSequence contentTitle = tickerText ;
        CharSequence contentText = context.getResources().getQuantityString(R.plurals.Messages_Sent_Detail, sentCount, sentCount);

        Intent notificationIntent = new Intent(context, TabHostActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        // Tapping the notification opens TabHostActivity and dismisses the notification.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // A fixed id makes each call replace the previous notification instead of adding another.
        final int HELLO_ID = 932;

        notificationManager.notify(HELLO_ID, notification);
    }

}
