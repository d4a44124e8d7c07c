/*
 * Keeps at most one screen wake lock. acquire releases any earlier lock before creating a new one,
 * and release drops the lock only while it is still held.
 */
package com.sollavo.v2.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device for the alarm: turns the screen on and keeps it on for a while.
 */
public class WakeLocker {
    private static final long WAKE_TIMEOUT = 60_000L;

    private static WakeLocker instance;

    private PowerManager.WakeLock wakeLock;

    public static synchronized WakeLocker getInstance() {
        if (instance == null) {
            instance = new WakeLocker();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public void acquire(Context context) {
        release();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "sollavo:alarm");
        wakeLock.acquire(WAKE_TIMEOUT);
    }

    public void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Once WAKE_TIMEOUT has ended the lock, isHeld is false and release is skipped; the field
        // is cleared in both cases.
        wakeLock = null;
    }
}
