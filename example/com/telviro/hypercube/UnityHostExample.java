/*
 * Drives the plug-in the way the Unity game would, inside Robolectric, and prints each answer to
 * standard output. It starts the player activity and Utils, then queries the language, the push
 * token and one permission. Finally it schedules a notification and prints when its alarm is due.
 * Locale, permission, title, body and delay can each be set as a system property, and each has a
 * default.
 */
package com.telviro.hypercube;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part, on the stand-in UnityPlayerActivity under Robolectric, which
 * plays Android. Values come from system properties: locale, permission, title, body, delay.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run()
    {
        // Sends Android log output, including the plug-in's own lines, to standard output next to
        // the printed results.
        ShadowLog.stream = System.out;
        // Set before any plug-in call, so GetLanguageCode and GetLanguageName answer for this
        // locale.
        Locale.setDefault(Locale.forLanguageTag(System.getProperty("locale", "en-US")));
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Utils.start(true);
        shadowOf(Looper.getMainLooper()).idle();
        Utils utils = Utils.instance;

        String permission = System.getProperty("permission", "android.permission.CAMERA");
        System.out.println("GetLanguageCode: " + utils.GetLanguageCode());
        System.out.println("GetLanguageName: " + utils.GetLanguageName());
        System.out.println("GetNotificationToken: " + utils.GetNotificationToken());
        System.out.println("CheckPermission(" + permission + "): " + utils.CheckPermission(permission));

        // The delay is in seconds, as NotificationsTest shows 60 becoming 60000 ms, so the default
        // 3600 puts the alarm one hour ahead. The first flag set to true picks an RTC_WAKEUP
        // alarm.
        utils.ScheduleNotification(1, System.getProperty("title", "Title"), System.getProperty("body", "Come back and play"),
                Integer.parseInt(System.getProperty("delay", "3600")), "FF8800", 0, true, true, false, false);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        System.out.println("ScheduleNotification: alarm at " + new Date(alarm.triggerAtTime));
    }
}
