/*
 * Robolectric tests of the page bridges other than billing: notification scheduling and posting,
 * sound playback, URL support, the flavor flag and the query string. Each bridge is fetched from
 * the web view by the name the page uses, so a changed registration name fails here. The alarm
 * tests check both the broadcast the alarm carries and what AlarmNotification posts from it.
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.StartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;

import com.lanrador.dragon.AlarmNotification;
import com.lanrador.dragon.ChoiceOfTheDragon;
import com.lanrador.dragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 10 and 13: the ready-to-play notification, sound, URL support, flavor and query string. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSoundTest {
    static Object bridge(ChoiceScriptActivity activity, String name) {
        return shadowOf(activity.appView).getJavascriptInterface(name);
    }

    @Test
    public void scheduledAlarmFiresLaterAndCanBeCancelled() {
        ChoiceScriptActivity activity = launch();
        NotificationBridge notifications = (NotificationBridge) bridge(activity, "notificationBridge");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Scheduling twice leaves a single alarm, so a new schedule replaces the old one. The time
        // bounds are taken around the second call only.
        notifications.scheduleNotification(30);
        long before = System.currentTimeMillis();
        notifications.scheduleNotification(60);
        long after = System.currentTimeMillis();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // With 60, the alarm must fall 66000 ms after the call. The check is bounded by before and
        // after because the exact current time is unknown.
        assertTrue(alarm.getTriggerAtMs() >= before + 66000 && alarm.getTriggerAtMs() <= after + 66000);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmNotification.class.getName(), broadcast.getComponent().getClassName());
        assertEquals(activity.getString(R.string.ready_to_play), broadcast.getStringExtra("alarm_message"));
        assertEquals(ChoiceOfTheDragon.class.getName(), broadcast.getStringExtra("original_activity"));

        notifications.cancelNotification();
        // Cancelling removes the pending alarm entirely.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmPostsNotificationThatReopensTheGameUntilResumed() {
        ActivityController<ChoiceOfTheDragon> controller = Robolectric.buildActivity(ChoiceOfTheDragon.class).setup();
        ChoiceScriptActivity activity = controller.get();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        Intent alarm = new Intent().putExtra("alarm_message", "Ready")
                .putExtra("original_activity", ChoiceOfTheDragon.class.getName());
        // The receiver is run directly, with the same extras the alarm carries.
        new AlarmNotification().onReceive(activity, alarm);
        assertEquals(1, notifications.getAllNotifications().size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("Ready", shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertNotNull(((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification.getChannelId()));
        // Tapping the notification opens the class named in original_activity.
        assertEquals(ChoiceOfTheDragon.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // An original_activity naming no class makes onReceive throw, and no second notification
        // is checked.
        assertThrows(RuntimeException.class, () -> new AlarmNotification()
                .onReceive(activity, new Intent(alarm).putExtra("original_activity", "no.such.Activity")));

        // Resuming the game clears every posted notification.
        controller.pause().resume();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void soundPlaysOneAssetAtATimeUntilStopped() {
        // Gives every media source a 1000 ms duration and no preparation delay, so prepare
        // succeeds under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<ChoiceOfTheDragon> controller = Robolectric.buildActivity(ChoiceOfTheDragon.class).setup();
        SoundPlayer sound = (SoundPlayer) bridge(controller.get(), "androidSound");
        sound.play("mygame/placeholder.wav");
        MediaPlayer first = sound.mediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        sound.play("mygame/placeholder.wav");
        // The first player is released, reaching END, when the second play starts.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertNotSame(first, sound.mediaPlayer);
        sound.stop();
        assertNull(sound.mediaPlayer);

        // A missing asset is only logged and leaves no player behind.
        sound.play("mygame/missing.wav");
        assertNull(sound.mediaPlayer);
        sound.play("mygame/placeholder.wav");
        // Pausing the activity stops the sound, and so does pause followed by stop.
        controller.pause();
        assertNull(sound.mediaPlayer);
        controller.resume();
        sound.play("mygame/placeholder.wav");
        controller.pause().stop();
        assertNull(sound.mediaPlayer);
    }

    @Test
    public void urlSupportFlavorAndQueryString() {
        ChoiceScriptActivity activity = launch();
        UrlSupportDetector urlSupport = (UrlSupportDetector) bridge(activity, "urlSupport");
        String url = "https://www.game-studio.example/store";
        // With nothing registered for the URL, the detector reports false; registering a resolver
        // for the same view intent makes it true.
        assertFalse(urlSupport.isSupported(url));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        assertTrue(urlSupport.isSupported(url));

        assertFalse(((FlavorHelper) bridge(activity, "flavor")).isAmazon());
        // The main game's query string is a bare question mark, unlike the forced-scene screens.
        assertEquals("?", ((ChoiceScriptActivity.QueryString) bridge(activity, "androidQueryString")).get());
    }
}
