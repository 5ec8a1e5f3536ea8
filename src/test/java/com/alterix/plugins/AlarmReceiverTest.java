/*
 * Checks, under Robolectric, what AlarmReceiver posts when an alarm carrying id, title and text
 * extras fires. Both tests go through fireAlarm, which schedules, fires and delivers the
 * broadcast, then read back the notification posted under the alarm's id.
 */
package com.alterix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.google.firebase.MessagingUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** Schedules an alarm as the game does and lets Android deliver its broadcast. */
    private Notification fireAlarm(int id, String title, String text) {
        // The id doubles as the PendingIntent request code, so different ids get separate
        // PendingIntents, while FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
        Intent intent = new Intent(context, AlarmReceiver.class)
                .putExtra("id", id).putExtra("title", title).putExtra("text", text);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
                PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        ShadowAlarmManager shadowAlarms = shadowOf(alarms);
        // Fires the alarm at once instead of waiting the scheduled minute.
        shadowAlarms.fireAlarm(shadowAlarms.peekNextScheduledAlarm());
        // Draining the main looper delivers the broadcast, so the receiver has run before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void alarmShowsOnlyTheNewestNotificationThatOpensTheGame() {
        Notification notification = fireAlarm(7, "Bowmax", "Your arrows are ready");

        assertEquals("Bowmax", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your arrows are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Bowmax", notification.tickerText);
        assertEquals("BOWMAX", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The icon is looked up in the game's package rather than this plug-in's; getIdentifier
        // returns 0 when the resource is missing, hence the check before comparing.
        int iconId = context.getResources().getIdentifier("app_icon", "drawable", "com.alterix.bowmax");
        assertNotEquals(0, iconId);
        assertEquals(iconId, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MessagingUnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        NotificationChannel channel = notifications.getNotificationChannel("BOWMAX");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertTrue(channel.shouldVibrate());

        // After a second alarm with id 8, exactly one notification is expected and it is the new
        // one, so the one with id 7 must be gone.
        fireAlarm(8, "Bowmax", "Come back");
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Come back", shadowOf(notifications).getNotification(8).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void existingChannelIsReusedAndOlderApisUseDefaultSoundAndVibration() {
        notifications.createNotificationChannel(
                new NotificationChannel("BOWMAX", "BOWMAX", NotificationManager.IMPORTANCE_LOW));
        assertEquals("BOWMAX", fireAlarm(1, "Bowmax", "Kept").getChannelId());
        // The channel created beforehand keeps its LOW importance, so the receiver must not
        // replace it with a DEFAULT one.
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("BOWMAX").getImportance());

        int sdk = Build.VERSION.SDK_INT;
        // API 25 is below 26, where notification channels arrived, so the receiver should set
        // default sound and vibration instead; SDK_INT is static, so the finally block restores it
        // for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            Notification notification = fireAlarm(2, "Bowmax", "Old phone");
            assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
            assertEquals("Old phone", notification.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
