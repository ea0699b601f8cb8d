/*
 * Handles the app's alarm broadcasts, with the "clock" preferences as the only record of the daily
 * alarm. Boot or a set request re-arms that alarm. An alert starts ReminderService and re-arms the
 * alarm for the next day. A snoozed alert only starts the service. A snooze stops the service and
 * arms a one-off alert SNOOZE_MINUTES ahead. Every alarm is an exact RTC_WAKEUP alarm whose
 * PendingIntent comes back to this receiver carrying the action to run. The daily and snoozed
 * alarms use different actions, so they can be armed side by side.
 */
package com.dv.dc;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

/**
 * Arms the alarm at the stored hour and minute, and starts ReminderService when it goes off.
 */
public class AlarmInitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action falls through the switch and is ignored.
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Constants.ACTION_SET_ALARM:
                setAlarm(context);
                break;
            case Constants.ACTION_ALARM_ALERT:
                startReminder(context);
                // The alarm rings every day until it is switched off.
                setAlarm(context);
                break;
            case Constants.ACTION_SNOOZED_ALARM_ALERT:
                startReminder(context);
                break;
            case Constants.ACTION_SNOOZE_ALARM:
                context.stopService(new Intent(context, ReminderService.class));
                schedule(context, Constants.ACTION_SNOOZED_ALARM_ALERT,
                        System.currentTimeMillis() + Constants.SNOOZE_MINUTES * 60 * 1000L);
                break;
        }
    }

    // Arms the alarm for the next time the clock reads the stored time, or cancels it.
    private void setAlarm(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("clock", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("alarm", false)) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Matching goes by the ACTION_ALARM_ALERT pending intent, so this cancels only the
            // daily alarm and leaves a pending snooze armed.
            am.cancel(getAlarmIntent(context, Constants.ACTION_ALARM_ALERT));
            return;
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, prefs.getInt("alarmhour", 0));
        c.set(Calendar.MINUTE, prefs.getInt("alarmminute", 0));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Stored 07:30 with the clock at 07:30:20 gives today 07:30:00, which is not in the
        // future, so the alarm moves to tomorrow. A time exactly equal to now also moves.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        schedule(context, Constants.ACTION_ALARM_ALERT, c.getTimeInMillis());
    }

    private void schedule(Context context, String action, long time) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm with a PendingIntent equal to one already armed replaces that alarm
        // instead of adding a second.
        am.setExact(AlarmManager.RTC_WAKEUP, time, getAlarmIntent(context, action));
    }

    private PendingIntent getAlarmIntent(Context context, String action) {
        Intent intent = new Intent(context, AlarmInitReceiver.class);
        intent.setAction(action);
        // Request code and component are fixed, so the action alone tells the daily and snoozed
        // pending intents apart. FLAG_IMMUTABLE is needed on recent platform levels.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void startReminder(Context context) {
        Intent service = new Intent(context, ReminderService.class);
        // From O on, a foreground service's notification needs its channel to exist first.
        // Creating a channel whose id already exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(ApiModelHelper.createNotificationChannel("alarm",
                    context.getString(R.string.dc_alarm), NotificationManager.IMPORTANCE_HIGH));
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
