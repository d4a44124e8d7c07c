/*
 * Plays shows through PlaybackServiceHelper against the running PlaybackService and the test
 * server. It covers on-demand and live streams, seeking, resuming from a saved position, timers,
 * next and previous, lost connectivity, the media browser, casting, prerolls and analytics
 * reports. Each stream is the same generated WAV copied under a new name, so server.served shows
 * which stream was fetched. The helper's commands take effect only when deliver or waitFor passes
 * the started intents to the service, so each wait that expects a change calls deliver inside its
 * block.
 */
package com.sollavo.core.player

import android.net.Uri
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.ShowModel
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.utils.ServerLogHelper
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import android.app.Activity
import android.net.ConnectivityManager
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.SimulatedReceiver
import com.sollavo.core.player.playback.PlayerType
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import com.sollavo.core.player.playback.PlaybackManager
import androidx.media.BrowserResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

@Config(shadows = [PacedAudioTrack::class])
class PlaybackTest : PlaybackServiceTest() {

    companion object {
        /**
         * An hour of an 8-bit mono tone: Robolectric's AudioTrack takes sound as fast as it is
         * written, so a show lasts minutes of the test's clock, not an hour.
         */
        val episode: File by lazy {
            // 8000 frames a second for 3600 seconds gives 28,800,000 data bytes, at one byte per
            // 8-bit mono frame.
            val rate = 8000
            val seconds = 3600
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            // Builds a standard 44-byte PCM WAV header. The RIFF size is 36 plus the data size.
            // The 16-byte fmt chunk holds format 1, one channel, 8000 Hz, 8000 bytes a second, a
            // block align of 1 and 8 bits. The data chunk's size comes last.
            header.put("RIFF".toByteArray()).putInt(36 + rate * seconds).put("WAVEfmt ".toByteArray())
                    .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
                    .put("data".toByteArray()).putInt(rate * seconds)
            // One second of a 440 Hz sine wave centred on 128, the midpoint of unsigned 8-bit
            // samples, with an amplitude of 60. The same second is written 3600 times below.
            val second = ByteArray(rate) { (128 + 60 * Math.sin(it * 2 * Math.PI * 440 / rate)).toInt().toByte() }
            // lazy builds the file on first use, and deleteOnExit removes it when the JVM ends.
            File.createTempFile("episode", ".wav").apply {
                deleteOnExit()
                outputStream().buffered().use { out ->
                    out.write(header.array())
                    repeat(seconds) { out.write(second) }
                }
            }
        }
    }

    /**
     * The live flag sets both isLive and endless, so every live show here is also endless.
     */
    private fun show(id: String, url: String, live: Boolean) =
            ShowModel(JSONObject().put("id", id).put("name", "Show $id").put("streamUrl", url).put("isLive", live).put("endless", live))

    /** The episode as a stream of the stand-in server. */
    private fun served(name: String): String {
        // Returns the URL under which the test server serves this copy.
        episode.copyTo(server.uploadDir.resolve(name).toFile(), overwrite = true)
        return server.baseUrl + "/uploads/" + name
    }

    /**
     * The played show is set in the store before the play command is sent. A source, when given,
     * names the posts list that next and previous walk.
     */
    private fun play(show: ShowModel, source: String? = null) {
        PlaybackDataStore.getInstance().setPlayedShow(show)
        if (source != null) PlaybackServiceHelper.play(app, show, source) else PlaybackServiceHelper.play(app, show)
        waitFor(PlaybackState.PLAYING)
    }

    @Test
    fun anOnDemandShowPlaysPausesResumesSeeksAndStops() {
        play(show("od1", served("od1.wav"), false))
        await { PlaybackServiceHelper.getPosition().takeIf { it > 200 } }

        PlaybackServiceHelper.pause(app)
        waitFor(PlaybackState.PAUSED)
        PlaybackServiceHelper.resume(app)
        waitFor(PlaybackState.PLAYING)

        // setPosition is called on the service instance directly, not sent as a command, so this
        // wait needs no deliver.
        PlaybackService.instance!!.setPosition(600_000)
        await { PlaybackServiceHelper.getPosition().takeIf { it >= 600_000 } }

        PlaybackServiceHelper.stop(app)
        waitFor(PlaybackState.INITIAL)
        // The first play log the server received carries ACTION_PLAY.
        assertEquals("ACTION_PLAY", server.playLogs.first().getString("action"))
    }

