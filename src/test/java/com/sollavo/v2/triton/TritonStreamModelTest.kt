/*
 * Tests the stream model that parsedModel fills. The tests cover the URL it builds on a success
 * status, its move to another server after each failure, the empty URL on a failed status, and its
 * store and restore through the preference settings.
 */
package com.sollavo.v2.triton

import com.sollavo.v2.common.PreferenceSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TritonStreamModelTest {

    private val settings = PreferenceSettings(RuntimeEnvironment.getApplication())

    /** One mount point "ROCK" with a "_SC" transport and two servers, as the stream's answer sets it up. */
    private fun parsedModel(statusCode: String) = TritonStreamModel(settings).apply {
        createMountPoint()
        setMount("ROCK")
        createStatus()
        createTransportWithSuffix("_SC")
        pushTransport()
        for ((host, port) in listOf("edge1.stream.test" to "80", "edge2.stream.test" to "8000")) {
            createServer()
            setServerIP(host)
            createPortWithType("http")
            setPortData(port)
            pushPort()
            pushServer()
        }
        pushMountPoint()
        // The result of setStatusCode becomes the success flag; in the tests below, "200" gives a
        // URL and "503" an empty one.
        isSuccessData = setStatusCode(statusCode)
    }

    private fun hostOf(url: String) = url.substringAfter("://").substringBefore("/")

    @Test
    fun theStreamUrlIsBuiltAndFailsOverToTheNextServer() {
        val model = parsedModel("200")
        val first = model.getStream()
        // The first URL uses edge2, the last server pushed. The mount and transport suffix are
        // joined in the path, and the lsid is 36 hex digits and dashes. The repeat call shows that
        // this id is kept.
        assertTrue(first, first.matches(Regex("http://edge2\\.stream\\.test:8000/ROCK_SC\\?lsid=app:[0-9a-f-]{36}")))
        assertEquals(first, model.getStream())

        val tried = mutableListOf(hostOf(first))
        repeat(3) {
            model.setStreamFailed()
            tried.add(hostOf(model.getStream()))
        }
        // each failure moves on to the next server; past the last, the transport starts the walk again
        assertEquals(listOf("edge2.stream.test:8000", "edge1.stream.test:80", "edge2.stream.test:8000", "edge1.stream.test:80"), tried)
    }

    @Test
    fun aFailedStatusGivesNoStream() {
        val model = parsedModel("503")
        assertEquals("", model.getStream())
    }

    @Test
    fun theModelIsStoredAndRestored() {
        val model = parsedModel("200")
        val url = model.getStream()
        model.storeModel()

        // A new model on the same settings must rebuild the identical URL, lsid included, with
        // both servers in push order.
        val restored = TritonStreamModel(settings)
        restored.restoreModel()
        assertEquals(url, restored.getStream())
        assertEquals("ROCK", restored.mountPoints.single().mount)
        assertEquals(listOf("edge1.stream.test", "edge2.stream.test"), restored.mountPoint!!.servers.map { it.ip })
    }
}
