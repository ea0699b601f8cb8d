/*
 * Robolectric tests cover the live wallpaper engine and its two settings screens. The engine is
 * sized, drawn onto an off-screen bitmap, tapped and fed preference changes. The settings screen's
 * pager writes the chosen theme position to the "clock" preferences. The size selector writes the
 * clock type, and the open settings screen is expected to pick it up by rebuilding its cached
 * pages. The default time zone is saved for each test and restored afterwards, as clockReads
 * changes it.
 */
package com.dv.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("clock", 0);

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Native graphics mode makes the canvas really draw, so pixel colours can be counted.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void engineDrawsTheTimeInTheThemesColourAndSpeaksItOnATap() {
        // Theme position 2 is expected to select the green theme.
        prefs.edit().putInt("themepos", 2).commit();
        ClockWallpaperService service = Robolectric.buildService(ClockWallpaperService.class).create().get();
        ClockWallpaperService.ClockEngine engine = (ClockWallpaperService.ClockEngine) service.onCreateEngine();
        // The surface size gives the clock its 480 by 800 bounds, matching the bitmap it is drawn
        // on.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        WPClock clock = engine.mWPClock;
        // Drawing straight into a bitmap lets the test read pixels back without a real surface.
        clock.draw(new Canvas(bitmap));

        // The lit digits lie between the date's baseline and the time's.
        int green = new ContextThemeWrapper(app, R.style.Theme_Green)
                .obtainStyledAttributes(new int[]{R.attr.fgFontColor}).getColor(0, 0);
        // Only pixels exactly equal to the theme colour count, over rows from just below
        // datePadding through topPadding inclusive.
        int lit = 0;
        for (int y = clock.datePadding + 1; y <= clock.topPadding; y++) {
            for (int x = 0; x < 480; x++) {
                lit += bitmap.getPixel(x, y) == green ? 1 : 0;
            }
        }
        // The count goes into the message so a failure shows how far short it fell.
        assertTrue("lit pixels: " + lit, lit > 500);

        ClockButtonsTest.clockReads(15, 5);
        // A tap at the centre of the clock's area is expected to speak the time in the same words
        // as the clock screen.
        engine.onCommand(WallpaperManager.COMMAND_TAP, clock.mArea.centerX(), clock.mArea.centerY(), 0, null, false);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("It is  3 O 5 Pee M.", shadowOf(tts).getLastSpokenText());

        // A change to the preferences re-applies them.
        prefs.edit().putBoolean("24", true).putInt("themepos", 1).commit();
        // These are checked straight after commit with no looper idle, so the engine must apply
        // the change when it is notified. Position 1 maps to the blue theme.
        assertTrue(clock.m24h);
        assertEquals(R.style.Theme_Blue, clock.mTheme);
    }

    @Test
    public void aSwipeStoresTheThemeAndALockedThemeShowsTheLock() {
        WallPaperSettingsActivity settings = Robolectric.buildActivity(WallPaperSettingsActivity.class).setup().get();
        // With nothing stored, the pager opens on position 1, whose lock is hidden.
        assertEquals(1, settings.mClockList.getCurrentItem());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.lock).getVisibility());
        // Moving the pager stores the position at once.
        settings.mClockList.setCurrentItem(3);
        assertEquals(3, prefs.getInt("themepos", 1));

        // A second screen starts from the stored position 3, which is expected to be locked: the
        // lock shows and the upgrade message is toasted.
        WallPaperSettingsActivity again = Robolectric.buildActivity(WallPaperSettingsActivity.class).setup().get();
        assertEquals(3, again.mClockList.getCurrentItem());
        assertEquals(View.VISIBLE, again.findViewById(R.id.lock).getVisibility());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.upgrade_msg)));
        again.findViewById(R.id.upgrade).performClick();
        assertEquals(Uri.parse("market://details?id=com.dv.dcpaid"), shadowOf(again).getNextStartedActivity().getData());
    }

    @Test
    public void choosingTheSmallSizeRebuildsThePagesWithTheSmallFace() {
        WallPaperSettingsActivity settings = Robolectric.buildActivity(WallPaperSettingsActivity.class).setup().get();
        // Pages built before the size change contain a screenDimmer view.
        assertNotNull(settings.mClocksCache.get(0).findViewById(R.id.screenDimmer));
        settings.findViewById(R.id.size).performClick();
        // The size screen is started for a result.
        Intent size = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(WPSizeSelector.class.getName(), size.getComponent().getClassName());

        WPSizeSelector selector = Robolectric.buildActivity(WPSizeSelector.class, size).setup().get();
        ((RadioButton) selector.findViewById(R.id.small)).setChecked(true);
        // Idling runs what the radio change posted, including the rebuild of the settings screen's
        // pages.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WPClock.CLOCK_TYPE_SMALL, prefs.getInt("wpclocktype", -1));
        // Guards the loop below from passing on an empty cache.
        assertFalse(settings.mClocksCache.isEmpty());
        for (ClockView page : settings.mClocksCache) {
            assertNull(page.findViewById(R.id.screenDimmer));
        }
        // OK only closes the selector; the choice was already saved when the radio was checked.
        selector.findViewById(R.id.ok).performClick();
        assertTrue(selector.isFinishing());
    }
}
