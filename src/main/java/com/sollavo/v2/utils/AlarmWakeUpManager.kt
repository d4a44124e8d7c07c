package com.sollavo.v2.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.sollavo.core.alarm.AlarmReceiver
import com.sollavo.core.player.Constants
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.v2.common.PreferenceSettings
import java.util.Calendar

/**
 * Sets the wake-up alarm (a time, the week days it repeats on and the station it plays), its
 * snooze, the stop timer that ends its playback, and reminders, with AlarmManager. Each goes off
 * as a broadcast to AlarmReceiver; the stop timer as the player's stop action, which it relays.
 */
class AlarmWakeUpManager private constructor() {

    /**
     * Each alarm is identified by its request code together with its intent's action. Cancelling
     * rebuilds the same pair, so these codes must stay distinct.
     */
    companion object {
        const val IS_REMINDER_ALARM = "IS_REMINDER_ALARM"
        const val ACTION_WAKE_UP = "com.sollavo.core.alarm.ACTION_WAKE_UP"
        const val SNOOZE_MINUTES = 10
        const val STOP_TIMER_MINUTES = 60
        private const val WAKE_UP_REQUEST_CODE = 4301
        private const val SNOOZE_REQUEST_CODE = 4302
        private const val STOP_TIMER_REQUEST_CODE = 4303
        /**
         * Milliseconds in a minute.
         */
        private const val MINUTE = 60_000L

        private var instance: AlarmWakeUpManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): AlarmWakeUpManager = instance ?: AlarmWakeUpManager().also { instance = it }
    }

    private var context: Context? = null
    /**
     * Falls back to the application context when setContext was never called.
     */
    private val appContext: Context get() = context ?: SollavoApplication.getAppContext()

    /**
     * True while the ringing alarm is snoozed.
     */
    var prorogue = false

    fun setContext(context: Context) {
        // Keeps only the application context, so the singleton never holds an activity.
        this.context = context.applicationContext
    }

    /**
     * Sets the wake-up alarm at hour:minute on the given days (Calendar.SUNDAY to SATURDAY; none
     * rings once), playing the station (null: the current one).
     */
    fun setAlarm(hour: Int, minute: Int, days: Set<Int>, stationId: String?) {
        val settings = PreferenceSettings.getInstance()
        // Stored as minutes of the day, e.g. 7:30 is 450.
        settings.setAlarmTime(hour * 60 + minute)
        settings.setAlarmDays(days)
        settings.setAlarmsStation(stationId)
        settings.setAlarmExists(true)
        // The settings are saved before scheduling, so setupNextAlarmIfNeed can re-arm the alarm
        // from them later.
        schedule(WAKE_UP_REQUEST_CODE, receiverIntent(ACTION_WAKE_UP), nextTime(hour * 60 + minute, days))
    }

    /**
     * Sets the repeating alarm's next time; false when there is none (no alarm, or a single one).
     */
    fun setupNextAlarmIfNeed(): Boolean {
        val settings = PreferenceSettings.getInstance()
        val days = settings.alarmDays
        // A one-off alarm (no days) is not re-armed.
        if (!settings.isAlarmExists || days.isEmpty()) {
            return false
        }
        schedule(WAKE_UP_REQUEST_CODE, receiverIntent(ACTION_WAKE_UP), nextTime(settings.alarmTime, days))
        return true
    }

    /**
     * Arms the timer that stops the alarm's playback.
     */
    fun configureStopTimer() {
        schedule(STOP_TIMER_REQUEST_CODE, receiverIntent(Constants.ACTION_STOP),
                System.currentTimeMillis() + STOP_TIMER_MINUTES * MINUTE)
    }

    /**
     * The alarm rings again in SNOOZE_MINUTES.
     */
    fun snooze() {
        prorogue = true
        // While snoozed, the current ring's stop timer no longer runs.
        cancel(STOP_TIMER_REQUEST_CODE, receiverIntent(Constants.ACTION_STOP))
        schedule(SNOOZE_REQUEST_CODE, receiverIntent(ACTION_WAKE_UP), System.currentTimeMillis() + SNOOZE_MINUTES * MINUTE)
    }

    fun dismiss() {
        prorogue = false
        cancel(STOP_TIMER_REQUEST_CODE, receiverIntent(Constants.ACTION_STOP))
        // The wake-up alarm itself stays set. Only this ring and its snooze end.
        cancel(SNOOZE_REQUEST_CODE, receiverIntent(ACTION_WAKE_UP))
    }

    /**
     * A reminder's notification with the title at the time; a later one with the same title
     * replaces it.
     */
    fun setReminder(time: Long, title: String, message: String?) {
        val intent = receiverIntent(ACTION_WAKE_UP)
                .putExtra(IS_REMINDER_ALARM, true)
                .putExtra("TITLE_KEY", title)
                .putExtra("MESSAGE_KEY", message)
        // The request code is the title's hash, so a reminder with the same title replaces this
        // one and cancelReminder finds it. Titles with equal hashes also replace each other.
        schedule(title.hashCode(), intent, time)
    }

    /**
     * A reminder at the next startTime ("HH:mm"), a show's start.
     */
    fun setReminder(startTime: String, title: String) {
        // startTime must be two numbers split by ':'. Otherwise toInt or the destructuring throws.
        val (hour, minute) = startTime.split(":").map { it.toInt() }
        // With no days, this is the next occurrence: today, or tomorrow if the time has passed.
        setReminder(nextTime(hour * 60 + minute, emptySet()), title, null)
    }

    fun cancelReminder(title: String) = cancel(title.hashCode(), receiverIntent(ACTION_WAKE_UP))

    private fun receiverIntent(action: String) = Intent(appContext, AlarmReceiver::class.java).setAction(action)

    /**
     * The first hour:minute after now on one of the days, or on any day when none is given.
     */
    private fun nextTime(minutes: Int, days: Set<Int>): Long {
        val now = System.currentTimeMillis()
        val time = Calendar.getInstance()
        // Sets today's date to that time in the default time zone.
        time.set(Calendar.HOUR_OF_DAY, minutes / 60)
        time.set(Calendar.MINUTE, minutes % 60)
        time.set(Calendar.SECOND, 0)
        time.set(Calendar.MILLISECOND, 0)
        // Moves a day at a time until the time is after now and on a wanted day. E.g. 450 (07:30),
        // now Tuesday 08:00, days {Calendar.MONDAY}: the result is next Monday 07:30. A time equal
        // to now counts as passed.
        while (time.timeInMillis <= now || (days.isNotEmpty() && time.get(Calendar.DAY_OF_WEEK) !in days)) {
            time.add(Calendar.DAY_OF_YEAR, 1)
        }
        return time.timeInMillis
    }

    private val alarmManager get() = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * FLAG_UPDATE_CURRENT gives an existing operation with the same code and action the new
     * extras.
     */
    private fun operation(requestCode: Int, intent: Intent) = PendingIntent.getBroadcast(appContext, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun schedule(requestCode: Int, intent: Intent, time: Long) {
        Logger.logD("AlarmWakeUpManager: ${intent.action} at $time")
        val operation = operation(requestCode, intent)
        // From Android 12 on, exact alarms need the user's permission. Without it, this alarm may
        // go off late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation)
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation)
        }
    }

    private fun cancel(requestCode: Int, intent: Intent) {
        // A PendingIntent matches on request code, action and component, never extras, so cancel
        // needs no extras.
        alarmManager.cancel(operation(requestCode, intent))
    }
}
