package com.sollavo.core.player

import com.sollavo.ServerTest
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Tests that drive the running PlaybackService: the app has fetched its features, and the commands
 * that PlaybackServiceHelper starts reach the service as Android delivers them.
 */
abstract class PlaybackServiceTest : ServerTest() {

    protected val app get() = RuntimeEnvironment.getApplication()
    protected lateinit var service: ServiceController<PlaybackService>
    /**
     * Each delivered command gets a new start id, as Android gives.
     */
    private var startId = 0

    @Before
    fun createService() {
        // The helper keeps its last action between tests, so it is cleared before each one.
        PlaybackServiceHelper.setLastAction("")
        // the app fetched its features at its start
        SollavoDataStore.getInstance().fetchClientFeatures()
        await { SollavoDataStore.getInstance().clientFeatures }
        // Created only once features have arrived, as the app fetches them at its start.
        service = Robolectric.buildService(PlaybackService::class.java).create()
    }

    @After
    fun destroyService() {
        service.destroy()
    }

    /** Hands the commands that PlaybackServiceHelper started to the service, as Android does. */
    protected fun deliver() {
        while (true) {
            // Delivers every command queued so far, in order, and stops when none is left.
            val intent = shadowOf(app).nextStartedService ?: return
            service.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /**
     * Each poll delivers queued commands first, since the state changes only once the service
     * handles them.
     */
    protected fun waitFor(state: PlaybackState) = await {
        deliver()
        PlaybackServiceHelper.getPlaybackState().takeIf { it == state }
    }
}
