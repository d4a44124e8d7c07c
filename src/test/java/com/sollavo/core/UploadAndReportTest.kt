/*
 * Checks uploads made through FilesUploader, a report request that times out, and the
 * report-a-problem view model, all against the server that ServerTest runs. Each upload test waits
 * on a Result listener, then inspects server.uploads, which holds the fields recorded for each
 * upload, and the stored file where there is one. The station is set to 101 before every test
 * because a recorded upload carries the current station id. Two tests stop the server first, so
 * that their requests fail.
 */
package com.sollavo.core

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.garnovik.GarnoVik
import com.garnovik.GarnoVikConfig
import com.garnovik.network.CustomGSONPostRequest
import com.sollavo.ServerTest
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.requests.FilesUploader
import com.sollavo.v2.models.ReportProblemViewModel
import com.sollavo.v2.models.ReportProblemViewModel.MatchEmailResult
import com.sollavo.v2.presenters.repository.ReportProblemRepository
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File
import java.io.SequenceInputStream
import java.net.ServerSocket
import java.net.URI

class UploadAndReportTest : ServerTest() {

    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun pickStation() {
        SollavoDataStore.getInstance().setCurrentStationId("101")
    }

    /**
     * Written by the uploader's callbacks and read by the test thread as it polls, so volatile
     * makes each write visible to that thread.
     */
    private class Result : FilesUploader.OnResponseListener {
        @Volatile var body: String? = null
        @Volatile var failed = false
        /**
         * The body is read inside the callback because an OkHttp response body can only be read
         * once. For an image upload, the body is the URL of the stored image.
         */
        override fun onSuccess(response: Response) { body = response.body!!.string() }
        override fun onFailure() { failed = true }
    }

    @Test
    fun aVoiceRecordIsUploadedWithItsTitle() {
        // The content includes a zero byte and a CR LF pair. assertArrayEquals below compares the
        // stored copy with these exact bytes.
        val record = File(context.cacheDir, "shout.mp3").apply { writeBytes(byteArrayOf(1, 2, 3, 0, 13, 10)) }
        val result = Result()
        FilesUploader(FilesUploader.Type.RECORD, result).sendRecord(record.path, "Hello Rock")
        await { result.body }
        val upload = server.uploads.single()
        // For a RECORD upload, the server recorded the type as shoutout.
        assertEquals("shoutout", upload["type"])
        assertEquals("Hello Rock", upload["title"])
        assertEquals("101", upload["stationid"])
        // storedName is the file name, under uploadDir, that the server gave this upload.
        assertArrayEquals(record.readBytes(), server.uploadDir.resolve(upload["storedName"]!!).toFile().readBytes())
    }

    @Test
    fun aProfileImageComesBackAsItsUrl() {
        // The values 0 to 299 are truncated to bytes, so each position holds a known value.
        val image = ByteArray(300) { it.toByte() }
        // a provider's stream, which has only part of the image available at first
        val uri = Uri.parse("content://media/external/images/media/7")
        // The second stream reads bytes 100 to 299, because ByteArrayInputStream takes an offset
        // and then a length.
        shadowOf(context.contentResolver).registerInputStream(uri,
            SequenceInputStream(ByteArrayInputStream(image, 0, 100), ByteArrayInputStream(image, 100, 200)))
        val result = Result()
        FilesUploader(FilesUploader.Type.EMAIL_IMAGE, result).sendBitmap(uri, "user-7")
        val url = await { result.body }
        assertEquals("user-7", server.uploads.single()["user_id"])
        // The URL in the body is fetched and must give back all 300 bytes in order, so the upload
        // read past the first part of the stream.
        val served = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.bytes()
        assertArrayEquals(image, served)
    }

    @Test
    fun anAnalyticsReportThatGetsNoAnswerFails() {
        server.stop()
        GarnoVik.init(context, GarnoVikConfig())
        // the reports' port takes the connection and never answers
        ServerSocket(URI(GarnoVik.getReportsBaseUrl()).port).use {
            var error: VolleyError? = null
            // A queue of its own with no cache. start launches its threads, and stop below ends
            // them.
            val queue = RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() }
            // Only the error callback sets error, so a success would leave it null.
            queue.add(CustomGSONPostRequest<Any>("report", GarnoVikConfig(), "{}", Any::class.java, {}, { error = it }))
            // A connection that opens but never gets a reply surfaces as Volley's TimeoutError.
            // The argument to await sets this wait's own limit.
            assertTrue(await(20) { error } is TimeoutError)
            queue.stop()
        }
    }

    @Test
    fun anUnreachableServerIsAFailure() {
        server.stop()
        val result = Result()
        val record = File(context.cacheDir, "late.mp3").apply { writeText("x") }
        // The server is stopped, so this upload can only end in onFailure.
        FilesUploader(FilesUploader.Type.RECORD, result).sendRecord(record.path, "")
        // takeIf turns false into null, so the wait ends only once onFailure has set the flag.
        await { result.failed.takeIf { it } }
    }

    @Test
    fun aProblemReportIsCheckedTimedAndSent() {
        val viewModel = ReportProblemViewModel(ReportProblemRepository(context))
        viewModel.validateEmail("")
        assertEquals(MatchEmailResult.EMPTY, viewModel.getEmailLivData().value)
        viewModel.validateEmail("not an address")
        assertEquals(MatchEmailResult.INVALID, viewModel.getEmailLivData().value)
        viewModel.validateEmail("listener@example.com")
        // validateEmail reports through LiveData. An empty string, text that is not an address and
        // a well-formed address each give a different result.
        assertEquals(MatchEmailResult.VALID, viewModel.getEmailLivData().value)

        viewModel.startTimer()
        // Waits until the timer's value reaches at least 2. stopTimer then ends it before the
        // report is sent.
        await { viewModel.getTimeLivData().value?.takeIf { it >= 2 } }
        viewModel.stopTimer()

        viewModel.sendReport("listener@example.com", "The stream stops at night")
        // responseLiveData stays null until the send ends, and the assertion needs true.
        assertTrue(await { viewModel.responseLiveData.value })
        val upload = server.uploads.single()
        assertEquals("logReport", upload["type"])
        assertEquals("listener@example.com", upload["email"])
        assertEquals("The stream stops at night", upload["complaintDetails"])
        // deviceDetails holds JSON text that names the logReport type again.
        assertTrue(upload["deviceDetails"]!!.contains("\"type\":\"logReport\""))
        // Unlike a voice record, a problem report sends no title field.
        assertFalse(upload.containsKey("title"))
    }
}
