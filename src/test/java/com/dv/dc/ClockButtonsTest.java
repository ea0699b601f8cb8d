/*
 * Robolectric tests drive the clock screen, the about screen and the chime service through taps,
 * broadcasts and service starts. They then check the shared "clock" preferences, window
 * attributes, started intents, toasts and spoken text. A test seeds a preference before building
 * an activity when its start-up must see the value, and changes it afterwards when the code must
 * read it at the moment of use. clockReads moves the JVM's default time zone so the spoken time is
 * known in advance. The @After method puts the default locale and zone back so one test's changes
 * don't leak into the next.
 */
package com.dv.dc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ClockButtonsTest {
    /**
     * Every test reads and seeds this same "clock" preferences file; mode 0 is private.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("clock", 0);

    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreLocaleAndZone() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    // Picks a default time zone in which the clock now reads hour:minute.
    static void clockReads(int hour, int minute) {
        // Waits out a minute's last second, so that the clock can't move on before it is read.
        while (Calendar.getInstance().get(Calendar.SECOND) == 59) {
            Thread.yield();
        }
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes to add to UTC to reach the wanted time. Adding a day before the modulo keeps the
        // result in 0..1439, since Java's % keeps a negative dividend's sign. For 15:05 with UTC
        // at 22:30: 905 - 1350 + 1440 = 995, giving GMT+16:35.
        int offset = (hour * 60 + minute - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 24 * 60) % (24 * 60);
        // Locale.US keeps the digits ASCII so the ID parses as a custom GMT offset, which accepts
        // hours from 0 to 23.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT+%02d:%02d", offset / 60, offset % 60)));
    }

    /**
     * Idling the main looper runs whatever the click posted, so the asserts that follow see its
     * effects.
     */
    private static void press(RealClockActivity clock, int id) {
        clock.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutButtonOpensTheAboutScreen() {
        RealClockActivity clock = Robolectric.buildActivity(RealClockActivity.class).setup().get();
        press(clock, R.id.about);
        // The shadow records started intents instead of launching them; each call takes the next
        // one off its queue.
        Intent intent = shadowOf(clock).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // Starting the about screen with the intent the clock sent checks the screen as the user
        // would reach it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version : 25", ((TextView) about.findViewById(R.id.version)).getText().toString());
        // One URL span means the website text is a single link.
        assertEquals(1, ((TextView) about.findViewById(R.id.website)).getUrls().length);

        about.findViewById(R.id.contact).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent, so the recipient list is read from its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"contact@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        about.findViewById(R.id.rate).performClick();
        assertEquals(Uri.parse("market://details?id=com.dv.dc"), shadowOf(about).getNextStartedActivity().getData());
        View upgrade = about.findViewById(R.id.upgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        assertEquals(Uri.parse("market://details?id=com.dv.dcpaid"), shadowOf(about).getNextStartedActivity().getData());

        // With no market app the code's toast shows.
        shadowOf(app).checkActivities(true);
        // After checkActivities(true), starting an intent that nothing resolves throws, and the
        // rate button is expected to catch that and show this toast.
        about.findViewById(R.id.rate).performClick();
        assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fiveTapsOnTheLabelSwitchLoggingOnAndTheNextOff() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View label = about.findViewById(R.id.droidveda);
        for (int i = 0; i < 5; i++) {
            label.performClick();
        }
        assertTrue(prefs.getBoolean("log_enabled", false));
        // The static flag is cleared before ClockActivity is built, so the assert shows its
        // start-up reads the stored preference back into Utils.LOG_ENABLED.
        Utils.LOG_ENABLED = false;
        Robolectric.buildActivity(ClockActivity.class).setup();
        assertTrue(Utils.LOG_ENABLED);

        // A sixth tap clears both the preference and the static flag at once.
        label.performClick();
        assertFalse(prefs.getBoolean("log_enabled", true));
        assertFalse(Utils.LOG_ENABLED);
    }

    @Test
    public void brightnessButtonStepsThroughOneCycle() {
        // Seeded before the build so the activity applies it to the window on create.
        prefs.edit().putFloat("brightness", 0.5f).commit();
        RealClockActivity clock = Robolectric.buildActivity(RealClockActivity.class).setup().get();
        View dimmer = clock.findViewById(R.id.screenDimmer);
        assertEquals(0.5f, clock.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(View.GONE, dimmer.getVisibility());

        // The cycle runs 0.5 to 0.1 with the dimmer overlay shown, then -1, the window's
        // no-override value, with the overlay hidden, then 1. Each step is saved to the
        // preferences.
        press(clock, R.id.brightness);
        assertEquals(0.1f, prefs.getFloat("brightness", 0), 0);
        assertEquals(0.1f, clock.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(View.VISIBLE, dimmer.getVisibility());

        press(clock, R.id.brightness);
        assertEquals(-1f, prefs.getFloat("brightness", 0), 0);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, clock.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(View.GONE, dimmer.getVisibility());

        press(clock, R.id.brightness);
        assertEquals(1f, prefs.getFloat("brightness", 0), 0);
    }

    @Test
    public void tappingADigitSpeaksTheTimeWhileTalkingIsOn() {
        ActivityController<RealClockActivity> controller = Robolectric.buildActivity(RealClockActivity.class).setup();
        RealClockActivity clock = controller.get();
        ShadowTextToSpeech tts = shadowOf(clock.mTts);
        // The zone moves after setup, so the spoken text shows the time is read at the tap; the
        // text must match exactly, double space included.
        clockReads(15, 5);
        press(clock, R.id.hour_digit2);
        assertEquals("It is  3 O 5 Pee M.", tts.getLastSpokenText());

        tts.clearLastSpokenText();
        // Turned off after the build, so silence here shows the preference is read at each tap
        // rather than cached.
        prefs.edit().putBoolean("enablett", false).commit();
        press(clock, R.id.minute_digit1);
        assertNull(tts.getLastSpokenText());

        // Destroying the activity is expected to shut down its speech engine.
        controller.destroy();
        assertTrue(tts.isShutdown());
    }

    @Test
    public void hourlyChimeStartsTheChimeServiceOnceAnHour() {
        RealClockActivity clock = Robolectric.buildActivity(RealClockActivity.class).setup().get();
        // setPackage makes the broadcast explicit to the app so the clock's receiver gets it.
        Intent chime = new Intent(Constants.ACTION_PLAY_CHIME).setPackage(app.getPackageName());
        clock.sendBroadcast(chime);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // getNextStartedService already consumed the first intent, so null here means the second
        // broadcast in the same hour started nothing.
        clock.sendBroadcast(chime);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void hourlyChimeIsSilentWhileTheChimeIsOff() {
        // Turned off before the build so the clock starts with the chime disabled.
        prefs.edit().putBoolean("enablechime", false).commit();
        RealClockActivity clock = Robolectric.buildActivity(RealClockActivity.class).setup().get();
        clock.sendBroadcast(new Intent(Constants.ACTION_PLAY_CHIME).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void chimeServicePlaysTheToneThenStopsAfterFiveSeconds() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Any data source gets default media info so the player can prepare and start. The
        // listener collects every player shadow the service creates.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        // A stored volume of 5 is expected to come out as a player volume of 0.5.
        prefs.edit().putInt("alarmvolume", 5).commit();

        // Start flags 0, start id 1.
        ServiceController<ChimeService> controller = Robolectric.buildService(ChimeService.class).create().startCommand(0, 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(0.5f, players.get(0).getLeftVolume(), 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // A real sleep, 300 ms beyond the five seconds in the test's name, gives the service time
        // to stop itself.
        Thread.sleep(5300);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Destroying the service is expected to release the wake lock it held while playing.
        controller.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void chimeServiceSpeaksTheTimeForTheSpokenChime() {
        // Chime type 1 selects the spoken chime; 24-hour mode makes the expected text read 15
        // rather than 3.
        prefs.edit().putInt("chimetype", 1).putBoolean("24", true).commit();
        clockReads(15, 5);
        Robolectric.buildService(ChimeService.class).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test calls the init listener itself to report success, which is when the service
        // speaks.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("The time is  15 O 5", shadowOf(tts).getLastSpokenText());

        // In another language the 24-hour clock is spoken too, with no prefix.
        Locale.setDefault(Locale.GERMANY);
        // Calling onInit again re-runs the speech under the new default locale.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(" 15 O 5", shadowOf(tts).getLastSpokenText());
    }
}
