/*
 * Runs the clock as a live wallpaper: each engine draws a WPClock onto its surface, redraws every
 * 500 ms while visible, and speaks the time when a wallpaper command lands inside the clock's
 * area. onCreateEngine loads the fonts before building the engine, because the engine's
 * constructor hands them to WPClock. It then applies the saved theme and clock type. The engine
 * listens to the "clock" preferences and copies the theme, type, 24-hour, alarm and chime settings
 * into WPClock on any change. The service holds one shared TextToSpeech and the latest engine, and
 * it removes that engine's listener on destroy.
 */
package com.dv.dc;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ClockWallpaperService extends WallpaperService implements TextToSpeech.OnInitListener {

    /**
     * Made during construction on the main thread, so draws posted here run there.
     */
    private final Handler mHandler = new Handler();
    int mMainFontColor, mBgFontColor;
    boolean mSecondVisible = false;
    private TextToSpeech mTts;

    int topPadding = 260;
    Typeface mDigiMonoFont, mDigiItalicFont;
    int textSize = 160;
    ClockEngine mClockEngine;
    float mWidth, mHeight;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        getSharedPreferences("clock", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(mClockEngine);
        if (mTts != null) {
            mTts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        // Speech is set up only when the store_code resource is not "ss"; otherwise mTts stays
        // null and taps say nothing.
        if (!getString(R.string.store_code).equals("ss")) {
            // The new engine's speech replaces the earlier one, which is released.
            if (mTts != null) {
                mTts.shutdown();
            }
            mTts = new TextToSpeech(this, this);
        }
        mDigiMonoFont = Typeface.createFromAsset(getAssets(), "digital_7_mono.ttf");
        mDigiItalicFont = Typeface.createFromAsset(getAssets(), "digital_7_italic.ttf");
        SharedPreferences prefs = getSharedPreferences("clock", MODE_PRIVATE);
        mClockEngine = new ClockEngine();
        // themepos must be a valid index into THEME_ARRAY or this throws; 1 is the default.
        int themepos = prefs.getInt("themepos", 1);
        int type = prefs.getInt("wpclocktype", WPClock.CLOCK_TYPE_LARGE);
        mClockEngine.mWPClock.setTheme(BaseActivity.THEME_ARRAY[themepos]);
        mClockEngine.mWPClock.setClockType(type);
        mClockEngine.mWPClock.mStatusBarHeight = getStatusBarHeight();
        return mClockEngine;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimen, and then the height stays
        // 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    class ClockEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        private final Runnable mDrawClock = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        private boolean mVisible;
        WPClock mWPClock;
        Timer mThemeChangeTimer;

        public ClockEngine() {
            super();
            // mWidth and mHeight hold the last surface size seen by any engine, or 0 before the
            // first; onSurfaceChanged then sets the real size.
            mWPClock = new WPClock(ClockWallpaperService.this, mWidth, mHeight, mDigiMonoFont, mDigiItalicFont);
            SharedPreferences prefs = getSharedPreferences("clock", 0);
            prefs.getInt("themepos", 1);
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onDestroy() {
            // Removing pending draws keeps a destroyed engine from being drawn again.
            mHandler.removeCallbacks(mDrawClock);
            getSharedPreferences("clock", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            // Becoming visible draws at once, which also starts the 500 ms cycle; hiding removes
            // the pending draw and so ends the cycle.
            if (visible) {
                drawFrame();
            } else {
                mHandler.removeCallbacks(mDrawClock);
            }
            super.onVisibilityChanged(visible);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            drawFrame();
            ClockWallpaperService.this.mWidth = width;
            ClockWallpaperService.this.mHeight = height;
            mWPClock.mWidth = width;
            mWPClock.mHeight = height;
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset,
                                     int yPixelOffset) {
            drawFrame();
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            mVisible = false;
            mHandler.removeCallbacks(mDrawClock);
            super.onSurfaceDestroyed(holder);
        }

        void drawFrame() {

            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas can return null when the surface is not ready, so drawing and posting
                // happen only with a canvas; the unlock sits in finally so a throwing draw still
                // releases it.
                c = holder.lockCanvas();
                if (c != null) {
                    mWPClock.draw(c);
                }
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }

            // Removing before posting keeps at most one draw pending, however many callers start a
            // frame.
            mHandler.removeCallbacks(mDrawClock);
            if (mVisible) {
                mHandler.postDelayed(mDrawClock, 500);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // A change to any key re-reads every setting, so writes of unrelated keys also reapply
            // the theme and type.
            int themepos = prefs.getInt("themepos", 1);
            int type = prefs.getInt("wpclocktype", WPClock.CLOCK_TYPE_LARGE);
            mWPClock.setTheme(BaseActivity.THEME_ARRAY[themepos]);
            mWPClock.setClockType(type);
            mWPClock.m24h = prefs.getBoolean("24", false);
            mWPClock.mAlarmEnabled = prefs.getBoolean("alarm", false);
            mWPClock.mChimeEnabled = prefs.getBoolean("enablechime", true);
            // Any theme other than 1 starts a fresh three-minute countdown that writes themepos
            // back to 1. That write calls this listener again, which takes the else branch and
            // cancels the finished timer.
            if (themepos != 1) {
                if (mThemeChangeTimer != null) {
                    mThemeChangeTimer.cancel();
                }
                mThemeChangeTimer = new Timer();
                mThemeChangeTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        getSharedPreferences("clock", 0).edit().putInt("themepos", 1).commit();
                    }
                }, 3 * 60 * 1000); // change back after 3 mins
            } else {
                if (mThemeChangeTimer != null) {
                    mThemeChangeTimer.cancel();
                }
            }
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            // Only points inside the clock's area speak, and only when speech is ready, nothing is
            // being spoken, and "enablett" is on or unset. QUEUE_FLUSH drops anything already
            // queued. The command reaches the base class either way.
            if (mWPClock.mArea.contains(x, y)) {
                if (mTts != null && !mTts.isSpeaking()
                        && getSharedPreferences("clock", MODE_PRIVATE).getBoolean("enablett", true)) {
                    String voice = getTimeText();
                    mTts.speak(voice, TextToSpeech.QUEUE_FLUSH, null);
                }

            }
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

    }

    @Override
    public void onInit(int status) {
        // On success the device language is used if the engine has it; otherwise the engine keeps
        // its own language. On failure mTts is nulled, so onCommand skips speech.
        if (status == TextToSpeech.SUCCESS) {
            Locale locale = Locale.getDefault();
            int ret = mTts.isLanguageAvailable(locale);
            if (ret != TextToSpeech.LANG_MISSING_DATA && ret != TextToSpeech.LANG_NOT_SUPPORTED) {
                mTts.setLanguage(locale);
            }
        } else {
            mTts = null;
        }
    }

    /**
     * Uses the same wording as ClockView's time text, but reads the 24-hour flag from preferences
     * on each call. For example, 08:20 in 24-hour mode on an English device gives "The time is  8
     * 20".
     */
    private String getTimeText() {
        boolean m24Hr = getSharedPreferences("clock", MODE_PRIVATE).getBoolean("24", false);
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR);
        int minute = c.get(Calendar.MINUTE);
        int ampm = c.get(Calendar.AM_PM);
        String language = Locale.getDefault().getDisplayLanguage();
        String prefix = "";
        String english = Locale.ENGLISH.getDisplayLanguage();
        if (TextUtils.equals(language, english)) {
            if (!m24Hr) {
                prefix = "It is ";
            } else {
                hour = c.get(Calendar.HOUR_OF_DAY);
                prefix = "The time is ";
            }
        } else if (m24Hr) {
            hour = c.get(Calendar.HOUR_OF_DAY);
        }
        String voice = prefix + " " + (!m24Hr && hour == 0 ? 12 : hour);
        if (minute > 9) {
            voice += " " + minute;
        } else if (minute > 0) {
            voice += " O ";
            voice += minute;
        }
        if (!m24Hr) {
            if (ampm == Calendar.AM) {
                voice += " Ae M.";
            } else {
                voice += " Pee M.";
            }
        }
        return voice;
    }

}
