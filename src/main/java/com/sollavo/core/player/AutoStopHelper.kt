package com.sollavo.core.player

import android.content.Context
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.Logger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Handles the auto stop of the playback.
 * If the player stays paused on a continuous stream for a given time span,
 * playback is stopped.
 */
class AutoStopHelper(private val context: Context) {

    /**
     * A single thread is enough since at most one stop task is pending at a time.
     */
    private val executor = Executors.newScheduledThreadPool(1)

    private val stopRunnable = Runnable {
        Logger.logD("Stop timer fired")
        PlaybackServiceHelper.stop(context, false)
        // Clearing the handle after firing lets the next pause schedule a fresh timer.
        scheduledStop = null
    }

    private var scheduledStop: ScheduledFuture<*>? = null

    /**
     * cancels a scheduled [ScheduledFuture](see scheduledStop).
     */
    private fun cancelStopTimer() {
        if (scheduledStop != null) {
            Logger.logD("Canceling stop timer because it's not paused state or not live")
            try {
                // Passing false lets a stop already in progress finish rather than interrupting
                // it.
                scheduledStop?.cancel(false)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            scheduledStop = null
        }
    }


    /**
     * Schedules a [Runnable](see stopRunnable) to stop the media, if the [ScheduledFuture](see scheduledStop)
     * is not active.
     */
    private fun scheduleStopTimer() {
        // Reschedules only when nothing is pending, so repeated PAUSED updates do not push the 30
        // second deadline back.
        if (scheduledStop == null
                || scheduledStop!!.isCancelled
                || scheduledStop!!.isDone
        ) {

            Logger.logD("Scheduling stop timer")
            // stop after 30 seconds
            scheduledStop = executor.schedule(stopRunnable, 30L, TimeUnit.SECONDS)
        }
    }

    /**
     * Schedules the stop timer while a continuous stream is paused, cancels it otherwise.
     */
    fun updateStopTimer(isContinuous: Boolean, newState: PlayerWrapper.State) {
        // Any other state, or a paused non-continuous stream, cancels a pending stop.
        if (newState == PlayerWrapper.State.PAUSED && isContinuous) {
            scheduleStopTimer()
        } else {
            cancelStopTimer()
        }
    }

}
