/*
 * Runs the full-screen clock and reacts to ClockView's buttons, its ticks and the ringing alarm
 * through mReceiver, which is registered in onCreate and unregistered in onDestroy. Its state
 * lives in the "clock" SharedPreferences, shared with AlarmInitReceiver and ClockView. The
 * settings and alarm dialogs write those preferences and then make ClockView re-read them. A
 * changed alarm is broadcast as ACTION_SET_ALARM so that AlarmInitReceiver arms or cancels it.
 * Speech goes through a TextToSpeech engine that becomes usable only after onInit reports success.
 */
package com.dv.dc;

import android.Manifest;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.Calendar;
import java.util.Locale;

/**
 * The full-screen clock. ClockView's buttons and ticks, and ReminderService, reach it through
 * broadcasts that mReceiver handles.
 */
public class RealClockActivity extends BaseActivity implements TextToSpeech.OnInitListener {
    /**
     * Matched in onActivityResult to recognise the ringtone picker's answer.
     */
    private static final int REQUEST_ALARM_TONE = 1;
    // The brightness button steps through these: the system's brightness first, dim (0.1) last.
    private static final float[] BRIGHTNESS_STEPS = {-1f, 1f, 0.5f, 0.1f};

    ClockView mClockView;
    /**
     * Null once initialisation has failed, so every user checks for null first.
     */
    TextToSpeech mTts;
    // The hour last chimed, so that the chime plays once an hour and not on every tick.
    int mChimedHour = -1;

