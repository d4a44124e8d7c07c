/*
 * Writes the message to a file in the app's cache directory, then passes that file's path, the
 * email and the message to a REPORT FilesUploader. Its listener turns the outcome of the upload
 * into true or false on responseLiveData, which observers read.
 */
package com.sollavo.v2.presenters.repository

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollavo.core.requests.FilesUploader
import okhttp3.Response
import java.io.File

/**
 * Sends a problem report: the user's message, as a file and as the complaint details, through
 * FilesUploader's REPORT upload.
 */
class ReportProblemRepository(private val context: Context) {
    private val _responseLiveData = MutableLiveData<Boolean>()
    val responseLiveData: LiveData<Boolean>
        get() = _responseLiveData

    fun sendReport(email: String, message: String) {
        val report = File(context.cacheDir, REPORT_FILE_NAME)
        report.writeText(message)
        FilesUploader(FilesUploader.Type.REPORT, object : FilesUploader.OnResponseListener {
            override fun onSuccess(response: Response) {
                // Closed before the result is posted: only the fact of success is used, and
                // closing frees the response's resources.
                response.close()
                _responseLiveData.postValue(true)
            }

            override fun onFailure() {
                _responseLiveData.postValue(false)
            }
        }).sendReport(report.path, email, message)
    }

    companion object {
        private const val REPORT_FILE_NAME = "problem_report.txt"
    }
}
