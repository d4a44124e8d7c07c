/*
 * Base for Robolectric tests that talk to the app's server. Before each test it clears the static
 * instance field of each listed singleton by reflection, resets SimulatedReceiver and the last
 * playback action, and turns off the play reminder. It then starts StubServer on the port of the
 * server_base_url string, serving files under stubs/server/data and taking uploads into a new
 * temporary directory. After each test it stops the server. Subclasses wait for asynchronous
 * results with await, which steps the main looper and its clock in 10 ms slices.
 */
package com.sollavo

import com.bralevio.v2.rc.R
import com.garnovik.GarnoVik
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.stubserver.StubServer
import com.sollavo.v2.auto.StationSwitcher
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.utils.FullPlayerUtils
import com.clockbyte.admobadapter.AdmobFetcherV3
import com.sollavo.v2.utils.AlarmWakeUpManager
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.utils.WakeLocker
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import com.google.android.gms.cast.framework.SimulatedReceiver
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/**
 * Runs the app's server stand-in where the server_base_url setting points, with fresh stores.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    lateinit var server: StubServer

    /**
     * Each listed class must declare a static field named exactly instance; otherwise
     * getDeclaredField or set throws, and every test fails before it begins.
     */
    @Before
    fun startServer() {
        // the stores are singletons, which outlive a test's Application
        listOf(GarnoVik::class.java, SollavoDataStore::class.java, AppConfigDataStore::class.java, PreferenceSettings::class.java, LocaleUtils::class.java,
                PlaybackDataStore::class.java, ShowsDownloadManager::class.java, StationSwitcher::class.java, AlarmWakeUpManager::class.java,
                WakeLocker::class.java, SpeechToTextUtil::class.java)
            .plus(listOf(FullPlayerUtils::class.java, ConnectionListener::class.java, AdmobFetcherV3::class.java))
            .forEach { type -> type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
        SimulatedReceiver.reset()
        PlaybackServiceHelper.setLastAction(null)
        // the main screen's reminder to play waits five minutes on a real timer: only GamesTest lets it ask
        PreferenceSettings.getInstance().setAskToPlay("{\"canAsk\":false}")
        // Only the port is read from the URL; the host and path are not used here.
        val port = URI(RuntimeEnvironment.getApplication().getString(R.string.server_base_url)).port
        // createTempDirectory makes a new directory on each call, so one test's uploads never show
        // up in another.
        server = StubServer.start(port, Paths.get("stubs/server/data"), Files.createTempDirectory("uploads"))
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Runs the main looper, with its clock going along, until the value arrives.
     */
    fun <T> await(seconds: Int = 10, value: () -> T?): T {
        // The deadline uses wall-clock time, because the looper's clock moves only as
        // idleMainLooper advances it.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Advancing 10 ms of looper time each pass makes delayed posts due, and the real sleep
            // below gives background threads, such as the server's, time to answer.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            value()?.let { return it }
            Thread.sleep(10)
        }
        fail("nothing arrived in $seconds s")
        // fail always throws; this line only gives the function a value of type T, since Kotlin
        // does not know fail never returns.
        throw AssertionError()
    }
}