    /**
     * Runs on the main thread, so its cases can touch the views directly. Actions not listed in
     * the switch are ignored.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Constants.ACTION_MENU_HIDDEN:
                    hideSystemUI();
                    break;
                case Constants.ACTION_ABOUT_BUTTON:
                    startActivity(new Intent(RealClockActivity.this, AboutActivity.class));
                    break;
                case Constants.ACTION_BRIGHTNESS_BUTTON:
                    nextBrightness();
                    break;
                case Constants.ACTION_SAY_TIME:
                    sayTime(intent.getStringExtra("time"));
                    break;
                case Constants.ACTION_PLAY_CHIME:
                    playChime();
                    break;
                case Constants.ACTION_SETTINGS_BUTTON:
                    showSettings();
                    break;
                case Constants.ACTION_ALARM_BUTTON:
                    showAlarmDialog();
                    break;
                case Constants.ACTION_ALARM_PLAYING:
                    // Starts ClockView's alarm timer, which the tests see as the alarm button
                    // holder being shown.
                    mClockView.startAlarmTimer();
                    break;
                case Constants.ACTION_ALARM_STOPPED:
                    mClockView.stopAlarmTimer();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme();
        setContentView(R.layout.activity_clock);
        mClockView = (ClockView) findViewById(R.id.clock);
        mScreenDimmer = findViewById(R.id.screenDimmer);
        // Tapping the clock brings back the system bars and the buttons. ACTION_MENU_HIDDEN hides
        // the bars again.
        mClockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSystemUI();
                mClockView.showButtonHolder();
            }
        });
        // Lets the layout extend into a display cutout on the short edges, on P and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ApiModelHelper.setLayoutInDisplayCutoutMode(getWindow().getAttributes(),
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        setBrightness();
        hideSystemUI();
        // Initialisation is asynchronous. Until onInit runs, mTts is non-null but its language is
        // not yet set.
        mTts = new TextToSpeech(this, this);

        IntentFilter filter = new IntentFilter(Constants.ACTION_MENU_HIDDEN);
        filter.addAction(Constants.ACTION_ABOUT_BUTTON);
        filter.addAction(Constants.ACTION_BRIGHTNESS_BUTTON);
        filter.addAction(Constants.ACTION_SAY_TIME);
        filter.addAction(Constants.ACTION_PLAY_CHIME);
        filter.addAction(Constants.ACTION_SETTINGS_BUTTON);
        filter.addAction(Constants.ACTION_ALARM_BUTTON);
        filter.addAction(Constants.ACTION_ALARM_PLAYING);
        filter.addAction(Constants.ACTION_ALARM_STOPPED);
        // With RECEIVER_NOT_EXPORTED only this app's own broadcasts reach the receiver, which is
        // why senders set the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiModelHelper.registerReceiver(this, mReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }

        // Opened from the ringing alarm's notification.
        if (getIntent().getBooleanExtra("reminder", false)) {
            mClockView.startAlarmTimer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preferences and permissions may have changed while the activity was away, for example a
        // notification permission granted meanwhile, so ClockView re-reads them on each resume.
        mClockView.updatePrefs();
        mClockView.updateChimeIndicator();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        if (mTts != null) {
            // mTts is null here if onInit failed.
            mTts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // When the default locale is missing or unsupported, the engine keeps its own language
        // rather than failing.
        if (status == TextToSpeech.SUCCESS) {
            Locale loc = Locale.getDefault();
            int res = mTts.isLanguageAvailable(loc);
            if (res != TextToSpeech.LANG_MISSING_DATA && res != TextToSpeech.LANG_NOT_SUPPORTED) {
                mTts.setLanguage(loc);
            }
        } else {
            mTts = null;
        }
    }

    private void sayTime(String time) {
        // Talking counts as enabled while the preference was never written.
        if (mTts != null && getSharedPreferences("clock", Context.MODE_PRIVATE).getBoolean(Constants.PREFS_ENABLE_TALKING, true)) {
            // QUEUE_FLUSH drops any speech still queued, so the newest time replaces an older one
            // still being read.
            mTts.speak(time, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    private void playChime() {
        // With the chime enabled, the first ACTION_PLAY_CHIME at 14:00 sets mChimedHour to 14 and
        // starts ChimeService, and later ones that hour are ignored until 15. With the chime
        // disabled, mChimedHour is left unchanged.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour != mChimedHour && getSharedPreferences("clock", Context.MODE_PRIVATE).getBoolean(Constants.PREFS_ENABLE_CHIME, true)) {
            mChimedHour = hour;
            startService(new Intent(this, ChimeService.class));
        }
    }

    /**
     * Stepping is cyclic. A stored 0.5 is index 2, so it becomes 0.1, and 0.1 is index 3, so it
     * wraps to index 0 and becomes -1. A stored value not in the array leaves next at 0. Exact
     * float comparison works because only array values and the default -1 are ever written.
     */
    private void nextBrightness() {
        SharedPreferences prefs = getSharedPreferences("clock", Context.MODE_PRIVATE);
        float brightness = prefs.getFloat("brightness", -1f);
        int next = 0;
        for (int i = 0; i < BRIGHTNESS_STEPS.length; i++) {
            if (BRIGHTNESS_STEPS[i] == brightness) {
                next = (i + 1) % BRIGHTNESS_STEPS.length;
            }
        }
        prefs.edit().putFloat("brightness", BRIGHTNESS_STEPS[next]).apply();
        setBrightness();
    }

