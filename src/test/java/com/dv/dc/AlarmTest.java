/*
 * Drives the alarm flow under Robolectric: the picker storing and arming the alarm, boot re-arming
 * it, the ringing service and its notification, the tone fallback, a detached ClockView's blink,
 * dismiss and snooze. Each test shares the "clock" preferences and the shadowed AlarmManager.
 * Broadcasts and posted work run only when the main looper is idled, so the helpers send and then
 * idle, and armed() finds a scheduled alarm by the action in its PendingIntent.
 */
package com.dv.dc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("clock", 0);
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);

    @Before
    public void allowExactAlarms() {
        // Lets the shadow accept setExact as if exact alarm access were granted.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Gives every data source an empty media description, so ShadowMediaPlayer can prepare any
        // tone without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        // Targets the app's package as alarmChanged does, so the not-exported receivers accept it.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
    }

    // The next time the clock reads the minute that starts at now + minutes.
    private static long nextTime(int minutes) {
        // Follows the same rule as setAlarm. At 10:15:30, nextTime(0) gives 10:15:00, which has
        // passed, so it returns tomorrow 10:15:00. nextTime(2) returns today 10:17:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return c.getTimeInMillis();
    }

    private void storeAlarm(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Only hour and minute are kept. commit writes synchronously, so the receiver reads the
        // new values straight away.
        prefs.edit().putBoolean("alarm", true).putInt("alarmhour", c.get(Calendar.HOUR_OF_DAY))
                .putInt("alarmminute", c.get(Calendar.MINUTE)).commit();
    }

    private ShadowAlarmManager.ScheduledAlarm armed(String action) {
        // Returns the first alarm whose pending intent carries the action, or null when none does.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void alarmButtonSetsAndArmsTheAlarmAndOffClearsIt() {
        // A stored 6:45 should be the time the picker opens at.
        prefs.edit().putInt("alarmhour", 6).putInt("alarmminute", 45).commit();
        ActivityController<RealClockActivity> controller = Robolectric.buildActivity(RealClockActivity.class).setup();
        RealClockActivity clock = controller.get();
        View indicator = clock.findViewById(R.id.alarm_indicator);

        clock.findViewById(R.id.alarm).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, shadowOf(picker).getHourOfDay());
        assertEquals(45, shadowOf(picker).getMinute());
        // PREFS_24H was never written, so the picker uses the 12-hour view.
        assertFalse(shadowOf(picker).getIs24HourView());
        picker.updateTime(7, 30);
        // Changing the time and pressing OK runs onTimeSet, which stores the time and broadcasts
        // ACTION_SET_ALARM.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(prefs.getBoolean("alarm", false));
        assertEquals(7, prefs.getInt("alarmhour", 0));
        assertEquals(30, prefs.getInt("alarmminute", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = armed(Constants.ACTION_ALARM_ALERT);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Only hour and minute are checked, because 7:30 may fall today or tomorrow depending on
        // when the test runs.
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // Notifications are not allowed yet: the app asks, and the indicator waits for them.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(clock).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Resuming runs onResume, which re-reads the preferences and permission so the indicator
        // appears.
        controller.pause().resume();
        assertEquals(View.VISIBLE, indicator.getVisibility());

        clock.findViewById(R.id.alarm).performClick();
        idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(prefs.getBoolean("alarm", true));
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        assertNull(armed(Constants.ACTION_ALARM_ALERT));
    }

    @Test
    public void bootArmsTheAlarmAndATimeAlreadyPastTodayIsArmedForTomorrow() {
        long next = nextTime(2); // a minute ahead at least, so the clock can't pass it meanwhile
        storeAlarm(next);
        send(Intent.ACTION_BOOT_COMPLETED);
        // Both sides compute the same minute, so the trigger time must match to the millisecond.
        assertEquals(next, armed(Constants.ACTION_ALARM_ALERT).triggerAtTime);

        // This very minute has begun already, so it comes next tomorrow.
        long tomorrow = nextTime(0);
        storeAlarm(tomorrow);
        send(Constants.ACTION_SET_ALARM);
        assertEquals(tomorrow, armed(Constants.ACTION_ALARM_ALERT).triggerAtTime);
        // More than 23 hours ahead shows that a day was added.
        assertTrue(tomorrow > System.currentTimeMillis() + 23 * 60 * 60 * 1000L);
    }

    @Test
    public void alarmRingsWithItsNotificationArmsTheNextDayAndShowsOnTheClock() {
        // This minute has already begun, so the re-armed alarm lands on tomorrow.
        long tomorrow = nextTime(0);
        storeAlarm(tomorrow);
        send(Constants.ACTION_ALARM_ALERT);

        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The channel has to exist before the service is started in the foreground.
        assertNotNull(nm.getNotificationChannel("alarm"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), service.getComponent().getClassName());
        // Ringing re-arms the daily alarm for its next occurrence.
        assertEquals(tomorrow, armed(Constants.ACTION_ALARM_ALERT).triggerAtTime);

        RealClockActivity clock = Robolectric.buildActivity(RealClockActivity.class).setup().get();
        // Built from the very intent the receiver started, and only created, so onStartCommand can
        // be called by hand below.
        ServiceController<ReminderService> ringing = Robolectric.buildService(ReminderService.class, service).create();
        // A sticky restart hands in no intent, and the alarm rings on.
        ringing.get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
        assertFalse(shadowOf(ringing.get()).isStoppedBySelf());
        Notification notification = shadowOf(ringing.get()).getLastForegroundNotification();
        assertEquals("alarm", notification.getChannelId());
        // Dismiss comes first and Snooze second, and the tests below rely on this order.
        assertEquals("Dismiss", notification.actions[0].title);
        assertEquals("Snooze", notification.actions[1].title);
        // Idling delivers what the ringing service posted, after which the open clock shows its
        // alarm buttons.
        idle();
        assertEquals(View.VISIBLE, clock.findViewById(R.id.alarm_button_holder).getVisibility());

        // Opened from the notification, the clock shows the ringing alarm too.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // setup() runs onCreate with the notification's intent, as a tap on the notification
        // would.
        RealClockActivity opened = Robolectric.buildActivity(RealClockActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, opened.findViewById(R.id.alarm_button_holder).getVisibility());

        ringing.destroy();
        idle();
        // Once the service is gone and the looper idled, the alarm buttons hide again.
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.alarm_button_holder).getVisibility());
    }

    @Test
    public void aToneThatFailsToPlayFallsBackToTheBuiltInOne() {
        // A custom tone is selected with the built-in tone switched off.
        prefs.edit().putBoolean(Constants.PREFS_USE_BUILT_IN_TONE, false)
                .putString(Constants.PREFS_ALARM_TONE, "content://media/internal/audio/media/7").commit();
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Runs for each MediaPlayer created, puts it in the error state and keeps its shadow, so
        // player[0] ends as the most recently created player.
        ShadowMediaPlayer.setCreateListener((MediaPlayer created, ShadowMediaPlayer shadow) -> {
            // The player has failed, as one does when the chosen tone can't be read.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            shadow.setState(ShadowMediaPlayer.State.ERROR);
            player[0] = shadow;
        });
        Robolectric.buildService(ReminderService.class).create();
        idle();
        // The service recovered from the failure and ends with a player that is playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    @Test
    public void aDetachedClockStopsBlinkingAndItsButtonsWorkWhenItIsBack() throws Exception {
        RealClockActivity clock = Robolectric.buildActivity(RealClockActivity.class).setup().get();
        send(Constants.ACTION_ALARM_PLAYING);
        ClockView view = clock.findViewById(R.id.clock);
        ViewGroup parent = (ViewGroup) view.getParent();
        // Detaches ClockView while its alarm blink is running.
        parent.removeView(view);
        Thread.sleep(100);
        idle();
        Thread.sleep(1000);
        // After the waits and the idle, a detached view keeps no tick message 1 queued.
        assertFalse(view.mHandler.hasMessages(1));

        parent.addView(view);
        Thread.sleep(600);
        // Reattaching queues the tick again.
        assertTrue(view.mHandler.hasMessages(1));
        ServiceController<ReminderService> ringing = Robolectric.buildService(ReminderService.class).create();
        clock.findViewById(R.id.dismiss).performClick();
        idle();
        // The clock's dismiss button stops the ringing service.
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());
    }

    @Test
    public void aSnoozedAlertRingsWithoutArmingAnything() {
        // Unlike ACTION_ALARM_ALERT, a snoozed alert calls no setAlarm, so nothing gets armed.
        send(Constants.ACTION_SNOOZED_ALARM_ALERT);
        assertEquals(ReminderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void dismissStopsTheRingingAndTheAlarmStaysArmed() throws Exception {
        RealClockActivity clock = Robolectric.buildActivity(RealClockActivity.class).setup().get();
        long tomorrow = nextTime(0);
        storeAlarm(tomorrow);
        send(Constants.ACTION_ALARM_ALERT);
        ServiceController<ReminderService> ringing = Robolectric.buildService(ReminderService.class).create();
        idle();
        clock.findViewById(R.id.dismiss).performClick();
        idle();
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());

        // A second ringing instance whose notification's first action, Dismiss, is delivered
        // straight to the service.
        ServiceController<ReminderService> again = Robolectric.buildService(ReminderService.class).create();
        Notification notification = shadowOf(again.get()).getLastForegroundNotification();
        again.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
        // Dismissing ends the ringing but leaves tomorrow's daily alarm armed.
        assertEquals(tomorrow, armed(Constants.ACTION_ALARM_ALERT).triggerAtTime);
    }

    @Test
    public void snoozeStopsTheRingingAndArmsASnoozedAlert() throws Exception {
        RealClockActivity clock = Robolectric.buildActivity(RealClockActivity.class).setup().get();
        ServiceController<ReminderService> ringing = Robolectric.buildService(ReminderService.class).create();
        idle();
        long before = System.currentTimeMillis();
        clock.findViewById(R.id.snooze).performClick();
        idle();
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());
        long at = armed(Constants.ACTION_SNOOZED_ALARM_ALERT).triggerAtTime;
        // The bounds bracket the click, because the trigger time is taken from the clock at the
        // moment of snoozing.
        assertTrue(at >= before + Constants.SNOOZE_MINUTES * 60 * 1000L);
        assertTrue(at <= System.currentTimeMillis() + Constants.SNOOZE_MINUTES * 60 * 1000L);

        // The notification's snooze goes to AlarmInitReceiver, which stops the service itself.
        alarmManager.cancel(armed(Constants.ACTION_SNOOZED_ALARM_ALERT).operation);
        Notification notification = shadowOf(ringing.get()).getLastForegroundNotification();
        // Sends the broadcast to AlarmInitReceiver, and the idle below runs it.
        notification.actions[1].actionIntent.send();
        idle();
        assertEquals(ReminderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(armed(Constants.ACTION_SNOOZED_ALARM_ALERT));
    }
}
