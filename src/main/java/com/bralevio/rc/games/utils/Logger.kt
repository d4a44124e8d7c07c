package com.bralevio.rc.games.utils

import android.util.Log

/**
 * Debug log of the games module.
 */
object Logger {

    private const val TAG = "SollavoGames"

    fun logD(msg: String) {
        // Every games' line shares one tag; filter logcat by SollavoGames.
        Log.d(TAG, msg)
    }
}
