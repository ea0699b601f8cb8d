/*
 * Follows the launch path: the launcher intent opens ClockActivity, which starts RealClockActivity
 * for a result. It then checks the displayed time, AM/PM and 24-hour indicators, the date, the
 * blinking dot and the buttons shown by a tap. Finally it checks that the clock's cancelled result
 * finishes the launcher.
 */
package com.dv.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ClockActivityTest {

    @Test
    public void launcherOpensTheRunningClock() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ClockActivity.class.getName(), launch.getComponent().getClassName());
        ClockActivity launcher = Robolectric.buildActivity(ClockActivity.class, launch).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(RealClockActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<RealClockActivity> controller = Robolectric.buildActivity(RealClockActivity.class, started).setup();
        RealClockActivity clock = controller.get();
        // The wait and the idle let the first ticks fill in the digits.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();

        Calendar now = Calendar.getInstance();
        // HOUR runs from 0 to 11, and 0 is shown as 12. At 9 o'clock the expected text is "9", so
        // the two digit views joined must read "9".
        int hour = now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR);
        TextView h1 = clock.findViewById(R.id.hour_digit1);
        TextView h2 = clock.findViewById(R.id.hour_digit2);
        assertEquals(String.valueOf(hour), h1.getText().toString() + h2.getText());
        TextView m1 = clock.findViewById(R.id.minute_digit1);
        TextView m2 = clock.findViewById(R.id.minute_digit2);
        // Minutes are always two digits, so 5 past reads "05".
        assertEquals(String.format("%02d", now.get(Calendar.MINUTE)), m1.getText().toString() + m2.getText());
        int ampm = now.get(Calendar.AM_PM) == Calendar.AM ? R.id.am_indicator : R.id.pm_indicator;
        assertEquals(View.VISIBLE, clock.findViewById(ampm).getVisibility());
        // The 24-hour setting is off by default, so its indicator stays hidden.
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.two4_indicator).getVisibility());
        assertEquals(new SimpleDateFormat("EEE, d MMM, yyyy").format(new Date()),
                ((TextView) clock.findViewById(R.id.date)).getText().toString());

        // The dot flips on each 500 ms tick: polled more often than that, it is seen to change.
        View dot = clock.findViewById(R.id.second_blink);
        int before = dot.getVisibility();
        // Polls at most 15 times, 100 ms apart, which is about 1.5 s and covers several 500 ms
        // ticks.
        for (int i = 0; i < 15 && dot.getVisibility() == before; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(dot.getVisibility() != before);

        clock.findViewById(R.id.clock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, clock.findViewById(R.id.button_holder).getVisibility());

        clock.finish();
        // Returning RESULT_CANCELED to the launcher makes it finish.
        shadowOf(launcher).receiveResult(started, RealClockActivity.RESULT_CANCELED, null);
        assertTrue(launcher.isFinishing());
    }
}