    @Test
    fun aLiveStreamFromTheServerChangesItsUrl() {
        val live = show("live1", served("live1.wav"), true)
        play(live)
        // Exactly one stream has been fetched so far: the first live one.
        assertEquals(listOf("live1.wav"), server.served)

        PlaybackServiceHelper.changePlayedShow(app, ServerLogHelper.PlayAction.ACTION_PLAY, show("live2", served("live2.wav"), true))
        // changePlayedShow is a command, so the wait's block delivers it. The wait ends once
        // live2.wav has been fetched.
        await { deliver(); server.served.takeIf { "live2.wav" in it } }
        waitFor(PlaybackState.PLAYING)
        // Changing the show also sent an onPlay request to the server.
        assertTrue(server.requests.any { it.getString("type") == "onPlay" })
    }

    @Test
    fun anOnDemandShowResumesWhereItWasLeft() {
        val show = show("od2", served("od2.wav"), false)
        play(show)
        PlaybackService.instance!!.setPosition(900_000)
        await { PlaybackServiceHelper.getPosition().takeIf { it >= 900_000 } }
        PlaybackServiceHelper.pause(app)
        waitFor(PlaybackState.PAUSED)
        // Pausing saved the position under the show's stream URL.
        val saved = PreferenceSettings.getInstance().getShowPosition(show.streamUrl)
        assertTrue(saved >= 900_000)
        PlaybackServiceHelper.stop(app)
        waitFor(PlaybackState.INITIAL)

        play(show)
        // Playing the same show again starts at or after the saved position.
        assertTrue(PlaybackServiceHelper.getPosition() >= saved)
    }

    @Test
    fun theSleepTimerStopsPlayback() {
        play(show("live3", served("live3.wav"), true))
        PlaybackServiceHelper.startSleepTimer(app, 300)
        // The sleep timer ends playback by itself: waitFor reaches INITIAL without any stop being
        // sent.
        waitFor(PlaybackState.INITIAL)
    }

    @Test
    fun nextAndPreviousWalkThePodcastsOfTheSource() {
        val store = SollavoDataStore.getInstance()
        store.getPosts(PostsModel.Type.PODCASTS, "rock-talk", false)
        // The first getPosts starts the fetch. The call repeated inside the wait returns the posts
        // once that fetch has filled them.
        val shows = await { store.getPosts(PostsModel.Type.PODCASTS, "rock-talk", false).posts.takeIf { it.isNotEmpty() } }.map { it.show }
        // Each show's stream file name is served, so that every show in the list can be fetched.
        shows.forEach { served(it.streamUrl.substringAfterLast('/')) }
        // Passing rock-talk as the source ties next and previous to that podcast list.
        play(shows[0], "rock-talk")

        PlaybackServiceHelper.nextButtonPressed(app)
        // The wait ends once the last file fetched belongs to the second show, which means next
        // moved one step forward.
        await { deliver(); server.served.takeIf { shows[1].streamUrl.endsWith(it.last()) } }
        assertEquals(shows[1].name, PlaybackDataStore.getInstance().playedShow.name)
        waitFor(PlaybackState.PLAYING)

        PlaybackServiceHelper.previousButtonPressed(app)
        await { deliver(); server.served.takeIf { shows[0].streamUrl.endsWith(it.last()) } }
        assertEquals(shows[0].name, PlaybackDataStore.getInstance().playedShow.name)
    }

    @Test
    fun aPausedLiveStreamStopsByItselfAfterThirtySeconds() {
        play(show("live4", served("live4.wav"), true))
        PlaybackServiceHelper.pause(app)
        waitFor(PlaybackState.PAUSED)
        Thread.sleep(25_000)
        assertEquals(PlaybackState.PAUSED, PlaybackServiceHelper.getPlaybackState())
        // After 25 seconds of real time the live stream is still paused. Within this further wait
        // it reaches INITIAL, which fits a stop at about thirty seconds.
        await(15) { deliver(); PlaybackServiceHelper.getPlaybackState().takeIf { it == PlaybackState.INITIAL } }
    }

