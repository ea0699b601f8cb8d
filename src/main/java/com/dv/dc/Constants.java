/*
 * Holds the preference keys, intent action strings and numeric defaults that the app's classes
 * share. ReminderService reads the tone and volume keys from the "clock" preferences file. It also
 * registers for, or broadcasts, the stop, snooze, playing and stopped actions.
 */
package com.dv.dc;

// The intent actions and preference keys used in the application.
public class Constants {
    /**
     * Keys in the "clock" SharedPreferences; renaming one orphans values already stored under the
     * old key.
     */
    public static final String PREFS_ENABLE_CHIME = "enablechime";
    public static final String PREFS_ENABLE_TALKING = "enablett";
    public static final String PREFS_CHIME_PREFERENCE = "chimepreference";
    public static final String PREFS_USE_BUILT_IN_TONE = "buitintone";
    public static final String PREFS_ALARM_TONE = "alarmtone";
    public static final String PREFS_ALARM_VOLUME = "alarmvolume";
    public static final String PREFS_24H = "24";
    public static final String PREFS_CHIME_TYPE = "chimetype";
    /**
     * Action strings are matched exactly by intent filters and receivers, so sender and receiver
     * must use the same constant.
     */
    public static final String ACTION_SETTINGS_BUTTON = "com.dv.dc.SETTINGS_BUTTON";
    public static final String ACTION_CHIME_ALERT = "com.dv.dc.CHIME_ALERT";
    public static final String ACTION_ALARM_ALERT = "com.dv.dc.ALARM_ALERT";
    public static final String ACTION_SNOOZED_ALARM_ALERT = "com.dv.dc.SNOOZED_ALARM_ALERT";
    public static final String ACTION_STOP_ALARM = "com.dv.dc.ALARM_STOP";
    public static final String ACTION_ALARM_BUTTON = "com.dv.dc.ALARM_BUTTON";
    public static final String ACTION_SNOOZE_ALARM = "com.dv.dc.SNOOZE_ALARM";
    public static final String ACTION_ALARM_STOPPED = "com.dv.dc.ALARM_STOPPED";
    public static final String ACTION_ALARM_PLAYING = "com.dv.dc.REMINDER_PLAYING";
    public static final String ACTION_PLAY_CHIME = "com.dv.dc.PLAY_CHIME";
    public static final String ACTION_ABOUT_BUTTON = "com.dv.dc.ABOUT_BUTTON";
    public static final String ACTION_MENU_HIDDEN = "com.dv.dc.MENU_HIDDEN";
    public static final String ACTION_BRIGHTNESS_BUTTON = "com.dv.dc.BRIGHTNESS_BUTTON";
    public static final String ACTION_SAY_TIME = "com.dv.dc.SAY_TIME";
    public static final String ACTION_SET_ALARM= "com.dv.dc.SET_ALARM";
    public static final String ACTION_WP_TYPE_CHANGED = "com.dv.dc.ACTION_WP_SIZE_CHANGED";
    public static final String[] SELLING_STORES = {"gp", "am"};
    /**
     * ReminderService divides the stored alarm volume by 10.0, so this default of 3 plays at
     * player volume 0.3.
     */
    public static final int DEFAULT_PREFS_VOLUME = 3;
    public static final int SNOOZE_MINUTES = 10;
    public static final String ALARM_LAUNCH = "alarm_launch";
}
