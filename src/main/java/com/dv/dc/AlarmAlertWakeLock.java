/*
 * Holds one static partial wake lock that keeps the CPU running. Acquiring does nothing while a
 * lock is held, and releasing clears the field so the next acquire builds a fresh lock.
 */
package com.dv.dc;

import android.content.Context;
import android.os.PowerManager;

// Keeps the CPU awake while the chime plays.
public class AlarmAlertWakeLock {
    private static PowerManager.WakeLock sCpuWakeLock;

    public static void acquireCpuWakeLock(Context context) {
        // Repeated acquires without a release are ignored, so a single release balances any number
        // of them.
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dc:chime");
        sCpuWakeLock.acquire();
    }

    public static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
