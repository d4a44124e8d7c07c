package com.sollavo.core.player.listeners

import android.app.Notification

/**
 * The service side of PlaybackManager's actions: keeping the service in the foreground.
 */
interface ActionHandlerListener {

    /**
     * Calling again with the same id replaces the shown notification.
     */
    fun onStartForeground(notificationID: Int, notification: Notification)

    fun onStopForeground(startId: Int)
}
