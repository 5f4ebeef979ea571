/*
 * Shows a push message from Firebase as a notification, unless the app is in front and the
 * settings do not allow that. Each setting starts from a built-in default. A string resource
 * overrides it if one exists, and then a key in the message data overrides that, so the payload
 * has the last word. Every push posts under the same fixed id, so a new one replaces the one still
 * shown, and tapping it opens the Unity player activity.
 */
package com.telviro.hypercube;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Map;

import telviro.com.hypercubeplugin.R;

public class PushNotificationListener extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        PrintPushNotification(remoteMessage);
    }

    private void PrintPushNotification(RemoteMessage remoteMessage)
    {
        boolean notifyOnForeGround = false;
        boolean vibrate = false;
        boolean ring = false;
        // When parsed as hex below, "fff" gives 0x000FFF, because three-digit shorthand is not
        // expanded.
        String colorHex = "fff";
        // Stays -1 only if the icon lookup throws, and then no small icon is set.
        int iconResId = -1;
        String title = "Some Title";
        String body = "Some message";
        String smallIcon = "notif_icon";

        // getString throws when the resource is missing, and the catch keeps the default.
        try {
            colorHex = getResources().getString(R.string.push_notif_icon_bg_color);
        } catch(Exception e) {
            Utils.Debug("push_notif_icon_bg_color not found in res/values/values.xml");
        }

        try {
            // parseBoolean is true only for "true" in any letter case. Any other text, and null,
            // give false.
            notifyOnForeGround = Boolean.parseBoolean(getResources().getString(R.string.push_notif_notifyOnForeGround));
        } catch (Exception e) {
            Utils.Debug("push_notif_notifyOnForeGround not found in res/values/values.xml");
        }

        try {
            vibrate = Boolean.parseBoolean(getResources().getString(R.string.push_notif_vibrate));
        } catch (Exception e) {
            Utils.Debug("push_notif_vibrate not found in res/values/values.xml");
        }

        try {
            ring = Boolean.parseBoolean(getResources().getString(R.string.push_notif_ring));
        } catch (Exception e) {
            Utils.Debug("push_notif_ring not found in res/values/values.xml");
        }

        
        if (remoteMessage != null)
        {
            // Only keys present in the data map override. A key with an empty value still
            // overrides, so an empty "title" gives an empty title.
            if (remoteMessage.getData() != null)
            {
                Map<String, String> json = remoteMessage.getData();
                if (json.containsKey("title"))
                    title = json.get("title");

                if (json.containsKey("message"))
                    body = json.get("message");

                if (json.containsKey("smallIcon"))
                    smallIcon = json.get("smallIcon");

                if (json.containsKey("iconBgColor"))
                    colorHex = json.get("iconBgColor");

                if (json.containsKey("vibrationOn"))
                    vibrate = Boolean.parseBoolean(json.get("vibrationOn"));

                if (json.containsKey("soundOn"))
                    ring = Boolean.parseBoolean(json.get("soundOn"));

                if (json.containsKey("notifyOnForeGround"))
                    notifyOnForeGround = Boolean.parseBoolean(json.get("notifyOnForeGround"));

            }
            else
                Utils.Debug("Push notification json data is missing");
        }
        else
            Utils.Debug("Push notification payload is missing");

        try {
            // Looks the icon name up among this app's drawables. A name that is not bundled gives
            // 0, and then the app's own icon stands in.
            iconResId = getResources().getIdentifier(smallIcon, "drawable", getPackageName());
            if (iconResId == 0)
                iconResId = getApplicationInfo().icon;
        } catch (Exception e) {
            Utils.Debug(smallIcon + "not found in res/drawables");
        }

        // This is the same top-task check as for local notifications. If this package owns the
        // topmost task, the push is dropped. Otherwise, including when the list is empty, the log
        // below runs and the push is shown.
        if (!notifyOnForeGround) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
            
            if (!taskList.isEmpty())
            {
                ComponentName topActivity = taskList.get(0).topActivity;
                if (topActivity.getPackageName().equals(getPackageName()))
                {
                    Utils.Debug("App is in foreground : Cancel push notification");
                    return;
                }
            } 
                Utils.Debug("App not in foreground : run push notification");
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        if (iconResId != -1)
            notificationBuilder.setSmallIcon(iconResId);

        notificationBuilder
                .setColor(Integer.parseInt(colorHex.replaceFirst("^#", ""), 16))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        if (vibrate)
        {
            Utils.Debug("Should vibrate");
            // Waits 250 ms, vibrates 500, pauses 250, then vibrates 500.
            notificationBuilder.setVibrate(new long[]{ 250, 500, 250, 500 });
        }
        else
        {
            Utils.Debug("Should not vibrate");
            notificationBuilder.setVibrate(new long[] {});
        }

        if (ring)
        {
            Utils.Debug("Should ring");
            // setDefaults replaces the default set, so sound comes without default lights, and
            // silence comes with lights only.
            notificationBuilder.setDefaults(android.app.Notification.DEFAULT_SOUND);
        }
        else
        {
            Utils.Debug("Should not ring");
            notificationBuilder.setDefaults(android.app.Notification.DEFAULT_LIGHTS);
        }

        Intent intent = new Intent(this, UnityPlayerActivity.class);

        // With CLEAR_TOP, if the activity is already in the task, the activities above it are
        // closed and it is reused.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed -666 serves as both request code and notification id, so each push reuses one
        // slot.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, -666, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder.setContentIntent(pendingIntent).setAutoCancel(true);
        mNotificationManager.notify(-666, notificationBuilder.build());

        Utils.Debug(String.format("Print Push Notification with title : %s and message : %s", title, body));
    }
}
