package com.sollavo.core.alarm.playback

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Android 12 and later refuse to start a foreground service from the background; an exact alarm
 * may, so a playback command goes to AlarmReceiver at once, which hands it on to the service.
 */
object PlaybackAlarmManager {

    /**
     * One fixed code: a new command with the same action replaces one not yet fired, extras
     * updated.
     */
    private const val PLAYBACK_ALARM_REQUEST_CODE = 4201
    private const val ALARM_RECEIVER = "com.sollavo.core.alarm.AlarmReceiver"

    fun canSetupAlarm(context: Context): Boolean {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Before Android 12 exact alarms need no permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
    }

    fun startPlaybackAlarm(context: Context, intent: Intent) {
        val relay = Intent(intent.action).setClassName(context, ALARM_RECEIVER)
        intent.extras?.let { relay.putExtras(it) }
        val pendingIntent = PendingIntent.getBroadcast(context, PLAYBACK_ALARM_REQUEST_CODE, relay,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Due now, so it fires at once and wakes the device; without exact-alarm permission this
        // throws SecurityException on Android 12 and later.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent)
    }
}