    @Test
    fun aLostConnectionIsReportedAndPlaybackGoesOnWhenItComesBack() {
        play(show("live5", served("live5.wav"), true))
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network, the service moves to LOADING and broadcasts that state.
        connectivity.setActiveNetworkInfo(null)
        waitFor(PlaybackState.LOADING)
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == Constants.MESSAGE_PLAYBACK_STATE_CHANGED &&
                    it.getSerializableExtra(Constants.PLAYBACK_STATE_EXTRA_KEY) == PlaybackState.LOADING
        })
        // Restoring the saved NetworkInfo brings playback back to PLAYING.
        connectivity.setActiveNetworkInfo(network)
        waitFor(PlaybackState.PLAYING)
    }

    @Test
    fun theMediaBrowserListsStationsAndPodcastsAndSearches() {
        val store = SollavoDataStore.getInstance()
        store.getPosts(PostsModel.Type.PODCASTS, "", false)
        // Podcasts for the empty source are fetched first, so the podcasts node below has items to
        // list.
        await { store.getPosts(PostsModel.Type.PODCASTS, "", false).posts.takeIf { it.isNotEmpty() } }
        val playbackService = service.get()
        // onGetRoot and onLoadChildren are called directly on the service object.
        val root = playbackService.onGetRoot("com.example.car", 1, null)
        assertEquals(Constants.MEDIA_ID_ROOT, root.rootId)

        val children = BrowserResult<MediaBrowserCompat.MediaItem>()
        playbackService.onLoadChildren(root.rootId, children)
        // The root lists a browsable podcasts node first, then one playable item per station, 101
        // and 102.
        assertEquals(listOf("podcasts", "station/101", "station/102"), children.items.map { it.mediaId })
        assertTrue(children.items[0].isBrowsable)
        assertTrue(children.items[1].isPlayable)

        val podcasts = BrowserResult<MediaBrowserCompat.MediaItem>()
        playbackService.onLoadChildren("podcasts", podcasts)
        assertTrue(podcasts.items.size >= 4)

        val found = BrowserResult<MediaBrowserCompat.MediaItem>()
        playbackService.onSearch("jazz", null, found)
        // Searching for jazz finds station 102 and leaves out station 101.
        assertTrue(found.items.any { it.mediaId == "station/102" })
        assertTrue(found.items.none { it.mediaId == "station/101" })
    }

    @Test
    fun aStationPickedInTheMediaBrowserPlaysItsShowOnAir() {
        served("live-102.wav")
        // Robolectric's media session passes no controller's command on: the car's reaches the session's callback
        val manager = PlaybackService::class.java.getDeclaredField("playbackManager\$delegate").apply { isAccessible = true }.get(service.get()) as Lazy<*>
        // sessionCallback is also read by reflection, so renaming either field breaks this test. A
        // station media id plays that station's show on air, here for station 102.
        val callback = PlaybackManager::class.java.getDeclaredField("sessionCallback").apply { isAccessible = true }.get(manager.value)
        (callback as MediaSessionCompat.Callback).onPlayFromMediaId("station/102", null)
        waitFor(PlaybackState.PLAYING)
        assertEquals("102", PlaybackDataStore.getInstance().playedShow.getJSON().getString("stationId"))
        assertTrue(server.served.contains("live-102.wav"))

        // a podcast picked there is the played show
        val store = SollavoDataStore.getInstance()
        store.getPosts(PostsModel.Type.PODCASTS, "", false)
        val post = await { store.getPosts(PostsModel.Type.PODCASTS, "", false).posts.lastOrNull() }
        // A post media id is post/ followed by the post's identifier. The check after it has no
        // wait, so the played show is already set when the call returns.
        callback.onPlayFromMediaId("post/" + post.identifier, null)
        assertEquals(post.show!!.streamUrl, PlaybackDataStore.getInstance().playedShow.streamUrl)
    }

    @Test
    fun aShowCastAndThenDisconnectedGoesOnWhereTheReceiverLeftIt() {
        // A plain activity is set up before each cast test connects the receiver.
        Robolectric.buildActivity(Activity::class.java).setup()
        val show = show("cast2", served("cast2.wav"), false)
        play(show)
        SimulatedReceiver.connect(app)
        // Connecting moves playback to the receiver. The wait delivers commands until the
        // receiver's content is this show's stream URL.
        await { deliver(); SimulatedReceiver.contentId().takeIf { it == show.streamUrl } }
        waitFor(PlaybackState.PLAYING)
        PlaybackService.instance!!.setPosition(900_000)
        PlaybackServiceHelper.pause(app)
        waitFor(PlaybackState.PAUSED)
        SimulatedReceiver.disconnect(app)
        // The position is set, playback is paused, and then the receiver disconnects. The wait
        // ends once the receiver reports that it is not connected.
        await { deliver(); SimulatedReceiver.isConnected().takeIf { !it } }

        play(show)
        // Playing again locally starts at or after 900000, the position the receiver left.
        assertTrue(PlaybackServiceHelper.getPosition() >= 900_000)
    }

    @Test
    fun theShowIsCastToTheReceiverAndControlledThere() {
        Robolectric.buildActivity(Activity::class.java).setup()
        val show = show("cast1", served("cast1.wav"), false)
        play(show)
        SimulatedReceiver.connect(app)
        await { deliver(); SimulatedReceiver.contentId().takeIf { it == show.streamUrl } }
        waitFor(PlaybackState.PLAYING)
        // While the receiver is connected, the service uses the cast player.
        assertEquals(PlayerType.CAST_PLAYER, PlaybackService.instance!!.getPlayerType())

        PlaybackServiceHelper.pause(app)
        // The pause reaches the receiver, whose player state turns to paused before the test
        // checks the service's state.
        await { deliver(); SimulatedReceiver.playerState().takeIf { it == MediaStatus.PLAYER_STATE_PAUSED } }
        waitFor(PlaybackState.PAUSED)
    }

    @Test
    fun theNextShowCastStillFollowsTheReceiver() {
        Robolectric.buildActivity(Activity::class.java).setup()
        val first = show("cast3", served("cast3.wav"), false)
        play(first)
        SimulatedReceiver.connect(app)
        await { deliver(); SimulatedReceiver.contentId().takeIf { it == first.streamUrl } }
        waitFor(PlaybackState.PLAYING)
        // the cast player stops the first show and loads the next
        val next = show("cast4", served("cast4.wav"), false)
        play(next)
        // There is no deliver before this check, because the waitFor inside play already delivered
        // the load.
        assertEquals(next.streamUrl, SimulatedReceiver.contentId())
        SimulatedReceiver.finishPlayback()
        // When the receiver reports that playback has finished, the service goes to PAUSED.
        waitFor(PlaybackState.PAUSED)
    }

    @Test
    fun onlyTheRunningServiceAnswersTheCastDevice() {
        Robolectric.buildActivity(Activity::class.java).setup()
        // the service ran before and was stopped
        service.destroy()
        // A fresh service replaces the destroyed one. Since the field is reassigned, @After
        // destroys this new service.
        service = Robolectric.buildService(PlaybackService::class.java).create()
        play(show("cast5", served("cast5.wav"), false))
        SimulatedReceiver.connect(app)
        // One second of looper time lets the cast connection's callbacks run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // generateSequence keeps reading started services until nextStartedService gives null,
        // which drains the queue. Exactly one of them is a play command.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertEquals(1, started.count { it.action == Constants.ACTION_PLAY })
    }

    @Test
    fun theShowOnAirPlayedAfterItsPrerollWhileAStreamPlaysIsThePlayedShow() {
        play(show("live6", served("live6.wav"), true))
        val onAir = show("live7", served("live7.wav"), true)
        SollavoDataStore.getInstance().currentShow = onAir
        // The show on air is set in the store before playLive starts the preroll. Right after the
        // call, the played show is already the show on air.
        PlaybackServiceHelper.playLive(app, PrerollModel(JSONObject().put("audioUrl", served("preroll7.wav"))))
        assertEquals(onAir, PlaybackDataStore.getInstance().playedShow)
        // The server then receives a play log naming the show on air.
        await { server.playLogs.firstOrNull { it.getString("action") == "ACTION_PLAY" && it.optString("showName") == "Show live7" } }
    }

    @Test
    fun theAudioAnalyticsReportsReachTheServer() {
        // A file URI plays the episode directly, without going through the server.
        play(show("od3", Uri.fromFile(episode).toString(), false))
        PlaybackServiceHelper.pause(app)
        waitFor(PlaybackState.PAUSED)
        val reports = await { server.analyticsReports.takeIf { it.size >= 2 } }
        assertEquals(listOf("play", "pause"), reports.map { it.getJSONObject("body").getString("event") })
        assertEquals("sdk-key-42", reports[0].getString("apiKey"))
        // At least two analytics reports arrive, play and then pause, and the first carries the
        // API key and the app's package name.
        assertEquals(app.packageName, reports[0].getString("packageName"))
        // each report names the show that plays
        assertTrue(reports[0].getJSONObject("body").getJSONArray("data").toString().contains("\"Show od3\""))
    }
}
