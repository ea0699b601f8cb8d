/*
 * Base activity that holds a dim screen wake lock while it is in the foreground and the battery is
 * charging, full, or above 15 percent. It also applies theme and brightness settings read from the
 * "clock" preferences. onCreate builds the lock and registers a battery receiver. The receiver,
 * onResume and onPause update the shared fields mIsCharging, mBatteryPct and mPaused, then call
 * updateWakeLock. onDestroy unregisters the receiver and drops any held lock. Subclasses must
 * assign mScreenDimmer before setBrightness runs, because that method dereferences it.
 */
package com.dv.dc;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

  /**
   * The stored "theme" preference is used directly as an index, so it must stay in the range 0 to
   * 10 for these 11 entries.
   */
  public static final int[] THEME_ARRAY = new int[] {
    R.style.Theme_Classic,
    R.style.Theme_Blue,
    R.style.Theme_Green,
    R.style.Theme_Orange,
    R.style.Theme_Pink,
    R.style.Theme_Purple,
    R.style.Theme_Yellow,
    R.style.Theme_Red,
    R.style.Theme_Bluish_White,
    R.style.Theme_White,
    R.style.Theme_Maroon
  };

  PowerManager.WakeLock mWakeLock;

  View mScreenDimmer;

  //"charging" state of battery
  boolean mIsCharging = false;
  /**
   * Set between onPause and onResume; while it is true, updateWakeLock always releases the lock.
   */
  boolean mPaused = false;
  //battery level in percent
  float mBatteryPct = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // The lock must exist before the receiver is registered, because onReceive calls
    // updateWakeLock, which dereferences mWakeLock.
    mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "main");

    mPaused = false;
    initBatteryStatusReceiver();

    super.onCreate(savedInstanceState);
  }

  /**
   * These flags make system UI dismiss automatically on user interaction.
   */
  @SuppressLint("InlinedApi") public void hideSystemUI() {
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  public void showSystemUI() {
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  public void initBatteryStatusReceiver() {
    mBatteryStatusReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so a device left on its charger keeps the screen on.
        mIsCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // For example, level 37 with scale 100 gives 37.0.
        mBatteryPct = level / (float) scale * 100.0f;

        updateWakeLock();
      }
    };
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
    intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From API 26 the three-argument overload is used through the helper, with the receiver
      // marked as not exported.
      ApiModelHelper.registerReceiver(this, mBatteryStatusReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(mBatteryStatusReceiver, intentFilter);
    }
  }

  BroadcastReceiver mBatteryStatusReceiver;

  protected void setTheme() {
    SharedPreferences prefs = getSharedPreferences("clock", Context.MODE_PRIVATE);
    int theme = prefs.getInt("theme", 0);

    // The default 0 selects Theme_Classic.
    setTheme(THEME_ARRAY[theme]);
  }

  @Override protected void onResume() {
    mPaused = false;
    updateWakeLock();
    super.onResume();
  }

  @Override protected void onPause() {
    mPaused = true;
    updateWakeLock();
    super.onPause();
  }

  @Override protected void onDestroy() {
    // Pairs with the registration made in onCreate.
    unregisterReceiver(mBatteryStatusReceiver);
    if (mWakeLock.isHeld())
      mWakeLock.release();

    super.onDestroy();
  }

  public void updateWakeLock() {
    // Examples: not charging at 15.0 percent releases the lock, while 16 percent or charging at
    // any level acquires it. The isHeld checks matter because wake locks are reference counted by
    // default, so a second acquire would need a second release.
    if (mPaused || (!mIsCharging && mBatteryPct <= 15.0f)) {
      if (mWakeLock.isHeld()) {
        mWakeLock.release();
      }
    } else {
      if (!mWakeLock.isHeld()) {
        mWakeLock.acquire();
      }
    }
  }

  protected void setBrightness() {
    SharedPreferences prefs = getSharedPreferences("clock", Context.MODE_PRIVATE);
    // The value -1 is a marker that means follow the system brightness.
    final float brightness = prefs.getFloat("brightness", -1f);
    final WindowManager.LayoutParams lp = getWindow().getAttributes();
    Log.d("bright", "changing: " + brightness);
    // The dimmer is hidden first, so any stored value other than 0.1 clears an overlay left from
    // an earlier call.
    mScreenDimmer.setVisibility(View.GONE);
    if (brightness == -1f) {
      lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    } else {
      lp.screenBrightness = brightness;
    }

    // This is an exact float comparison, so the dimmer overlay appears only when the stored value
    // is exactly 0.1f.
    if (brightness == 0.1f) {
      mScreenDimmer.setVisibility(View.VISIBLE);
    }
    getWindow().setAttributes(lp);
  }
}