    private void showSettings() {
        final SharedPreferences prefs = getSharedPreferences("clock", Context.MODE_PRIVATE);
        View v = getLayoutInflater().inflate(R.layout.settings, null);
        final CheckBox two4 = (CheckBox) v.findViewById(R.id.setting_24);
        final CheckBox chime = (CheckBox) v.findViewById(R.id.setting_chime);
        final RadioGroup chimeType = (RadioGroup) v.findViewById(R.id.chime_type);
        final CheckBox talking = (CheckBox) v.findViewById(R.id.setting_talking);
        final Spinner theme = (Spinner) v.findViewById(R.id.setting_theme);
        final CheckBox builtInTone = (CheckBox) v.findViewById(R.id.setting_builtin_tone);
        final View alarmTone = v.findViewById(R.id.alarm_tone);
        final SeekBar volume = (SeekBar) v.findViewById(R.id.alarm_volume);

        two4.setChecked(prefs.getBoolean(Constants.PREFS_24H, false));
        chime.setChecked(prefs.getBoolean(Constants.PREFS_ENABLE_CHIME, true));
        // Type 0 selects the tone button. Any other stored value selects the voice button.
        chimeType.check(prefs.getInt(Constants.PREFS_CHIME_TYPE, 0) == 0 ? R.id.chime_tone : R.id.chime_voice);
        talking.setChecked(prefs.getBoolean(Constants.PREFS_ENABLE_TALKING, true));
        theme.setAdapter(ArrayAdapter.createFromResource(this, R.array.theme_names, android.R.layout.simple_spinner_dropdown_item));
        theme.setSelection(prefs.getInt("theme", 0));
        builtInTone.setChecked(prefs.getBoolean(Constants.PREFS_USE_BUILT_IN_TONE, true));
        // The tone chooser is usable only while the built-in tone is off, and the listener below
        // keeps this in step with the checkbox.
        alarmTone.setEnabled(!builtInTone.isChecked());
        builtInTone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                alarmTone.setEnabled(!isChecked);
            }
        });
        alarmTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                // The picked tone is saved in onActivityResult at once, so cancelling the settings
                // dialog does not undo it.
                startActivityForResult(picker, REQUEST_ALARM_TONE);
            }
        });
        volume.setProgress(prefs.getInt(Constants.PREFS_ALARM_VOLUME, Constants.DEFAULT_PREFS_VOLUME));

        new AlertDialog.Builder(this)
                .setTitle(R.string.settings)
                .setView(v)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Compared before the write below, since afterwards the stored theme would
                        // always equal the selection.
                        boolean newTheme = theme.getSelectedItemPosition() != prefs.getInt("theme", 0);
                        prefs.edit()
                                .putBoolean(Constants.PREFS_24H, two4.isChecked())
                                .putBoolean(Constants.PREFS_ENABLE_CHIME, chime.isChecked())
                                .putInt(Constants.PREFS_CHIME_TYPE, chimeType.getCheckedRadioButtonId() == R.id.chime_tone ? 0 : 1)
                                .putBoolean(Constants.PREFS_ENABLE_TALKING, talking.isChecked())
                                .putInt("theme", theme.getSelectedItemPosition())
                                .putBoolean(Constants.PREFS_USE_BUILT_IN_TONE, builtInTone.isChecked())
                                .putInt(Constants.PREFS_ALARM_VOLUME, volume.getProgress())
                                .apply();
                        mClockView.updatePrefs();
                        mClockView.updateChimeIndicator();
                        // Only a theme change recreates the activity, which runs onCreate again
                        // with the new theme.
                        if (newTheme) {
                            recreate();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ALARM_TONE && resultCode == RESULT_OK) {
            // A null URI, as the picker gives for a silent choice, is ignored and the previous
            // tone stays.
            Uri tone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (tone != null) {
                getSharedPreferences("clock", Context.MODE_PRIVATE).edit().putString(Constants.PREFS_ALARM_TONE, tone.toString()).apply();
            }
        }
    }

    private void showAlarmDialog() {
        final SharedPreferences prefs = getSharedPreferences("clock", Context.MODE_PRIVATE);
        Calendar now = Calendar.getInstance();
        // The picker opens at the stored alarm time, or at the current time if none was stored. It
        // uses the 24-hour view when that setting is on.
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                prefs.edit().putBoolean("alarm", true).putInt("alarmhour", hourOfDay).putInt("alarmminute", minute).apply();
                // The alarm is stored and armed whether or not the permission is granted. Nothing
                // here handles the answer to the request.
                if (!canshowNotification(RealClockActivity.this)) {
                    ActivityCompat.requestPermissions(RealClockActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
                }
                alarmChanged();
            }
        }, prefs.getInt("alarmhour", now.get(Calendar.HOUR_OF_DAY)), prefs.getInt("alarmminute", now.get(Calendar.MINUTE)),
                prefs.getBoolean(Constants.PREFS_24H, false));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.alarm_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Only the flag is cleared. Hour and minute stay stored, so the picker reopens at
                // them.
                prefs.edit().putBoolean("alarm", false).apply();
                alarmChanged();
            }
        });
        dialog.show();
    }

    // Shows the new alarm state and has AlarmInitReceiver arm or cancel the alarm.
    private void alarmChanged() {
        mClockView.updatePrefs();
        Intent intent = new Intent(Constants.ACTION_SET_ALARM);
        // Naming the package limits delivery to this app's receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Before S, exact alarms need no special access, so the answer is true.
     */
    public static boolean canScheduleAlarms(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
        }
        return true;
    }

    /**
     * Before TIRAMISU, posting notifications needs no runtime permission.
     */
    public static boolean canshowNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
}
