package com.sollavo.v2.utils

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Switches a hero's top container between its content and an ad on a timer: every switch tells
 * the listener the container that was showing.
 */
class HeroAdSwitcher(context: Context, private val listener: TopContainerListener) {

    enum class TopContainerType {
        HEROVIEW, AD
    }

    fun interface TopContainerListener {
        fun onSwitch(type: TopContainerType)
    }

    companion object {
        const val SWITCH_INTERVAL_MS = 10_000L
    }

    /**
     * The main looper runs onSwitch on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var topContainerType = TopContainerType.HEROVIEW

    private val switchRunnable = object : Runnable {
        override fun run() {
            val shown = topContainerType
            topContainerType = if (shown == TopContainerType.HEROVIEW) TopContainerType.AD else TopContainerType.HEROVIEW
            // Reports the container that was showing, not the new one: HEROVIEW when switching to
            // AD.
            listener.onSwitch(shown)
            // Reposts itself, so switching goes on until clearTimer.
            handler.postDelayed(this, SWITCH_INTERVAL_MS)
        }
    }

    fun setTopContainerType(type: TopContainerType) {
        topContainerType = type
    }

    /**
     * @param start true starts switching, false stops it
     */
    fun setup(start: Boolean) {
        // Clears first, so repeated setup(true) calls never run two timers.
        clearTimer()
        if (start) {
            handler.postDelayed(switchRunnable, SWITCH_INTERVAL_MS)
        }
    }

    fun clearTimer() {
        handler.removeCallbacks(switchRunnable)
    }
}
