/*
 * Shows a prompt inviting the user to play a game, five minutes after scheduling, if a stored JSON
 * preference with canAsk and askDate allows it. Construction calls startTimer, which checks the
 * preference and schedules a Timer task that posts showDialog to the main looper. Declining writes
 * canAsk false, which blocks later prompts, and dealloc clears the available flag so a pending
 * task shows nothing.
 */
package com.sollavo.v2.dialogs.game

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.v2.common.PreferenceSettings
import com.bralevio.v2.rc.R
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

class GameReminderDialog(
    private val context: Context,
    private val preferenceSettings: PreferenceSettings,
    private val clickListener: GameDialogClickListener
) {

    private var dialog: AlertDialog? = null
    private var gameTimer: Timer? = null
    private var available = true

    init {
        startTimer()
    }

    /**
     * The stored string must parse as JSON or the JSONObject constructor throws. Both dates are
     * cut to midnight so only calendar days are compared, and a missing askDate counts as today.
     * Calendar.compareTo yields -1, 0 or 1, so an ask date of yesterday (-1) or today (0) passes
     * while a future day (1) fails.
     */
    private fun canShowDialog(): Boolean {
        val askJsonString = preferenceSettings.askToPlay()
        val askJson = JSONObject(askJsonString)
        val canAsk = askJson.optBoolean("canAsk", true)
        val date = askJson.optLong("askDate", System.currentTimeMillis())
        val calendarAskDate = Calendar.getInstance()
        calendarAskDate.timeInMillis = date
        calendarAskDate.set(Calendar.HOUR_OF_DAY, 0)
        calendarAskDate.set(Calendar.MINUTE, 0)
        calendarAskDate.set(Calendar.SECOND, 0)
        calendarAskDate.set(Calendar.MILLISECOND, 0)
        val currentCalendar = Calendar.getInstance()
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0)
        currentCalendar.set(Calendar.MINUTE, 0)
        currentCalendar.set(Calendar.SECOND, 0)
        currentCalendar.set(Calendar.MILLISECOND, 0)
        return canAsk && calendarAskDate.compareTo(currentCalendar) in -1..0
    }

    private fun showDialog() {
        // Checked when the posted task runs, so calling dealloc after scheduling still suppresses
        // the prompt.
        if (!available) return
        val title = LocaleUtils.getInstance().getString(R.string.game_dialog_message)
        val positiveButton = LocaleUtils.getInstance().getString(R.string.game_dialog_positive)
        val negativeButton = LocaleUtils.getInstance().getString(R.string.game_dialog_negative)
        dialog = AlertDialog.Builder(context, R.style.SimpleDialogTheme)
            .setTitle(title)
            .setPositiveButton(positiveButton) { _, _ ->
                clickListener.onPositiveClick()
            }
            .setNegativeButton(negativeButton) { _, _ ->
                try {
                    val json = JSONObject()
                    json.put("askDate", 0)
                    json.put("canAsk", false)
                    preferenceSettings.setAskToPlay(json.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.create()
        // The dialog is still built while the app is in the background, but it is shown only in
        // the foreground.
        if (!SollavoApplication.isAppBackground()) {
            dialog?.show()
        }
    }

    fun cancelTimer() {
        gameTimer?.cancel()
        gameTimer?.purge()
        gameTimer = null
    }

    fun startTimer() {
        if (canShowDialog()) {
            // Clearing any earlier timer first leaves at most one prompt scheduled.
            cancelTimer()
            if (gameTimer == null) {
                gameTimer = Timer()
                val timerTask: TimerTask = object : TimerTask() {
                    override fun run() {
                        // TimerTask.run executes on the Timer's own thread, so the dialog work is
                        // moved to the main thread.
                        Handler(Looper.getMainLooper()).post {
                            showDialog()
                        }
                    }
                }
                // 5 minutes = 300 seconds = 300000 milliseconds
                gameTimer?.schedule(
                    timerTask,
                    300000
                )
            }
        }
    }

    fun dealloc() {
        available = false
    }

    interface GameDialogClickListener {
        fun onPositiveClick()
    }
}
