/*
 * Wraps platform calls that need newer API levels so that callers can reach them from behind their
 * own SDK version checks. Each registerReceiver overload forwards the flag to the given
 * component's three-argument registerReceiver and returns its result. The last two methods set a
 * window's display cutout mode and build a NotificationChannel.
 */
package com.dv.dc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.WindowManager;

public final class ApiModelHelper {

    /**
     * The flag is a plain int here, so the lint check that it is a known receiver constant is
     * suppressed; callers pass values such as RECEIVER_NOT_EXPORTED.
     */
    @SuppressLint("WrongConstant")
    public static Intent registerReceiver(BaseActivity baseActivity, BroadcastReceiver receiver, IntentFilter filter, int flag) {
        return baseActivity.registerReceiver(receiver, filter, flag);
    }

    @SuppressLint("WrongConstant")
    public static Intent registerReceiver(RealClockActivity clockActivity, BroadcastReceiver receiver, IntentFilter filter, int flag) {
        return clockActivity.registerReceiver(receiver, filter, flag);
    }

    @SuppressLint("WrongConstant")
    public static Intent registerReceiver(ReminderService reminderService, BroadcastReceiver receiver, IntentFilter filter, int flag) {
        return reminderService.registerReceiver(receiver, filter, flag);
    }

    @SuppressLint("WrongConstant")
    public static Intent registerReceiver(WallPaperSettingsActivity wallPaperSettingsActivity, BroadcastReceiver receiver, IntentFilter filter, int flag) {
        return wallPaperSettingsActivity.registerReceiver(receiver, filter, flag);
    }

    /**
     * The layoutInDisplayCutoutMode field exists only from API 28, so callers must check the SDK
     * level before calling.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes,
                                                    int value) {
        attributes.layoutInDisplayCutoutMode = value;
    }

    /**
     * NotificationChannel exists only from API 26, so this must be reached only behind an SDK
     * check.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name,
                                                                int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

}
