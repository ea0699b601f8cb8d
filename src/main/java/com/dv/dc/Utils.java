package com.dv.dc;

import android.util.Log;

public class Utils {
    private static final String TAG = "Clock";

    // Switched from the about screen, read again at each start (ClockActivity).
    public static boolean LOG_ENABLED = false;

    public static void log(String msg) {
        if (LOG_ENABLED) {
            Log.d(TAG, msg);
        }
    }

    // Always written, whatever LOG_ENABLED says.
    public static void clog(String msg) {
        Log.d(TAG, msg);
    }
}
