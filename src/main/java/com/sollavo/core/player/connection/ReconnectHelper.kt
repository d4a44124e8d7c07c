/*
 * Schedules delayed reconnection attempts on a one-thread scheduled executor and runs
 * reconnectionCallback on the main thread when each attempt fires. Every attemptReconnect cancels
 * the pending attempt, bumps the count and waits count × 3 seconds. shouldAutoReconnect weighs the
 * count, hadAnySuccess, Wi‑Fi and the cellular preference, and connectivity, to decide whether
 * another attempt is allowed. clear resets the count and the flag.
 */
package com.sollavo.core.player.connection

import android.os.Handler
import android.os.Looper
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.Utils
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class  ReconnectHelper(
    private val connectionHelper: ConnectionListener,
    private val reconnectionCallback: () -> Unit
) {

    private var executor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    private var scheduledReconnect: ScheduledFuture<*>? = null
    var autoReconnectAttemptCount: Int = 0
    var hadAnySuccess: Boolean = false //is to prevent auto reconnecting when something went wrong before playback has started

    companion object {
        const val MIN_RECONNECT_DELAY_INTERVAL: Long = 3
        const val MAXIMUM_RECONNECT_ATTEMPTS = 2
    }

    fun attemptReconnect() {
        cancelPendingReconnections()
        // Delay grows linearly: the first attempt waits 3 s, the second 6 s.
        autoReconnectAttemptCount += 1
        scheduledReconnect = scheduleExecution(Runnable {
            Logger.logD("attemptReconnect: Attempting to reconnect, attempt number [$autoReconnectAttemptCount]")
            Handler(Looper.getMainLooper()).post {
                Logger.logD("Will start play from attemptReconnect()")
                reconnectionCallback()
            }
        }, autoReconnectAttemptCount * MIN_RECONNECT_DELAY_INTERVAL, TimeUnit.SECONDS)
    }

    fun cancelPendingReconnections() {
        if (scheduledReconnect != null) {
            Logger.logW("cancelPendingReconnections: Canceling pending reconnect")
            // cancel(false) does not interrupt a task already running; that task only posts to the
            // main thread.
            scheduledReconnect?.cancel(false)
            scheduledReconnect = null
        }
    }

    fun clear() {
        autoReconnectAttemptCount = 0
        hadAnySuccess = false
        cancelPendingReconnections()
    }

    /**
     * Returns false when nothing is scheduled, and true only until the scheduled attempt runs or
     * is cancelled.
     */
    fun isReconnectPending() = run { scheduledReconnect?.isDone?.not() } ?: false

    fun scheduleExecution(runnable: Runnable, delay: Long, timeUnit: TimeUnit): ScheduledFuture<*>? =
        executor.schedule(runnable, delay, timeUnit)

    fun shouldAutoReconnect(isContinuous: Boolean): Boolean {
        // result true means "do not reconnect"; the method returns its negation.
        var result = autoReconnectAttemptCount >= MAXIMUM_RECONNECT_ATTEMPTS
        //continuous playback that already succeeded is only blocked on cellular when reconnecting over cellular is off
        if (isContinuous && !result && hadAnySuccess) {
            val shouldReconnectOverCellular =
                PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular()
            if (!Utils.areWeWifi() && !shouldReconnectOverCellular) {
                result = true
            }
        } else {
            // Example: with count 1, hadAnySuccess true and checkConnection false, result stays
            // false and the method returns true.
            result = result || !hadAnySuccess || connectionHelper.checkConnection()
        }
        return !result
    }
}
