package com.sollavo.v2.models

import android.os.Handler
import android.os.Looper

/**
 * The hero carousel's timer: one pending switch at a time, none while stopped.
 */
class SectionHeroViewModel {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Setting this does not cancel a switch already pending. Only clear() does.
     */
    var isStopped = false

    /**
     * After delay seconds, onSwitch gets the position the carousel is leaving. A new call replaces
     * the pending switch; a delay of 0 or less switches never.
     */
    fun switchWithDelay(delay: Int, position: Int, onSwitch: (Int) -> Unit) {
        clear()
        if (isStopped || delay <= 0) return
        handler.postDelayed({ onSwitch(position) }, delay * 1000L)
    }

    fun clear() {
        // null removes every callback and message on this handler, and only this class posts to
        // it.
        handler.removeCallbacksAndMessages(null)
    }
}
