/*
 * Turns each received broadcast into a status-bar notification built from the intent's "id",
 * "title" and "text" extras, and tapping it opens MessagingUnityPlayerActivity. onReceive picks a
 * builder by API level: the platform builder with a channel on Oreo and later, the platform
 * builder with sound and vibration defaults from Jelly Bean, and the support-library builder below
 * that. Each path clears this app's shown notifications before posting, so only the newest stays
 * visible.
 */
package com.alterix.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.MessagingUnityPlayerActivity;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("AlarmReceiver", "onReceive");
        Log.i("Unity", "onReceive");

        try {
            String channelID = "BOWMAX";
            // A missing "id" extra yields 0, so every such broadcast shares one notification slot
            // and one pending-intent request code.
            int noticeId = intent.getIntExtra("id", 0);
            String ticker =  intent.getStringExtra("title");
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("text");

            Log.i("Unity", "noticeId : " + noticeId + "_ticker : " + ticker + "_title : " + title + "_message : " + message);

            Log.i("AlarmReceiver",  title + ":" +  message);
            Resources res = context.getResources();
            // A fully qualified name lets the type and package arguments be null; if no such
            // drawable exists the lookup returns 0.
            int iconId = res.getIdentifier("com.alterix.bowmax:drawable/app_icon", null, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                final NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Using the notice id as request code keeps pending intents for different ids
                // distinct, while FLAG_UPDATE_CURRENT reuses a matching one and updates it rather
                // than creating another.
                PendingIntent pintent = PendingIntent.getActivity(context,
                        noticeId,
                        new Intent(context, MessagingUnityPlayerActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    Notification.Builder builder = new Notification.Builder(context, channelID);

                    // The channel is created only when absent, so an existing one keeps its
                    // settings; on Oreo and later, vibration comes from the channel rather than
                    // from builder defaults.
                    NotificationChannel channel = notificationmanager.getNotificationChannel(channelID);
                    if (channel == null) {
                        channel = new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_DEFAULT);
                        channel.enableVibration(true);
                        notificationmanager.createNotificationChannel(channel);
                    }

                    builder.setSmallIcon(iconId)
                            .setTicker(ticker)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(title)
                            .setContentText(message)
                            .setContentIntent(pintent)
                            .setChannelId(channelID)
                            .setAutoCancel(true);
                    // Cancelling must come before notify, since calling it afterwards would also
                    // remove the notification just posted.
                    notificationmanager.cancelAll();

                    Notification notification = builder.build();

                    notificationmanager.notify(noticeId, notification);
                }
                else
                {
                    // Before Oreo there are no channels, so sound and vibration are requested
                    // through setDefaults instead.
                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setSmallIcon(iconId)
                            .setTicker(ticker)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(title)
                            .setContentText(message)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .setContentIntent(pintent)
                            .setAutoCancel(true);
                    Notification notification = builder.build();

                    notificationmanager.cancelAll();
                    notificationmanager.notify(noticeId, notification);
                }
            }
            else
            {
                // 구버전
                final NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent pintent = PendingIntent.getActivity(context,
                        noticeId,
                        new Intent(context, MessagingUnityPlayerActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // Below Jelly Bean the support builder stands in for Notification.Builder, with
                // the same fields and the same cancel-then-notify order.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(iconId)
                        .setTicker(ticker)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentText(message)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setContentIntent(pintent)
                        .setAutoCancel(true);
                notificationmanager.cancelAll();
                notificationmanager.notify(noticeId, builder.build());
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged, so the receiver returns normally and no notification is
            // shown for that broadcast.
            Log.i("AlarmReceiver", e.toString());
        }
    }
}
