/*
 * Checks local and push notifications through Robolectric's shadow alarm and notification
 * services. A local notification is scheduled through Utils, its alarm is fired by hand and the
 * posted notification is read back by ID. A push is delivered by calling the listener service's
 * onMessageReceived with a data map. The tests cover colour parsing, priority, alarm type,
 * cancellation, how push settings are layered, and whether anything is shown while the app's task
 * is on top.
 */
package com.telviro.hypercube;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationsTest extends PluginTest
{
    private ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications()
    {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification fire(boolean notifyOnForeground) throws Exception
    {
        return fire(notifyOnForeground, "FF8800");
    }

    /**
     * Schedules notification 5 to fire after 60 seconds with wake-up on, fires its alarm at once,
     * and returns what was posted under ID 5, or null if nothing was.
     */
    private Notification fire(boolean notifyOnForeground, String color) throws Exception
    {
        long before = System.currentTimeMillis();
        utils.ScheduleNotification(5, "Title", "Body", 60, color, NotificationCompat.PRIORITY_HIGH, true, false, true, notifyOnForeground);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The clock moves while ScheduleNotification runs, so the trigger must fall 60000 ms after
        // some moment between just before and just after the call.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        // Sends the alarm's PendingIntent as AlarmManager would at trigger time. Idling the main
        // looper then lets the resulting work run before the notification is looked up.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return notifications().getNotification(5);
    }

    @Test
    public void scheduledNotificationIsPostedWhenTheAlarmFires() throws Exception
    {
        appOnTop(activity);
        Notification posted = fire(true);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationCompat.PRIORITY_HIGH, posted.priority);
        // The six-digit colour "FF8800" comes back fully opaque, as 0xFFFF8800.
        assertEquals(0xFFFF8800, posted.color);
    }

    @Test
    public void scheduledNotificationTakesAHashPrefixedOrMissingColour() throws Exception
    {
        // A leading "#" gives the same colour as the bare digits.
        assertEquals(0xFFFF8800, fire(true, "#FF8800").color);
        assertEquals(NotificationCompat.COLOR_DEFAULT, fire(true, null).color);
    }

    @Test
    public void scheduledNotificationIsDroppedWhileTheAppIsOnTop() throws Exception
    {
        appOnTop(activity);
        assertNull(fire(false));
    }

    @Test
    public void cancelRemovesTheAlarmAndWakeUpChoosesItsType()
    {
        // With the wake-up flag false the alarm is plain RTC rather than RTC_WAKEUP. Cancelling by
        // the same ID 3 must then leave no alarm at all.
        utils.ScheduleNotification(3, "T", "B", 10, "FFFFFF", 0, false, false, false, false);
        assertEquals(AlarmManager.RTC, alarms().peekNextScheduledAlarm().getType());
        utils.CancelLocalNotification(3);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    private Notification push(Map<String, String> data)
    {
        // setupService creates the listener through its lifecycle, and the message is then handed
        // straight to onMessageReceived.
        Robolectric.setupService(PushNotificationListener.class).onMessageReceived(new RemoteMessage(data));
        return notifications().getNotification(-666);
    }

    @Test
    public void pushSettingsLayerDefaultsThenStringsThenData()
    {
        // An empty data map shows the values used when a message sets none.
        Notification fromStrings = push(new HashMap<>());
        assertEquals("Some Title", fromStrings.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Some message", fromStrings.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xFFFF8800, fromStrings.color);
        assertArrayEquals(new long[]{250, 500, 250, 500}, fromStrings.vibrate);

        Map<String, String> data = new HashMap<>();
        data.put("title", "Sale");
        data.put("message", "Half price");
        data.put("iconBgColor", "00FF00");
        data.put("vibrationOn", "false");
        data.put("soundOn", "true");
        // Each data key overrides its setting. With vibrationOn "false" the vibration pattern is
        // empty, and with soundOn "true" sound is the only default flag.
        Notification fromData = push(data);
        assertEquals("Sale", fromData.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", fromData.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xFF00FF00, fromData.color);
        assertEquals(0, fromData.vibrate.length);
        assertEquals(Notification.DEFAULT_SOUND, fromData.defaults);
    }

    @Test
    public void pushWithAnUnbundledIconOrAHashPrefixedColourIsStillPosted()
    {
        Map<String, String> data = new HashMap<>();
        data.put("smallIcon", "no_such_icon");
        data.put("iconBgColor", "#00FF00");
        Notification posted = push(data);
        // An icon name with no matching resource still yields a small icon, so the notification is
        // not lost.
        assertNotNull(posted.getSmallIcon());
        assertEquals(0xFF00FF00, posted.color);
    }

    @Test
    public void pushIsSkippedWhileTheAppIsOnTopUnlessAsked()
    {
        appOnTop(activity);
        assertNull(push(new HashMap<>()));
        Map<String, String> data = new HashMap<>();
        data.put("notifyOnForeGround", "true");
        assertNotNull(push(data));
    }
}
