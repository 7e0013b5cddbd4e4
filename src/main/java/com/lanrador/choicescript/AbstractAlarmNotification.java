/*
 * Turns an alarm broadcast into a status-bar notification. It reads the message text and the name
 * of the activity to reopen from the intent extras, and resolves that activity class by
 * reflection. It then posts a notification that dismisses itself and launches that activity when
 * tapped.
 */
package com.lanrador.choicescript;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanrador.dragon.R;

/**
 * Being abstract, only a subclass can act as the receiver; LOG_TAG uses getClass(), so log lines
 * carry that subclass's name.
 */
public abstract class AbstractAlarmNotification extends BroadcastReceiver {
	private final String LOG_TAG = getClass().getName();
	private static final String CHANNEL_ID = "alarm";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(LOG_TAG, "received broadcast");
		Bundle extras = intent.getExtras();
		String alarmMessage = extras.getString("alarm_message");
		String originalActivityName = extras.getString("original_activity");
		Class activityClass;
		try {
			// An unknown class name ends the broadcast with a RuntimeException, so no notification
			// is posted without a target.
			activityClass = Class.forName(originalActivityName);
		} catch (ClassNotFoundException e) {
			Log.e(LOG_TAG, "couldn't notify", e);
			throw new RuntimeException(e);
		}

		// The intent to launch when the user clicks the expanded notification
		Intent launchIntent = new Intent(context, activityClass);
		// Request code 0 with the fixed notification id 0 below means each alarm replaces the
		// earlier notification instead of adding another.
		PendingIntent pendIntent = PendingIntent.getActivity(context, 0,
				launchIntent, PendingIntent.FLAG_IMMUTABLE);

		// build notification; Android 8 and newer drop one without a channel
		NotificationManagerCompat.from(context).createNotificationChannel(
				new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
						.setName(context.getString(R.string.app_name)).build());
		Notification notification  = new NotificationCompat.Builder(context, CHANNEL_ID)
		        .setSmallIcon(R.drawable.stat_notify_alarm)
		        .setContentTitle(context.getString(R.string.app_name))
		        .setContentText(alarmMessage)
		        .setContentIntent(pendIntent)
		        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
				.build();
		// Set on the built object so that tapping the notification also removes it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
				notify(0, notification);
		
		Log.v(LOG_TAG, "notified");
	}

}
