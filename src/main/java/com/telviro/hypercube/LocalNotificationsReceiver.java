/*
 * Turns the broadcast from an alarm set by Utils.ScheduleNotification into a shown notification,
 * reading its extras under the keys that method writes. Unless the notifyForeground flag is set,
 * the notification is dropped when this app's package owns the top running task. Tapping it opens
 * the app's launch activity with the id attached, and the notification then dismisses itself.
 */
package com.telviro.hypercube;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class LocalNotificationsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();

		int notifId = extras.getInt("id");
		String title = extras.getString("title");
		String body = extras.getString("body");
		int priority = extras.getInt("priority");
		String hexColor = extras.getString("color");

		boolean vibrate = extras.getBoolean("vibrate");
		boolean ring = extras.getBoolean("ring");
		boolean notifyOnAppForeground = extras.getBoolean("notifyForeground");
		int iconID = extras.getInt("iconId");

		if (!notifyOnAppForeground) {
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the single topmost task is checked. An empty list counts as background, and the
			// notification goes ahead.
			List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);

			if (!taskList.isEmpty()) {
				ComponentName topActivity = taskList.get(0).topActivity;
				if (topActivity.getPackageName().equals(context.getPackageName())) {
					Utils.Debug("App is in foreground : Cancel notification");
					return;
				}
			} else {
				Utils.Debug("App not in foreground : run notification");
			}
		}

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent packageIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		packageIntent.putExtra("id", notifId);

		// Using notifId as the request code with FLAG_CANCEL_CURRENT keeps one PendingIntent per
		// id and replaces any earlier one for that id, so each carries its own id extra.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notifId, packageIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		// "color" is hex digits with or without a '#', e.g. "FF8800" gives 0xFF8800. A null value
		// leaves the default color.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(iconID)
				.setColor(hexColor == null ? NotificationCompat.COLOR_DEFAULT : Integer.parseInt(hexColor.replaceFirst("^#", ""), 16))
				.setContentTitle(title)
				.setContentText(body)
				.setPriority(priority)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(body));

		// The pattern is off/on pairs in milliseconds: wait 250, vibrate 500, pause 250, vibrate
		// 500. An empty array gives no vibration.
		if (vibrate)
			builder.setVibrate(new long[]{ 250, 500, 250, 500 });
		else
			builder.setVibrate(new long[] {});

		// setDefaults replaces the whole default set, so ringing gives the default sound without
		// default lights, and silence gives lights only.
		if (ring)
			builder.setDefaults(android.app.Notification.DEFAULT_SOUND);
		else
			builder.setDefaults(android.app.Notification.DEFAULT_LIGHTS);


		builder.setContentIntent(contentIntent).setAutoCancel(true);
		mNotificationManager.notify(notifId, builder.build());

		Utils.Debug("Trigger notification : " + notifId);
	}
}
