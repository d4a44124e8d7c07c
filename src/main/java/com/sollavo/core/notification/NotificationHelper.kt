package com.sollavo.core.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import com.bralevio.v2.rc.R

/**
 * The app's notifications: the player's, which keeps the playback service in the foreground.
 */
class NotificationHelper(private val context: Context) {

    companion object {
        const val PLAYBACK_NOTIFICATION_ID = 1001
        private const val PLAYBACK_CHANNEL_ID = "playback"
    }

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(PLAYBACK_CHANNEL_ID,
                    context.getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW))
        }
    }

    fun createPlaybackNotification(session: MediaSessionCompat, title: String?, subtitle: String?, isPlaying: Boolean): Notification =
            NotificationCompat.Builder(context, PLAYBACK_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(subtitle)
                    .setContentIntent(session.controller.sessionActivity)
                    .setOngoing(isPlaying)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setStyle(androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(session.sessionToken))
                    .build()

    fun cancelPlaybackNotification() {
        notificationManager.cancel(PLAYBACK_NOTIFICATION_ID)
    }
}
