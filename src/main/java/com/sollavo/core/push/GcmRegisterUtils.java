/*
 * Reports whether the app's own process is in the foreground by scanning the running processes
 * that ActivityManager lists for one with foreground importance whose name equals the app's
 * package name.
 */
package com.sollavo.core.push;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Push helpers.
 */
public final class GcmRegisterUtils {

    private GcmRegisterUtils() {
    }

    /**
     * Whether this app's process is the one the user sees.
     */
    public static boolean checkAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // A null process list is read as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Both tests must hold, so a foreground process of another app, or a background
            // process of this app, is skipped.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
