/*
 * Robolectric tests open the settings dialog from the clock screen, change its controls and
 * confirm with the positive button. They then check what the clock shows and what lands in the
 * "clock" preferences. Each confirmation is followed by idling the main looper, so work the dialog
 * posted runs before the asserts.
 */
package com.dv.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("clock", 0);

    /**
     * Clicks the settings button, lets posted work run, and returns the dialog shown last; the
     * cast fails if that dialog isn't an androidx AlertDialog.
     */
    private static AlertDialog openSettings(RealClockActivity clock) {
        clock.findViewById(R.id.settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsShowTheTwentyFourHourClockAndHideTheChime() throws Exception {
        RealClockActivity clock = Robolectric.buildActivity(RealClockActivity.class).setup().get();
        AlertDialog settings = openSettings(clock);
        ((CheckBox) settings.findViewById(R.id.setting_24)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.setting_chime)).setChecked(false);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The chime indicator hides as soon as the dialog is confirmed, without waiting for a
        // tick.
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.chime_indicator).getVisibility());
        assertFalse(prefs.getBoolean("enablechime", true));

        // The next tick shows the hour and the indicator.
        Thread.sleep(600);
        // Idling after the real sleep runs the tick that fell due during it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, clock.findViewById(R.id.two4_indicator).getVisibility());
        TextView h1 = clock.findViewById(R.id.hour_digit1);
        TextView h2 = clock.findViewById(R.id.hour_digit2);
        // Both digits together must equal the zero-padded 24-hour hour, for example 09 rather than
        // 9 at nine in the morning.
        assertEquals(String.format("%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)),
                h1.getText().toString() + h2.getText());
    }

    @Test
    public void aThemeChosenInTheSettingsIsTheClocksThemeAfterItRecreates() {
        ActivityController<RealClockActivity> controller = Robolectric.buildActivity(RealClockActivity.class).setup();
        AlertDialog settings = openSettings(controller.get());
        ((Spinner) settings.findViewById(R.id.setting_theme)).setSelection(2);
        // Spinner position 2 is expected to be stored as theme 2 and to map to the green theme.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, prefs.getInt("theme", 0));
        // Read again after confirming, since the theme change recreates the activity and the
        // controller then holds the new instance.
        RealClockActivity clock = controller.get();
        // The expected colour is resolved from the green theme's fgFontColor rather than written
        // out, so the test follows the style.
        int green = new ContextThemeWrapper(clock, R.style.Theme_Green)
                .obtainStyledAttributes(new int[]{R.attr.fgFontColor}).getColor(0, 0);
        assertEquals(green, ((TextView) clock.findViewById(R.id.hour_digit2)).getCurrentTextColor());
    }

    @Test
    public void withoutTheBuiltInToneThePickedAlarmToneIsStored() {
        RealClockActivity clock = Robolectric.buildActivity(RealClockActivity.class).setup().get();
        AlertDialog settings = openSettings(clock);
        View pick = settings.findViewById(R.id.alarm_tone);
        // The tone picker stays disabled while the built-in tone box is checked; unchecking the
        // box is what enables it.
        assertFalse(pick.isEnabled());
        ((CheckBox) settings.findViewById(R.id.setting_builtin_tone)).setChecked(false);
        pick.performClick();
        // The picker is started for a result, so the picked URI is fed back through receiveResult
        // as if the system picker had answered.
        Intent picker = shadowOf(clock).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(clock).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(tone.toString(), prefs.getString("alarmtone", null));
        // Unchecking the built-in tone is saved as false under this key.
        assertFalse(prefs.getBoolean("buitintone", true));
    }
}
