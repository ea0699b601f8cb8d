/*
 * Entry activity that copies the "log_enabled" preference into Utils.LOG_ENABLED, then starts
 * RealClockActivity for a result. When that activity returns with any result code, this one
 * finishes too, so leaving the clock does not land back on this screen.
 */
package com.dv.dc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ClockActivity extends AppCompatActivity {
    public static final int ACTIVITY_REAL_CLOCK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void init() {
        SharedPreferences prefs = getSharedPreferences("clock", Context.MODE_PRIVATE);
        Utils.LOG_ENABLED = prefs.getBoolean("log_enabled", false);

        Intent i = new Intent(this, RealClockActivity.class);
        startActivityForResult(i, ACTIVITY_REAL_CLOCK);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
