/*
 * Holds the report-problem screen's state: email validation results and an elapsed tick count,
 * both published as LiveData, plus a pass-through to the repository for sending and its response.
 * The timer ticks on its own background thread, while validation runs on the caller's thread.
 */
package com.sollavo.v2.models

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollavo.v2.presenters.repository.ReportProblemRepository
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

class ReportProblemViewModel(private val reportRepository: ReportProblemRepository) {
    private val _emailLiveData = MutableLiveData<MatchEmailResult>()
    private val _timeLiveData = MutableLiveData<Long>()
    val responseLiveData: LiveData<Boolean>
        get() = reportRepository.responseLiveData

    private lateinit var timer: Timer
    /**
     * Ticks since the first start; nothing here resets it, so a restart continues counting.
     */
    private var timerCount: Long = 0

    enum class MatchEmailResult {
        VALID,
        INVALID,
        EMPTY,
    }

    fun sendReport(email: String, message: String){
        reportRepository.sendReport(email, message)
    }


    fun startTimer(){
        timer = Timer()
        val timerTask:TimerTask = object : TimerTask(){
            override fun run() {
                // postValue, since the task runs on the Timer's background thread; the value is
                // posted before the increment, giving 0, 1, 2 and so on.
                _timeLiveData.postValue(timerCount)
                timerCount += 1
            }
        }
        // First run has no delay, then one every 500 ms.
        timer.schedule(timerTask, 0, 500)
    }

    fun stopTimer() {
        // Nothing to stop if the timer was never started
        if (::timer.isInitialized) {
            timer.run {
                purge()
                // A cancelled Timer cannot be rescheduled, which is why startTimer creates a new
                // one.
                cancel()
            }
        }
    }

    fun getEmailLivData() : LiveData<MatchEmailResult> = _emailLiveData
    fun getTimeLivData() : LiveData<Long> = _timeLiveData

    fun validateEmail(email: String) {
        if (TextUtils.isEmpty(email)) {
            // Setting .value needs the main thread, so callers must validate from there.
            _emailLiveData.value = MatchEmailResult.EMPTY
        } else {
            val pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")
            val matcher = pattern.matcher(email)
            _emailLiveData.value = if (matcher.find()) MatchEmailResult.VALID else MatchEmailResult.INVALID
        }
    }

}
