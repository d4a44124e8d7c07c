/*
 * Builds and posts the app's notifications on two channels. The playback notification is built
 * here but handed back to the caller, which posts it through the foreground service; alarm and
 * reminder notifications are posted directly. Each kind has its own fixed id, so posting again
 * replaces the earlier one of that kind, and the cancel methods remove them by those ids. The
 * channels are created when the helper is constructed.
 */
package com.sollavo.core.notification

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import com.bralevio.v2.rc.R
import com.sollavo.core.player.Constants

/**
 * The app's notifications: the player's, which keeps the playback service in the foreground, and
 * the wake-up alarm's and reminders'.
 */
class NotificationHelper(private val context: Context) {

    /**
     * Distinct ids let an alarm and a reminder be shown at the same time without replacing each
     * other.
     */
    companion object {
        const val PLAYBACK_NOTIFICATION_ID = 1001
        const val ALARM_NOTIFICATION_ID = 1002
        const val REMINDER_NOTIFICATION_ID = 1003
        private const val PLAYBACK_CHANNEL_ID = "playback"
        private const val ALARM_CHANNEL_ID = "alarm"
        /**
         * FLAG_UPDATE_CURRENT refreshes a PendingIntent that already exists for the same request
         * code and intent; FLAG_IMMUTABLE states the mutability that newer Android versions
         * require to be given.
         */
        private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // NotificationChannel exists only from Android 8.0; earlier versions post without channels
        // and rely on the builder's priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(PLAYBACK_CHANNEL_ID,
                    context.getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW))
            notificationManager.createNotificationChannel(NotificationChannel(ALARM_CHANNEL_ID,
                    context.getString(R.string.alarm_channel_name), NotificationManager.IMPORTANCE_HIGH))
        }
    }

    /**
     * setOngoing follows isPlaying, so a paused player's notification can be swiped away; tapping
     * it opens the session's own activity.
     */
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

    /**
     * The wake-up alarm's notification (with snooze and dismiss) or a reminder's; a tap opens [target].
     */
    fun showAlarmNotification(text: String, target: Class<out Activity>, isAlarm: Boolean) {
        val builder = NotificationCompat.Builder(context, ALARM_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(targetAction(target, null, 0))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
        // The tap, snooze and dismiss intents use request codes 0, 1 and 2, so with
        // FLAG_UPDATE_CURRENT none of them overwrites another.
        if (isAlarm) {
            builder.setCategory(NotificationCompat.CATEGORY_ALARM)
                    .addAction(0, context.getString(R.string.alarm_snooze), targetAction(target, Constants.ACTION_SNOOZE, 1))
                    .addAction(0, context.getString(R.string.alarm_dismiss), targetAction(target, Constants.ACTION_DISMISS, 2))
        } else {
            builder.setCategory(NotificationCompat.CATEGORY_REMINDER)
        }
        notificationManager.notify(if (isAlarm) ALARM_NOTIFICATION_ID else REMINDER_NOTIFICATION_ID, builder.build())
    }

    fun cancelAlarmNotification() {
        notificationManager.cancel(ALARM_NOTIFICATION_ID)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
     * clears the activities above an open instance of target.
     */
    private fun targetAction(target: Class<out Activity>, action: String?, requestCode: Int): PendingIntent =
            PendingIntent.getActivity(context, requestCode, Intent(context, target).setAction(action)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP), FLAGS)
}
