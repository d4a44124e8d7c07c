/*
 * Polls connectivity once a second on a background Timer and reports outages to a
 * ConnectionCallback on the main thread. A start resets the outage counter and replaces any
 * running timer. Each tick either clears the counter once the connection returns or raises it
 * while the connection is missing. After MAXIMUM_RECONNECT_TIMER missed checks, polling stops.
 */
package com.sollavo.core.player.connection

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.Logger
import java.util.Timer
import java.util.TimerTask

class ConnectionMonitorHelper(
    private val context: Context,
    private val connectionListener: ConnectionListener,
    private val listener: ConnectionCallback
) {
    private val internetHandler: Handler = Handler(Looper.getMainLooper())
    private var timer: Timer? = null
    /**
     * Written on the Timer thread by each tick, and reset to zero by each start.
     */
    private var secondsWithoutConnection: Int = 0

    companion object {
        const val MAXIMUM_RECONNECT_TIMER = 30
        const val MONITORING_INTERVAL = 1000L
    }

    interface ConnectionCallback {
        fun onConnectionBack()
        fun onConnectionGone()
        fun onFailedToConnect()
    }


    fun startInternetMonitoring() {
        secondsWithoutConnection = 0
        // Cancelling first keeps a single timer alive, so repeated starts never double-count
        // seconds.
        stopConnectionMonitor()
        if (timer == null) {
            timer = Timer()
        }
        timer?.schedule(object : TimerTask() {
            override fun run() {
                if (connectionListener.checkConnection()) {
                    if (secondsWithoutConnection > 0) {
                        Logger.logD("Connection back after $secondsWithoutConnection seconds")
                        secondsWithoutConnection = 0
                        // run() executes on the Timer thread, so each callback is posted to the
                        // main looper.
                        internetHandler.post { listener.onConnectionBack() }
                    }
                } else {
                    // With the 1000 ms period, the first failed check reports the outage, and the
                    // 30th consecutive failure (about 30 s) stops the timer and reports failure.
                    secondsWithoutConnection++
                    if (secondsWithoutConnection >= MAXIMUM_RECONNECT_TIMER) {
                        Logger.logD("Connection didn't resume after $secondsWithoutConnection seconds")
                        stopConnectionMonitor()
                        internetHandler.post { listener.onFailedToConnect() }
                    } else if (secondsWithoutConnection == 1) {
                        Logger.logD("Connection gone")
                        internetHandler.post { listener.onConnectionGone() }
                    }
                }
            }
        }, MONITORING_INTERVAL, MONITORING_INTERVAL)
    }
    fun stopConnectionMonitor() {
        timer?.let {
            it.cancel()
            it.purge()
            timer = null
        }
    }

}
