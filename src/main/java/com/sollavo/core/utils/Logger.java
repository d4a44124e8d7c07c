/*
 * Writes debug, warning and error lines to the Android log, with an optional Throwable whose stack
 * trace is added.
 */
package com.sollavo.core.utils;

import android.util.Log;

/**
 * The app's log.
 */
public final class Logger {
    /**
     * Every line carries this tag, so filtering on it shows all of the app's messages.
     */
    private static final String TAG = "Sollavo";

    private Logger() {
    }

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logD(String message, Throwable error) {
        Log.d(TAG, message, error);
    }

    public static void logW(String message) {
        Log.w(TAG, message);
    }

    public static void logE(String message) {
        Log.e(TAG, message);
    }

    public static void logE(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
