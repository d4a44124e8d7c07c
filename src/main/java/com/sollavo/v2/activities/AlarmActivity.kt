/*
 * onCreate wires the two buttons and then handles the action of the launching intent; onNewIntent
 * does the same for later intents. Snooze and dismiss share one path in handle. After
 * AlarmWakeUpManager acts, playback stops, the alarm notification is cancelled, the wake lock is
 * released and the screen closes. The station and show names are read again in each onResume.
 */
package com.sollavo.v2.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.notification.NotificationHelper
import com.sollavo.core.player.Constants
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.v2.utils.AlarmWakeUpManager
import com.sollavo.v2.utils.WakeLocker

/**
 * The screen the alarm notification opens, over the lock screen: the station and show playing,
 * with snooze and dismiss. Opened with Constants.ACTION_SNOOZE or ACTION_DISMISS (the
 * notification's buttons) it does that at once.
 */
class AlarmActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        setContentView(R.layout.activity_alarm)
        findViewById<Button>(R.id.alarmSnooze).setOnClickListener { handle(Constants.ACTION_SNOOZE) }
        findViewById<Button>(R.id.alarmDismiss).setOnClickListener { handle(Constants.ACTION_DISMISS) }
        // A plain launch carries some other action, so handle returns false and the screen stays
        // open.
        handle(intent.action)
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.alarmStation).text = SollavoDataStore.getInstance().currentStationName
        // With no played show the text is null, and the TextView shows nothing.
        findViewById<TextView>(R.id.alarmShow).text = PlaybackDataStore.getInstance().playedShow?.name
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent.action)
    }

    /**
     * Returns true only when the action was snooze or dismiss; the callers here ignore the result.
     */
    private fun handle(action: String?): Boolean {
        when (action) {
            Constants.ACTION_SNOOZE -> AlarmWakeUpManager.getInstance().snooze()
            Constants.ACTION_DISMISS -> AlarmWakeUpManager.getInstance().dismiss()
            else -> return false
        }
        // These steps follow either action and run before finish closes the screen.
        PlaybackServiceHelper.stop(this)
        NotificationHelper(this).cancelAlarmNotification()
        WakeLocker.getInstance().release()
        finish()
        return true
    }
}
