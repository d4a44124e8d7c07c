package com.sollavo.core.alarm.worker

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.sollavo.core.alarm.AlarmReceiver
import com.sollavo.v2.utils.AlarmWakeUpManager

/**
 * The alarm as WorkManager work: its input, the alarm intent's extras, goes to AlarmReceiver as
 * an alarm broadcast.
 */
class AlarmWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val intent = Intent(applicationContext, AlarmReceiver::class.java).setAction(AlarmWakeUpManager.ACTION_WAKE_UP)
        // Only Boolean and String values are copied; others are dropped.
        inputData.keyValueMap.forEach { (key, value) ->
            when (value) {
                is Boolean -> intent.putExtra(key, value)
                is String -> intent.putExtra(key, value)
            }
        }
        applicationContext.sendBroadcast(intent)
        // Success once sent; sendBroadcast does not wait for the receiver.
        return Result.success()
    }
}
