/*
 * Sets alarms and reminders through AlarmWakeUpManager, fires them from Robolectric's shadow
 * AlarmManager, and checks what follows in the playback service, the notifications and the
 * activities. Because the class extends PlaybackServiceTest, the service is running and waitFor
 * hands it the commands that get started along the way. Because it uses PacedAudioTrack, playback
 * advances with the clock. An alarm is found by the action of the intent inside its PendingIntent.
 * Native graphics mode lets the alarm screen be drawn into a real bitmap.
 */
package com.sollavo.core.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.view.View
import android.widget.TextView
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.notification.NotificationHelper
import com.sollavo.core.player.Constants
import com.sollavo.core.player.PacedAudioTrack
import com.sollavo.core.player.PlaybackServiceTest
import com.sollavo.core.player.PlaybackTest
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.v2.activities.AlarmActivity
import com.sollavo.v2.activities.SplashActivity
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.utils.AlarmWakeUpManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * The alarm clock and reminders, gone off as Android delivers them: AlarmManager's alarm fires its
 * broadcast to AlarmReceiver.
 */
@Config(shadows = [PacedAudioTrack::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlarmTest : PlaybackServiceTest() {

    /**
     * Getters, so each use wraps the application's current system service in its shadow.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun allowExactAlarms() {
        // The shadow is told that exact alarms are allowed, so code that checks
        // canScheduleExactAlarms gets true.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /**
     * Copies the hour-long episode into the server's upload folder under the given name, which
     * tests then look for in server.served. overwrite lets several tests reuse the same name.
     */
    private fun served(name: String) = PlaybackTest.episode.copyTo(server.uploadDir.resolve(name).toFile(), overwrite = true)

    /**
     * Matches on the action of the intent saved in each pending alarm's PendingIntent. An empty
     * list means no alarm with that action is set.
     */
    private fun scheduled(action: String) = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }

    /**
     * single() fails unless exactly one alarm with that action is pending.
     */
    private fun fire(action: String) = fire(scheduled(action).single())

    /** The alarm's broadcast reaches the receiver. */
    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
        alarms.fireAlarm(alarm)
        // The broadcast is queued on the main looper, and idling it runs the receiver before fire
        // returns.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun theAlarmSwitchesToItsStationPlaysLoudShowsItsScreenAndSetsTheNextAlarm() {
        served("live-102.wav")
        PreferenceSettings.getInstance().setAlarmVolume(11)
        // The alarm is set for 7:30 on Mondays and Fridays on station 102. A non-empty set of days
        // makes it repeat.
        AlarmWakeUpManager.getInstance().setAlarm(7, 30, setOf(Calendar.MONDAY, Calendar.FRIDAY), "102")
        fire(AlarmWakeUpManager.ACTION_WAKE_UP)

        // The receiver's wake lock is still held after the alarm has fired.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        waitFor(PlaybackState.PLAYING)
        assertEquals("102", SollavoDataStore.getInstance().currentStationId)
        assertTrue(server.served.contains("live-102.wav"))
        // The music stream's volume equals the alarm volume set above, 11.
        assertEquals(11, app.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC))

        val notification = notifications.getNotification(NotificationHelper.ALARM_NOTIFICATION_ID)
        // The expected text is the string resource formatted with the station's name.
        assertEquals(app.getString(R.string.alarm_notification_text, "Sollavo Jazz"), shadowOf(notification).contentText)
        assertEquals(AlarmActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // the next alarm: Monday or Friday at 7:30
        val next = Calendar.getInstance().apply { timeInMillis = scheduled(AlarmWakeUpManager.ACTION_WAKE_UP).single().triggerAtMs }
        assertTrue(next.timeInMillis > System.currentTimeMillis())
        assertTrue(next.get(Calendar.DAY_OF_WEEK) in setOf(Calendar.MONDAY, Calendar.FRIDAY))
        assertEquals(listOf(7, 30), listOf(next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE)))
        assertTrue(PreferenceSettings.getInstance().isAlarmExists)

        // the screen the notification opens
        val activity = Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().visible().get()
        val root = activity.window.decorView
        // The decor view is measured and laid out at 1080 by 1920 by hand, so that drawing into
        // the bitmap has a size. The PNG under target is written but not read back by any
        // assertion.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/alarm.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals("Sollavo Jazz", activity.findViewById<TextView>(R.id.alarmStation).text)
        // The show line shows the name of the show that the playback store says is playing.
        assertEquals(PlaybackDataStore.getInstance().playedShow.name, activity.findViewById<TextView>(R.id.alarmShow).text)

        // the stop timer, an hour on, ends the playback
        val stop = scheduled(Constants.ACTION_STOP).single()
        // The stop alarm lies between 59 and 60 minutes ahead, allowing for the time that passed
        // since it was set.
        assertTrue(stop.triggerAtMs - System.currentTimeMillis() in 59 * 60_000L..60 * 60_000L)
        fire(stop)
        waitFor(PlaybackState.INITIAL)
    }

    @Test
    fun aSingleAlarmOnTheCurrentStationFetchesTheShowOnAirAndIsNotSetAgain() {
        served("live-101.wav")
        // No days and a null station make a one-time alarm on the station that is already current.
        AlarmWakeUpManager.getInstance().setAlarm(6, 0, emptySet(), null)
        fire(AlarmWakeUpManager.ACTION_WAKE_UP)

        waitFor(PlaybackState.PLAYING)
        // The show fetched on air belongs to station 101, the current one.
        assertEquals("101", SollavoDataStore.getInstance().currentShow.getJSON().getString("stationId"))
        assertTrue(server.served.contains("live-101.wav"))
        assertTrue(scheduled(AlarmWakeUpManager.ACTION_WAKE_UP).isEmpty())
        // A one-time alarm leaves no wake-up alarm behind and clears the stored flag for an
        // existing alarm.
        assertTrue(!PreferenceSettings.getInstance().isAlarmExists)
    }

    @Test
    fun theShowOnAirIsAskedForAFewTimesWhileTheServerCannotTellIt() {
        // a station the server does not know
        SollavoDataStore.getInstance().currentStationId = "999"
        AlarmWakeUpManager.getInstance().setAlarm(6, 0, emptySet(), null)
        fire(AlarmWakeUpManager.ACTION_WAKE_UP)
        // a minute of the alarm's clock
        repeat(240) { ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS); Thread.sleep(10) }
        // The 240 steps of 250 ms make 60 seconds of looper time. Across that minute, exactly five
        // currentShow requests reach the server.
        assertEquals(5, server.requests.count { it.optString("type") == "currentShow" })
    }

    @Test
    fun snoozeRingsAgainLaterAndDismissEndsIt() {
        served("live-101.wav")
        AlarmWakeUpManager.getInstance().setAlarm(6, 0, emptySet(), null)
        fire(AlarmWakeUpManager.ACTION_WAKE_UP)
        waitFor(PlaybackState.PLAYING)

        val activity = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        // Snooze finishes the activity and stops playback. It also removes the notification and
        // the stop alarm, and leaves exactly one wake-up alarm, 9 to 10 minutes ahead.
        activity.findViewById<View>(R.id.alarmSnooze).performClick()
        assertTrue(activity.isFinishing)
        waitFor(PlaybackState.INITIAL)
        assertNull(notifications.getNotification(NotificationHelper.ALARM_NOTIFICATION_ID))
        assertTrue(scheduled(Constants.ACTION_STOP).isEmpty())
        val snooze = scheduled(AlarmWakeUpManager.ACTION_WAKE_UP).single()
        assertTrue(snooze.triggerAtMs - System.currentTimeMillis() in 9 * 60_000L..10 * 60_000L)

        // The snoozed alarm fires like the first one and plays again.
        fire(snooze)
        waitFor(PlaybackState.PLAYING)
        // the notification's dismiss button
        val dismiss = notifications.getNotification(NotificationHelper.ALARM_NOTIFICATION_ID).actions[1]
        // Starting the activity with the dismiss action's intent ends playback and leaves no alarm
        // of any kind pending.
        Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(dismiss.actionIntent).savedIntent).setup()
        waitFor(PlaybackState.INITIAL)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun aReminderShowsItsTitleAndOpensTheApp() {
        // The reminder is set an hour ahead and fires through the same ACTION_WAKE_UP broadcast as
        // the alarm.
        AlarmWakeUpManager.getInstance().setReminder(System.currentTimeMillis() + 3_600_000, "Morning Drive starts", "With the news")
        fire(AlarmWakeUpManager.ACTION_WAKE_UP)

        val notification = notifications.getNotification(NotificationHelper.REMINDER_NOTIFICATION_ID)
        assertEquals("Morning Drive starts", shadowOf(notification).contentText)
        assertEquals(SplashActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // No service start is queued, so a reminder plays nothing.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aPlayerActionFromTheBackgroundGoesThroughTheReceiverToTheService() {
        served("od-relay.wav")
        val show = ShowModel(JSONObject().put("id", "relay").put("name", "Relay").put("streamUrl", server.baseUrl + "/uploads/od-relay.wav"))
        PlaybackServiceHelper.play(app, show)
        // Here play does not start the service directly. The wait ends once an alarm is pending,
        // and no service start has been queued.
        await { alarms.scheduledAlarms.firstOrNull() }
        assertNull(shadowOf(app).nextStartedService)

        // Firing the ACTION_PLAY alarm sends its broadcast to the receiver, and waitFor delivers
        // the service start that follows.
        fire(Constants.ACTION_PLAY)
        waitFor(PlaybackState.PLAYING)
        assertTrue(server.served.contains("od-relay.wav"))
    }
}
