/*
 * The vendored GarnoVik audio-analytics SDK's logger: debug lines to android.util.Log, under the
 * "GarnoVik" tag unless one is given.
 */
package com.garnovik.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "GarnoVik";

    /**
     * Debug level only, under the one SDK tag.
     */
    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        // Log refuses a null message, so it is written as "null".
        Log.d(tag, String.valueOf(msg));
    }
}
