/*
 * Lets the game's JavaScript schedule and cancel one reminder notification through the system
 * AlarmManager. Both paths build the same broadcast PendingIntent for AlarmNotification. It
 * carries the ready_to_play text and this activity's class name. A cancel therefore matches
 * whatever alarm was set, and a new schedule replaces the old one. A cancel request takes effect
 * only while the app's process is in the foreground.
 */
package com.lanrador.choicescript;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lanrador.dragon.AlarmNotification;
import com.lanrador.dragon.R;

import java.util.List;

public class NotificationBridge {
    private final ChoiceScriptActivity choiceScriptActivity;

    NotificationBridge(ChoiceScriptActivity choiceScriptActivity) {
        this.choiceScriptActivity = choiceScriptActivity;
    }

    /**
     * Request code 0 and an equal intent make each call return the same PendingIntent;
     * FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private PendingIntent pendingIntent() {
        Intent alarmIntent = new Intent(choiceScriptActivity, AlarmNotification.class);
        alarmIntent.putExtra("alarm_message", choiceScriptActivity.getString(R.string.ready_to_play));
        // lets the receiver reopen this activity
        alarmIntent.putExtra("original_activity", choiceScriptActivity.getClass().getName());
        return PendingIntent.getBroadcast(choiceScriptActivity, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @JavascriptInterface
    public void scheduleNotification(long seconds) {
        // Six seconds are added; 60 becomes 66, so the alarm fires 66000 ms from now.
        seconds += 6;

        long millisUntilTriggered = seconds * 1000l;
        Log.v(choiceScriptActivity.LOG_TAG, "scheduleNotification: " + millisUntilTriggered);
        long currentTime = System.currentTimeMillis();

        AlarmManager am = (AlarmManager) choiceScriptActivity.getSystemService(Context.ALARM_SERVICE);
        // if a previous notification was scheduled, reset it
        am.cancel(pendingIntent());
        // RTC_WAKEUP takes an absolute wall-clock time and wakes the device; set is inexact, so
        // delivery may come somewhat after this time.
        am.set(AlarmManager.RTC_WAKEUP, currentTime + millisUntilTriggered, pendingIntent());
        Log.v(choiceScriptActivity.LOG_TAG, "scheduled");
    }

    @JavascriptInterface
    public void cancelNotification() {
        Log.v(choiceScriptActivity.LOG_TAG, "request to cancel notification");
        // A cancel from the script while the app is in the background is ignored, so an earlier
        // reminder still fires.
        if (isAppOnForeground()) {
            Log.v(choiceScriptActivity.LOG_TAG, "canceling");
            AlarmManager am = (AlarmManager) choiceScriptActivity.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent());
        }
    }

    private boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) choiceScriptActivity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // With no process list the app counts as not in the foreground, so nothing is cancelled.
        if (appProcesses == null) {
            Log.v(choiceScriptActivity.LOG_TAG, "Null process list");
            return false;
        }
        final String packageName = choiceScriptActivity.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process named exactly after the package counts, so the app's other
            // processes, named package:suffix, never match.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

}
