/*
 * Routes incoming broadcasts either to the playback service or to alarm handling. Playback-control
 * actions are copied onto an explicit PlaybackService intent and started as a foreground service.
 * Other broadcasts are alarms: reminder alarms only post a notification, while wake-up alarms try
 * to switch to the alarm station, or else start the cached current show or fetch it with retries.
 * Playback starts only when nothing is already playing or buffering. The wake-up path then shows
 * the alarm notification, sets the volume, arms the stop timer and schedules the next alarm.
 */
package com.sollavo.core.alarm

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.sollavo.core.alarm.worker.AlarmWorker
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.ShowModel
import com.sollavo.core.notification.NotificationHelper
import com.sollavo.core.player.Constants
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.requests.CurrentShowRequest
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.activities.AlarmActivity
import com.sollavo.v2.activities.SplashActivity
import com.sollavo.v2.auto.StationSwitcher
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.utils.AlarmWakeUpManager
import com.sollavo.v2.utils.WakeLocker
import com.bralevio.v2.rc.R
import java.util.HashMap

class AlarmReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Total requests, counting the first: a request that keeps failing is retried four times,
         * each retry posted 5000 ms after the previous failure.
         */
        private const val SHOW_REQUEST_ATTEMPTS = 5
        private const val SHOW_REQUEST_RETRY_DELAY = 5000L
    }

    /**
     * Replaced on every onReceive; the handlers dereference it with !!, so they are only reached
     * through onReceive.
     */
    private var notificationHelper: NotificationHelper? = null

    /**
     * Uses STREAM_MUSIC with flags 0, so the volume changes without showing any volume UI.
     */
    private fun configAlarmVolume(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        val alarmVolume = PreferenceSettings.getInstance().readAlarmVolume(context)
        Logger.logD("AlarmReceiver: Set Alarm volume to $alarmVolume")
        audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, alarmVolume, 0)
    }

    private fun handleAlarmIntent(context: Context, intent: Intent) {
        // A missing extra defaults to false, so such intents take the wake-up path.
        val isReminderAlarm = intent.getBooleanExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, false)
        if (isReminderAlarm) {
            val title = intent.getStringExtra("TITLE_KEY")
            val message = intent.getStringExtra("MESSAGE_KEY")
            Logger.logD(String.format("Alarm received title [%s] message [%s]", title, message))
            // title!! throws if TITLE_KEY is absent; the message is only logged.
            notificationHelper!!.showAlarmNotification(title!!, SplashActivity::class.java, false)
        } else {
            Logger.logD("AlarmReceiver: now should launch the alarm activity")

            WakeLocker.getInstance().acquire(context)
            AlarmWakeUpManager.getInstance().setContext(context)

            // The listener is registered before startAlarm asks for the station switch, so the
            // switch callback has a handler when it fires.
            StationSwitcher.getInstance(null)
                    .setOnStationSwitchedListener {
                        Logger.logD("AlarmReceiver: Received current show after station switch.")
                        if (!isPlaying) {
                            Logger.logD("AlarmReceiver: Start play")
                            PlaybackServiceHelper.playLive(context, true)
                        }
                    }

            startAlarm(context)
        }
    }

    private fun handlePlaybackIntent(context: Context, intent: Intent) {
        Logger.logD("AlarmReceiver: This is a playback alarm. Probably app is in the background and it's Android 12+")
        val serviceIntent = Intent(context, PlaybackService::class.java)
        serviceIntent.action = intent.action
        if (intent.extras != null) {
            serviceIntent.putExtras(intent.extras!!)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        }
    }

    /**
     * Buffering counts as playing, so a stream that is still preparing is not started a second
     * time.
     */
    private val isPlaying: Boolean
        get() = PlaybackService.instance?.isPlaying() == true ||
                PlaybackServiceHelper.isPlaying() ||
                PlaybackServiceHelper.isBuffering()

    /**
     * attempt starts at 1. With SHOW_REQUEST_ATTEMPTS at 5, failures at attempts 1 to 4 schedule
     * the next request, and a failure at attempt 5 stops.
     */
    private fun requestForCurrentShow(context: Context, attempt: Int = 1) {
        CurrentShowRequest(SollavoDataStore.getInstance().currentStationId)
                .send(object : ModelRequest.ResponseHandler {
                    override fun onFailure(request: ModelRequest, error: Throwable, content: String?) {
                        Logger.logD("AlarmReceiver: Failed to receive current show. retry request")
                        // On failure the request is sent again after a delay, at most
                        // SHOW_REQUEST_ATTEMPTS times in all.
                        if (attempt < SHOW_REQUEST_ATTEMPTS) {
                            // Posted on the main looper, so the retry is sent from the main thread
                            // whatever thread reported the failure.
                            Handler(Looper.getMainLooper()).postDelayed({ requestForCurrentShow(context, attempt + 1) }, SHOW_REQUEST_RETRY_DELAY)
                        }
                    }

                    override fun onSuccess(request: ModelRequest, model: Model) {
                        Logger.logD("AlarmReceiver: Received current show")
                        // The cast throws ClassCastException if the response model is not a
                        // ShowModel.
                        SollavoDataStore.getInstance().currentShow = model as ShowModel
                        if (!isPlaying) {
                            Logger.logD("AlarmReceiver: Start Playing")
                            PlaybackServiceHelper.playLive(context, true)
                        }
                    }
                })
    }

    private fun startAlarm(context: Context) {
        // A true result leaves playback to the listener set in handleAlarmIntent. On false, the
        // cached current show is played, or it is fetched first if there is none.
        if (!StationSwitcher.getInstance(null)
                        .playSelectedStation(PreferenceSettings.getInstance().alarmsStation, true)) {
            if (SollavoDataStore.getInstance().currentShow != null) {
                if (!isPlaying) {
                    PlaybackServiceHelper.playLive(context, true)
                }
                Logger.logD("AlarmReceiver: Current show exists. Start Playing")
            } else {
                Logger.logD("AlarmReceiver: Current show not exists. Request for current show")
                requestForCurrentShow(context)
            }
        }

        // Shown whichever playback path ran; the current station name is formatted into the
        // localized alarm text.
        notificationHelper!!.showAlarmNotification(
                String.format(LocaleUtils.getInstance().getString(R.string.alarm_notification_text), SollavoDataStore.getInstance().currentStationName),
                AlarmActivity::class.java,
                true)
        configAlarmVolume(context)
        // Cleared before the stop timer is configured for this alarm.
        AlarmWakeUpManager.getInstance().prorogue = false
        AlarmWakeUpManager.getInstance().configureStopTimer()

        // When no further alarm gets scheduled, the stored alarm flag is reset, so the app records
        // that no alarm exists.
        if (!AlarmWakeUpManager.getInstance().setupNextAlarmIfNeed())
        {
            Logger.logD("AlarmReceiver: Next Alarm NOT exists. ")
            PreferenceSettings.getInstance().setAlarmExists(false)
        }
    }

    /**
     * Only these Constants actions count as playback actions; a null action is handled as an
     * alarm.
     */
    private fun isPlaybackAlarm(action: String?): Boolean {
        return action != null && (
                action == Constants.ACTION_RESUME ||
                        action == Constants.ACTION_SLEEPTIMER_START ||
                        action == Constants.ACTION_UNMUTE ||
                        action == Constants.ACTION_PAUSE ||
                        action == Constants.ACTION_MUTE ||
                        action == Constants.ACTION_SKIP_TO_NEXT ||
                        action == Constants.ACTION_PLAY ||
                        action == Constants.ACTION_STOP ||
                        action == Constants.ACTION_SLEEPTIMER_STOP ||
                        action == Constants.ACTION_SKIP_TO_PREVIOUS ||
                        action == Constants.ACTION_VOLUME_SET ||
                        action == Constants.ACTION_PREPARE
                )
    }

    /**
     * Copies every extra into WorkManager Data and enqueues a one-time AlarmWorker.
     * intent.extras!! throws when there are no extras. Values of types that Data does not accept
     * make the build throw, which is caught and printed.
     */
    private fun onHandleIntent(context: Context, intent: Intent) {
        val inputDataMap = HashMap<String, Any?>()
        for (key in intent.extras!!.keySet())
        {
            inputDataMap[key] = intent.extras!![key]
        }

        try {
            val inputData = Data.Builder().putAll(inputDataMap).build()
            val workRequest =
                        OneTimeWorkRequest.Builder(AlarmWorker::class.java).setInputData(inputData).build()
            WorkManager.getInstance(context).enqueue(workRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logger.logD("AlarmReceiver: onReceive has been called")

        notificationHelper = NotificationHelper(context)

        if (isPlaybackAlarm(intent.action)) {
            handlePlaybackIntent(context, intent)
        } else {
            handleAlarmIntent(context, intent)
        }

        // Sets the broadcast result to RESULT_OK, which goes back to the sender when the broadcast
        // is ordered.
        resultCode = Activity.RESULT_OK
    }
}
