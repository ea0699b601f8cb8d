/*
 * Shows a digital clock with blinking seconds dots, AM/PM or 24-hour marks, the date, alarm and
 * chime indicators, and a fading button menu. Background Timer tasks only post messages to
 * mHandler, which does all view work on the thread that built the view. Message 0 arrives every
 * 500 ms, toggles the dots and redraws the time. Message 1 blinks the alarm indicator while an
 * alarm rings. Message 2 hides the menu after five seconds without a press. Views are looked up
 * once after inflation, and the ticking starts on attach and stops on detach.
 */
package com.dv.dc;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ClockView extends RelativeLayout implements Animation.AnimationListener, View.OnClickListener {

    TextView mDate, m24HrView, mAM, mPM, mSecondIndicator, mSecondIndicator_bg, mHourDigit1, mMinuteDigit1, mHourDigit1_bg, mMinuteDigit1_bg;
    TextView mHourDigit2, mMinuteDigit2, mHourDigit2_bg, mMinuteDigit2_bg, mAlarmIndicator, mSMSIndicator;
    /**
     * A non-null mAlarmTimer marks an alarm as ringing: it blocks showButtonHolder and makes
     * onAttachedToWindow restart the blink, and only stopAlarmTimer clears it.
     */
    Timer mSecDotsTimer, mMenuTimer, mAlarmTimer, mTimeTimer;
    boolean m24Hr = false;
    /**
     * Both fades last 1000 ms and report back to this view, where onAnimationEnd tells them apart
     * by comparing against mAppear.
     */
    AlphaAnimation mAppear, mDisappear;
    View mButtonHolder, mAlarmOptions;

    public ClockView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Must run after inflation, because every lookup expects the children to exist; updatePrefs
     * and the handler messages use the indicator and digit fields it fills.
     */
    private void setupViews() {
        Context context = getContext();
        mDate = (TextView) this.findViewById(R.id.date);
        m24HrView = (TextView) this.findViewById(R.id.two4_indicator);
        mHourDigit1 = (TextView) this.findViewById(R.id.hour_digit1);
        mMinuteDigit1 = (TextView) this.findViewById(R.id.minute_digit1);
        mHourDigit2 = (TextView) this.findViewById(R.id.hour_digit2);
        mMinuteDigit2 = (TextView) this.findViewById(R.id.minute_digit2);
        mSecondIndicator = (TextView) this.findViewById(R.id.second_blink);
        mSecondIndicator_bg = (TextView) this.findViewById(R.id.second_blink_bg);
        mHourDigit1_bg = (TextView) this.findViewById(R.id.hour_digit1_bg);
        mMinuteDigit1_bg = (TextView) this.findViewById(R.id.minute_digit1_bg);
        mHourDigit2_bg = (TextView) this.findViewById(R.id.hour_digit2_bg);
        mMinuteDigit2_bg = (TextView) this.findViewById(R.id.minute_digit2_bg);

        // Each digit and its background twin send clicks to onClick, where all eight ids ask for
        // the time to be spoken.
        mHourDigit1.setOnClickListener(this);
        mHourDigit1_bg.setOnClickListener(this);
        mHourDigit2.setOnClickListener(this);
        mHourDigit2_bg.setOnClickListener(this);
        mMinuteDigit1.setOnClickListener(this);
        mMinuteDigit1_bg.setOnClickListener(this);
        mMinuteDigit2.setOnClickListener(this);
        mMinuteDigit2_bg.setOnClickListener(this);

        mSMSIndicator = (TextView) this.findViewById(R.id.sms_indicator);
        // Only the date gets the bundled font here; the digits keep whatever the layout gives
        // them.
        Typeface cf = Typeface.createFromAsset(context.getAssets(),
                "digital_7_mono.ttf");
        mDate.setTypeface(cf);
        if (mSecDotsTimer != null) {
            mSecDotsTimer.cancel();
        }
        mAM = (TextView) findViewById(R.id.am_indicator);
        mPM = (TextView) findViewById(R.id.pm_indicator);
        mAlarmIndicator = (TextView) findViewById(R.id.alarm_indicator);
        mButtonHolder = findViewById(R.id.button_holder);
        mAlarmOptions = findViewById(R.id.alarm_button_holder);

        mAppear = new AlphaAnimation(0, 1);
        mAppear.setDuration(1000);
        mAppear.setAnimationListener(this);

        mDisappear = new AlphaAnimation(1, 0);
        mDisappear.setDuration(1000);
        mDisappear.setAnimationListener(this);

        // Alarm, about, snooze and dismiss lose their listener on detach and get it back on
        // attach, while brightness and settings keep theirs throughout.
        findViewById(R.id.alarm).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.snooze).setOnClickListener(this);
        findViewById(R.id.dismiss).setOnClickListener(this);
        findViewById(R.id.brightness).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
        updateChimeIndicator();
    }

    @Override
    protected void onAttachedToWindow() {
        if (mSecDotsTimer != null) {
            mSecDotsTimer.cancel();
        }
        // Starts at once and repeats every 500 ms, so the dots complete one on-off cycle per
        // second and the time and date are refreshed twice a second.
        mSecDotsTimer = new Timer();
        mSecDotsTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);

            }
        }, 0, 500l);
        // A blink cancelled at detach resumes, and the listeners cleared there are set again.
        if (mAlarmTimer != null) {
            startAlarmTimer();
        }
        findViewById(R.id.alarm).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.snooze).setOnClickListener(this);
        findViewById(R.id.dismiss).setOnClickListener(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the ticks and the alarm blink so the handler stops touching views of a detached
        // layout.
        mSecDotsTimer.cancel();
        if (mAlarmTimer != null) {
            mAlarmTimer.cancel();
        }
        findViewById(R.id.alarm).setOnClickListener(null);
        findViewById(R.id.about).setOnClickListener(null);
        findViewById(R.id.snooze).setOnClickListener(null);
        findViewById(R.id.dismiss).setOnClickListener(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        // setupViews must come first because updatePrefs touches mAlarmIndicator, which setupViews
        // looks up.
        setupViews();
        updatePrefs();
        super.onFinishInflate();
    }

    /**
     * Flips the dots between VISIBLE and INVISIBLE; a GONE indicator is left as it is, so setting
     * it GONE stops the blink.
     */
    private void updateSecondIndicator() {
        if (mSecondIndicator.getVisibility() == VISIBLE) {
            mSecondIndicator.setVisibility(INVISIBLE);
        } else if (mSecondIndicator.getVisibility() == INVISIBLE) {
            mSecondIndicator.setVisibility(VISIBLE);
        }
    }

    private void updateTime() {
        Calendar c = Calendar.getInstance();
        int minute = c.get(Calendar.MINUTE);
        int hour;
        int ampm = c.get(Calendar.AM_PM);
        if (m24Hr) {
            hour = c.get(Calendar.HOUR_OF_DAY);
        } else {
            // Calendar.HOUR runs 0 to 11, so midnight and noon read 0 and are shown as 12.
            hour = c.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
        }
        // Only 24-hour midnight reaches this branch, showing "00". In 12-hour mode, 3 PM gives a
        // blank first digit and "3", and 12 gives "1" and "2". In 24-hour mode, 3 gives "03".
        if (hour == 0) {
            mHourDigit1.setText("0");
            mHourDigit2.setText("0");
        } else if (hour > 9) {
            mHourDigit1.setText("" + (hour / 10));
            mHourDigit2.setText("" + (hour % 10));
        } else {
            if (!m24Hr) {
                mHourDigit1.setText("");
            } else {
                mHourDigit1.setText("0");
            }
            mHourDigit2.setText("" + hour);
        }
        // Minutes always fill both digits, so 7 shows as "0" and "7".
        if (minute > 9) {
            mMinuteDigit1.setText("" + (minute / 10));
            mMinuteDigit2.setText("" + (minute % 10));
        } else {
            mMinuteDigit1.setText("0");
            mMinuteDigit2.setText("" + minute);
        }

        // Sent on every 500 ms tick while the minute reads 0, so a receiver gets the request many
        // times within that minute.
        if (minute == 0) {
            sendBroadcast(new Intent("com.dv.dc.PLAY_CHIME"));
        }
        if (m24Hr) {
            m24HrView.setVisibility(VISIBLE);
            mAM.setVisibility(INVISIBLE);
            mPM.setVisibility(INVISIBLE);
        } else {
            if (ampm == Calendar.AM) {
                mAM.setVisibility(VISIBLE);
                mPM.setVisibility(INVISIBLE);
                m24HrView.setVisibility(INVISIBLE);
            } else {
                mAM.setVisibility(INVISIBLE);
                mPM.setVisibility(VISIBLE);
                m24HrView.setVisibility(INVISIBLE);
            }
        }

        // Built on each tick with the default locale, so day and month names follow the device
        // language.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM, yyyy");
        String currDate = sdf.format(new Date());
        mDate.setText(currDate);
    }

    /**
     * Builds the text sent for speech. The English prefix is used only when the default language's
     * display name matches English's. For example, 21:05 in 12-hour mode gives "It is  9 O 5 Pee
     * M." (with two spaces), 15:00 gives "It is  3 Pee M.", and 14:30 in 24-hour mode gives "The
     * time is  14 30".
     */
    private String getTimeText() {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR);
        int minute = c.get(Calendar.MINUTE);
        int ampm = c.get(Calendar.AM_PM);
        // Comparing display names, both given in the device's own language, tells whether the
        // device is set to English. Any other language gets no prefix, which leaves a leading
        // space: 21:05 in 12-hour mode gives " 9 O 5 Pee M.".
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
        // HOUR reads 0 at midnight and noon, which is spoken as 12 in 12-hour mode; a 24-hour 0
        // stays 0.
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

    /**
     * Re-reads the 24-hour and alarm flags from the "clock" preferences. The alarm mark shows only
     * when the flag is set and both RealClockActivity checks pass. A changed 24-hour setting
     * appears on the next tick.
     */
    public void updatePrefs() {
        SharedPreferences prefs = getContext().getSharedPreferences("clock", Context.MODE_PRIVATE);
        m24Hr = prefs.getBoolean("24", false);
        boolean alarm = prefs.getBoolean("alarm", false);
        if (alarm && RealClockActivity.canScheduleAlarms(getContext()) && RealClockActivity.canshowNotification(getContext())) {
            mAlarmIndicator.setVisibility(VISIBLE);
        } else {
            mAlarmIndicator.setVisibility(INVISIBLE);
        }
    }

    /**
     * Same rule as updatePrefs, but it takes the caller's values and neither reads nor writes
     * preferences.
     */
    public void updateAlarm(boolean hasAlarm, boolean is24hr) {
        m24Hr = is24hr;
        if (hasAlarm && RealClockActivity.canScheduleAlarms(getContext()) && RealClockActivity.canshowNotification(getContext())) {
            mAlarmIndicator.setVisibility(VISIBLE);
        } else {
            mAlarmIndicator.setVisibility(INVISIBLE);
        }
    }

    /**
     * Cancelling any running blink first keeps two timers from toggling the indicator at once. The
     * alarm option buttons appear, and message 1 then blinks the alarm indicator every 500 ms
     * until stopAlarmTimer.
     */
    public void startAlarmTimer() {
        if (mAlarmTimer != null) {
            mAlarmTimer.cancel();
        }
        mAlarmOptions.setVisibility(VISIBLE);
        mAlarmTimer = new Timer();
        mAlarmTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(1);
            }
        }, 0, 500l);
    }

    /**
     * Nulling the timer ends the ringing state, so showButtonHolder works again and reattaching no
     * longer restarts the blink. updatePrefs then sets the indicator from preferences, since the
     * blink may have left it invisible.
     */
    public void stopAlarmTimer() {
        mAlarmOptions.setVisibility(INVISIBLE);
        if (mAlarmTimer != null) {
            mAlarmTimer.cancel();
            mAlarmTimer = null;
        }
        updatePrefs();
    }

    /**
     * Created without a looper argument, it runs on the looper of the thread that constructs this
     * view, so the timer threads never touch views themselves.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updateSecondIndicator();
                    updateTime();
                    break;
                case 1:
                    if (mAlarmIndicator.getVisibility() == View.VISIBLE) {
                        mAlarmIndicator.setVisibility(INVISIBLE);
                    } else if (mAlarmIndicator.getVisibility() == INVISIBLE) {
                        mAlarmIndicator.setVisibility(VISIBLE);
                    }
                    break;
                case 2:
                    // Only the latest countdown hides the menu; one replaced as it fired is ignored.
                    if (msg.obj == mMenuTimer) {
                        mMenuTimer = null;
                        hideButtonHolder();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Does nothing while an alarm rings. The menu fades in only if it is not already visible, but
     * the five-second countdown always restarts, so repeated calls keep the menu open.
     */
    public void showButtonHolder() {
        if (mAlarmTimer == null) {
            if (mButtonHolder.getVisibility() != View.VISIBLE) {
                mButtonHolder.startAnimation(mAppear);
            }
            resetMenuTimer();
        }
    }

    /**
     * Each countdown gets its own Timer, which is sent as the message object so the handler can
     * compare it with mMenuTimer. A press before 5000 ms replaces it and restarts the full five
     * seconds.
     */
    private void resetMenuTimer() {
        if (mMenuTimer != null) {
            mMenuTimer.cancel();
        }
        final Timer timer = new Timer();
        mMenuTimer = timer;
        mMenuTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mHandler.obtainMessage(2, timer).sendToTarget();
            }
        }, 5000l);
    }

    @Override
    public void onAnimationEnd(Animation a) {
        // Detaches the finished fade, then makes the menu's visibility match it: VISIBLE after the
        // fade-in, or INVISIBLE with a MENU_HIDDEN broadcast after the fade-out.
        mButtonHolder.setAnimation(null);
        if (a.equals(mAppear)) {
            mButtonHolder.setVisibility(View.VISIBLE);
        } else {
            sendBroadcast(new Intent("com.dv.dc.MENU_HIDDEN"));
            mButtonHolder.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation a) {

    }

    @Override
    public void onAnimationStart(Animation a) {

    }

    public void hideButtonHolder() {
        // The fade takes 1000 ms, and the menu becomes INVISIBLE only once onAnimationEnd runs.
        mButtonHolder.startAnimation(mDisappear);
    }

    @Override
    public void onClick(View v) {
        // Menu buttons restart the hide countdown before broadcasting; snooze and dismiss leave it
        // alone.
        switch (v.getId()) {
            case R.id.about:
                resetMenuTimer();
                sendBroadcast(new Intent("com.dv.dc.ABOUT_BUTTON"));
                break;
            case R.id.alarm:
                resetMenuTimer();
                sendBroadcast(new Intent("com.dv.dc.ALARM_BUTTON"));
                break;
            case R.id.brightness:
                resetMenuTimer();
                sendBroadcast(new Intent("com.dv.dc.BRIGHTNESS_BUTTON"));
                break;
            case R.id.settings:
                resetMenuTimer();
                sendBroadcast(new Intent("com.dv.dc.SETTINGS_BUTTON"));
                break;
            case R.id.dismiss:
                // Cancels notification id 1 and sends ALARM_STOP through the context directly, so
                // unlike the other events this intent has no package set.
                Context c = getContext();
                NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1);
                c.sendBroadcast(new Intent("com.dv.dc.ALARM_STOP"));
                break;
            case R.id.snooze:
                sendBroadcast(new Intent("com.dv.dc.SNOOZE_ALARM"));
                break;
            case R.id.minute_digit1:
            case R.id.minute_digit1_bg:
            case R.id.minute_digit2:
            case R.id.minute_digit2_bg:
            case R.id.hour_digit1:
            case R.id.hour_digit1_bg:
            case R.id.hour_digit2:
            case R.id.hour_digit2_bg:
                sendTimeBroadCast();
                break;
        }
    }

    public void updateChimeIndicator() {
        // Chime counts as on when "enablechime" was never written; the mark changes only when this
        // method is called.
        boolean chime = getContext().getSharedPreferences("clock", Context.MODE_PRIVATE).getBoolean("enablechime", true);
        if (chime) {
            findViewById(R.id.chime_indicator).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.chime_indicator).setVisibility(View.INVISIBLE);
        }
    }

    private void sendTimeBroadCast() {
        // The text is built at click time, so it speaks the moment of the tap under the current
        // 24-hour setting.
        Intent timeIntent = new Intent("com.dv.dc.SAY_TIME");
        timeIntent.putExtra("time", getTimeText());
        sendBroadcast(timeIntent);
    }

    public void displaySMSIndicator(boolean dnd) {
    }

    void sendBroadcast(Intent intent) {
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }
}
