/*
 * End-to-end Robolectric tests of the expanded player screen, run against the test server from
 * ServerTest. Each test puts audio files in the server's upload directory and opens the main
 * screen with its tile feed. It then starts playback with a tile tap, a hero tap, the mini player
 * or a spoken command, and follows each started activity into a new ExpandedPlayerActivity through
 * next(). PlaybackService is not started by Android here. deliver() builds one service per test
 * and passes it every intent that PlaybackServiceHelper has started, and destroyService tears it
 * down after the test. Asynchronous results are polled with await, whose block returns null until
 * the awaited value is ready.
 */
package com.sollavo.v2

import android.app.Activity
import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.WebViewYouTubePlayer
import com.sollavo.ServerTest
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Rating
import com.sollavo.core.player.Constants
import com.sollavo.core.player.PacedAudioTrack
import com.sollavo.core.player.PlaybackTest
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.v2.activities.ExpandedPlayerActivity
import com.sollavo.v2.activities.MainActivity
import com.sollavo.v2.activities.PremiumPodcastsActivity
import com.sollavo.v2.common.PreferenceSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar

/**
 * PacedAudioTrack is installed as a Robolectric shadow for every test in this class.
 */
@Config(shadows = [PacedAudioTrack::class])
class ExpandedPlayerTest : ServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = SollavoDataStore.getInstance()
    private var service: ServiceController<PlaybackService>? = null
    /**
     * Grows by one with each delivered command, so start ids stay distinct within a test.
     */
    private var startId = 0

    @Before
    fun freshPlayback() {
        // PlaybackServiceHelper is reached through its class, not through a test instance, so its
        // last action is reset before each test.
        PlaybackServiceHelper.setLastAction("")
    }

    @After
    fun destroyService() {
        service?.destroy()
    }

    /** Hands the commands that PlaybackServiceHelper started to the service, as Android does. */
    private fun deliver() {
        // The service is created only once per test. Later calls reuse the same controller and
        // only deliver commands.
        val running = service ?: Robolectric.buildService(PlaybackService::class.java).create().also { service = it }
        while (true) {
            // Drains the started-service queue. Each intent is consumed once, so a command is
            // never delivered twice.
            val intent = shadowOf(app).nextStartedService ?: return
            running.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** The first command also starts the service, which takes a while on a busy machine. */
    private fun waitFor(state: PlaybackState) = await(30) {
        // Commands can be queued while waiting, so each poll delivers them before reading the
        // state.
        deliver()
        PlaybackServiceHelper.getPlaybackState().takeIf { it == state }
    }

    /**
     * The position comes from PlaybackServiceHelper; the speed checks below treat it as
     * milliseconds.
     */
    private fun position() = PlaybackServiceHelper.getPosition()

    /**
     * Copies the audio file into the server's upload directory under the given name, replacing any
     * earlier copy. By default this is PlaybackTest's episode.
     */
    private fun serve(name: String, file: File = PlaybackTest.episode) = file.copyTo(server.uploadDir.resolve(name).toFile(), overwrite = true)

    /** The main screen, with its tiles feed shown. */
    private fun main(): ActivityController<MainActivity> {
        // The main screen reads the client features, so they are fetched and awaited before the
        // activity is built.
        store.fetchClientFeatures()
        await { store.clientFeatures }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        val list = controller.get().findViewById<RecyclerView>(R.id.homeList)
        // Each poll measures and lays the list out at 1080 by 1920 itself. The wait ends once the
        // adapter holds more than one item.
        await { list.measure(1080, 1920); list.layout(0, 0, 1080, 1920); list.adapter?.takeIf { it.itemCount > 1 } }
        return controller
    }

    /**
     * Searches every related tile of the filled feed sections. first throws if no tile has the id,
     * which fails the test.
     */
    private fun tile(id: String) = store.tilesFeed.getFilledSections().flatMap { it.relatedTiles }.first { it.id == id }

    /** Opens the next screen the given one started; the given one goes to the background. */
    private fun next(from: ActivityController<out Activity>): ActivityController<ExpandedPlayerActivity> {
        // Only an ExpandedPlayerActivity may have been started. Pausing and stopping the caller
        // mirrors it moving to the background.
        val intent = shadowOf(from.get()).nextStartedActivity
        assertEquals(ExpandedPlayerActivity::class.java.name, intent.component!!.className)
        from.pause().stop()
        return Robolectric.buildActivity(ExpandedPlayerActivity::class.java, intent).setup().visible()
    }

    /** The on-demand episode of the first tile, playing, in the expanded player opened from the mini player. */
    private fun episodeFromTheMiniPlayer(play: Boolean): ExpandedPlayerActivity {
        // Tile t1's episode must be on the server before it is tapped.
        serve("episode-p5.wav")
        val main = main()
        main.get().onTileClick(tile("t1"), 0, null)
        // Without play, the screen opens before playback has been driven.
        if (play) waitFor(PlaybackState.PLAYING)
        main.get().findViewById<View>(R.id.miniPlayer).performClick()
        return next(main).get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Taps the voice button and answers as the recognizer does. */
    private fun say(activity: Activity, vararg heard: String) {
        // The voice button must be visible before it is tapped. Otherwise the recognizer would not
        // be asked.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.voiceButton).visibility)
        activity.click(R.id.voiceButton)
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        // The heard phrases go back as the recognizer's result list, in the given order.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(*heard)))
        ShadowLooper.idleMainLooper()
    }

    /**
     * The looper runs on each poll so the command handling can start the service.
     */
    private fun startedService() = await { ShadowLooper.idleMainLooper(); shadowOf(app).nextStartedService }

    @Test
    fun anEpisodeFromTheMainScreenPlaysPausesSeeksAndChangesSpeed() {
        val player = episodeFromTheMiniPlayer(play = true)
        // The hero shows the name of the episode on tile t1.
        assertEquals("Rock Talk: Episode 12", player.text(R.id.hero_title))
        // While playing, the play button offers Pause. When paused, it shows Play.
        assertEquals("Pause", player.text(R.id.expandedPlay))

        player.click(R.id.expandedPlay)
        waitFor(PlaybackState.PAUSED)
        assertEquals("Play", player.text(R.id.expandedPlay))
        player.click(R.id.expandedPlay)
        waitFor(PlaybackState.PLAYING)

        val before = position()
        // Forward moves the position at least 30 s past where it was.
        player.click(R.id.expandedForward)
        await { position().takeIf { it >= before + 30_000 } }
        player.click(R.id.expandedBackward)
        // One step back brings it under 10 s past the earlier position.
        await { position().takeIf { it < before + 10_000 } }
        // not before the start
        player.click(R.id.expandedBackward)
        // A second step back stops at the start, landing within the first 5 s instead of going
        // negative.
        await { position().takeIf { it in 0..5_000 } }

        // Three taps on the speed button bring it to 2x.
        repeat(3) { player.click(R.id.expandedSpeed) }
        assertEquals("2x", player.text(R.id.expandedSpeed))
        val from = position()
        val since = SystemClock.uptimeMillis()
        // At 2x, 6,000 ms of position need about 3,000 ms of uptime, so the 4,500 ms bound below
        // holds only if the speed took effect.
        await { position().takeIf { it >= from + 6_000 } }
        // at normal speed six seconds of the show take six seconds
        assertTrue(SystemClock.uptimeMillis() - since < 4_500)
    }

    @Test
    fun theEpisodeIsRatedDownloadedRemovedAndShared() {
        val player = episodeFromTheMiniPlayer(play = false)
        // Taken before any tap, so the rating and download checks use this show's identifier.
        val show = PlaybackDataStore.getInstance().playedShow
        player.click(R.id.expandedLike)
        assertEquals("You like this show", player.text(R.id.expandedRating))
        player.click(R.id.expandedDislike)
        assertEquals("You don't like this show", player.text(R.id.expandedRating))
        // Only the last choice is stored: dislike replaced the earlier like.
        assertEquals(Rating.DISLIKE, PreferenceSettings.getInstance().getShowRating(show.identifier))

        player.click(R.id.expandedDownload)
        // The label changes to Downloaded only when the download has finished, so the file length
        // is checked after it.
        await { player.text(R.id.expandedDownload).takeIf { it == "Downloaded" } }
        val file = ShowsDownloadManager.getInstance(app).getFile(show)
        assertEquals(PlaybackTest.episode.length(), file.length())
        // a downloaded show is removed once the user confirms
        player.click(R.id.expandedDownload)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the confirmation, the label goes back to Download and the file is gone.
        await { player.text(R.id.expandedDownload).takeIf { it == "Download" } }
        assertFalse(file.exists())

        player.click(R.id.expandedShare)
        // Sharing starts a chooser on the application. The share intent sits inside it as
        // EXTRA_INTENT, and its text must name the episode.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Rock Talk: Episode 12"))
    }

    @Test
    fun aDownloadThatFailsIsReportedAndLeavesNoFile() {
        // the episode is not on the server
        val player = episodeFromTheMiniPlayer(play = false)
        // The file is removed after the player has opened but before the download is tapped.
        server.uploadDir.resolve("episode-p5.wav").toFile().delete()
        player.click(R.id.expandedDownload)
        // A failed download is reported with this toast.
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "The show could not be downloaded" } }
        // The label goes back to Download, and no partial file is left behind.
        assertEquals("Download", player.text(R.id.expandedDownload))
        assertFalse(ShowsDownloadManager.getInstance(app).getFile(PlaybackDataStore.getInstance().playedShow).exists())
    }

    @Test
    fun theShowOnAirGetsAReminderAtItsNextStartUntilItIsRemoved() {
        val main = main()
        // Waits until the data store knows which show is on air.
        val onAir = await { store.currentShow }
        main.get().findViewById<View>(R.id.miniPlayer).performClick()
        val player = next(main).get()
        // a live show's hero names the song it plays
        val song = store.playingSongs?.currentSong
        // Shows the song title when the show is live and a current song is known. Otherwise it
        // shows the show's name.
        assertEquals(if (onAir.isLive && song != null) song.title else onAir.name, player.text(R.id.hero_title))
        // seeking and downloads are for on-demand shows
        assertEquals(View.GONE, player.findViewById<View>(R.id.expandedForward).visibility)
        // Both the forward button and the download button are hidden for this show.
        assertEquals(View.GONE, player.findViewById<View>(R.id.expandedDownload).visibility)

        assertEquals("Remind me", player.text(R.id.expandedReminder))
        // The first tap sets the reminder and the label turns to Reminder set. A second tap
        // removes it.
        player.click(R.id.expandedReminder)
        await { player.text(R.id.expandedReminder).takeIf { it == "Reminder set" } }
        // The show's identifier is stored among the saved reminders.
        assertTrue(PreferenceSettings.getInstance().reminders.contains(onAir.identifier))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single fails unless exactly one alarm is scheduled.
        val reminder = alarms.scheduledAlarms.single()
        val time = Calendar.getInstance().apply { timeInMillis = reminder.triggerAtMs }
        // The alarm's local hour and minute, zero-padded as HH:mm, must equal the show's
        // startTime. For example, 9:05 is formatted as 09:05.
        assertEquals(onAir.getJSON().getString("startTime"), "%02d:%02d".format(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)))
        // The alarm falls within the next 86,400,000 ms, which is 24 hours: the next start, not a
        // past one.
        assertTrue(reminder.triggerAtMs in System.currentTimeMillis()..System.currentTimeMillis() + 86_400_000)
        // The alarm's intent carries the show's name under TITLE_KEY.
        assertEquals(onAir.name, shadowOf(reminder.operation).savedIntent.getStringExtra("TITLE_KEY"))

        player.click(R.id.expandedReminder)
        await { player.text(R.id.expandedReminder).takeIf { it == "Remind me" } }
        // Removing the reminder also cancels its alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun theFullRadioAppOpensItsMainScreenAndMarksItsStationAFavourite() {
        // the build that lists every station
        AppConfigDataStore::class.java.getDeclaredField("instance").apply { isAccessible = true }
                .set(null, object : AppConfigDataStore() { override fun isFullSollavoRadioApp() = true })
        // The AppConfigDataStore singleton is swapped by reflection for a subclass, so the full
        // radio app check returns true.
        val main = main()
        main.get().findViewById<View>(R.id.miniPlayer).performClick()
        val player = next(main).get()
        val favorite = player.findViewById<View>(R.id.expandedFavorite)
        assertEquals(View.VISIBLE, favorite.visibility)
        // the stored mark arrives from a coroutine
        Thread.sleep(200)
        // Runs what the coroutine posted to the main thread before the favourite state is read.
        ShadowLooper.idleMainLooper()
        assertFalse(favorite.isSelected)
        player.click(R.id.expandedFavorite)
        // The tap selects the button at once and stores the current station as a favourite.
        assertTrue(favorite.isSelected)
        assertTrue(PreferenceSettings.getInstance().isFavoriteStation(store.currentStationId))
    }

    @Test
    fun aShowStartedWhileAnotherPlaysIsThePlayedShow() {
        serve("episode-p5.wav")
        serve("episode-p6.wav")
        // A 2-second tone serves as the preroll for the later spoken request.
        serve("preroll-rock.wav", tone(2))
        val main = main()
        main.get().onTileClick(tile("t1"), 0, null)
        waitFor(PlaybackState.PLAYING)
        main.get().onTileClick(tile("t2"), 1, null)
        // Tapping t2 while t1 plays changes the played show immediately, with no command delivered
        // first.
        assertEquals("Rock Talk: Episode 11", PlaybackDataStore.getInstance().playedShow?.name)
        // an episode of the expanded player's playlist, while another plays
        say(main.get(), "play rock talk episode 11")
        // The spoken request opens an expanded player whose playlist is checked below.
        val player = next(main)
        waitFor(PlaybackState.PLAYING)
        val list = player.get().findViewById<RecyclerView>(R.id.expandedPlaylist)
        // Lays the playlist out on each poll until its first row has a view holder.
        val first = await { list.measure(1080, 1920); list.layout(0, 0, 1080, 1920); list.findViewHolderForAdapterPosition(0) }
        first.itemView.performClick()
        // The tapped row opens another expanded player, which shows Episode 12.
        val episode = next(player).get()
        assertEquals("Rock Talk: Episode 12", episode.text(R.id.hero_title))
        // Commands are delivered until the new screen's button shows Pause, that is, until
        // playback has resumed.
        await { deliver(); episode.text(R.id.expandedPlay).takeIf { it == "Pause" } }
    }

    @Test
    fun aVoiceCommandIsHeardWhileTheRecognizerPausedTheScreen() {
        val main = main()
        main.get().click(R.id.voiceButton)
        // The recognizer request that the tap started.
        val asked = shadowOf(main.get()).nextStartedActivityForResult
        // Android pauses the screen while the recognizer is in front and answers before it resumes
        main.pause()
        // The result arrives while the screen is paused, before it resumes.
        shadowOf(main.get()).receiveResult(asked.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("stop")))
        main.resume()
        // The stop command is still carried out after the resume.
        assertEquals(Constants.ACTION_STOP, startedService().action)
    }

    @Test
    fun aCommandHeardOnAScreenOpenedBeforeTheFeaturesIsLeftAlone() {
        // the screen asked for commands before the features said the client has voice
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The features arrive only after the screen has been set up.
        store.fetchClientFeatures()
        await { store.clientFeatures }
        main.pause().resume()
        // Neither the known command nor the unknown one may start the service.
        say(main.get(), "stop")
        say(main.get(), "sing a song")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aVideoTileOpensItsYouTubeVideo() {
        val main = main()
        // Tile t5 is the video tile.
        main.get().onTileClick(tile("t5"), 0, null)
        val player = next(main).get()
        assertEquals("Studio session: The Night Shift", player.text(R.id.expandedVideoTitle))
        val frame = player.findViewById<ViewGroup>(R.id.expandedVideo)
        // Depth-first search of the view tree for the first WebViewYouTubePlayer. It returns null
        // if there is none.
        fun find(view: View): WebViewYouTubePlayer? = view as? WebViewYouTubePlayer
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val web = find(frame)!!
        // the player starts once Android tells it the network is there
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Runs the broadcast's receivers before the bridge is signalled.
        ShadowLooper.idleMainLooper()
        // the player's page tells the app it is ready, as the YouTube iframe API does
        val bridge = shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        // Both signals are sent, the API-ready signal first and then player-ready, before the
        // video loads.
        bridge.sendYouTubeIFrameAPIReady()
        bridge.sendReady()
        // Polls until the last URL loaded into the web view is the loadVideo call.
        await { ShadowLooper.idleMainLooper(); shadowOf(web).lastLoadedUrl?.takeIf { it.startsWith("javascript:loadVideo") } }
        // The load call names the video id of tile t5 in quotes.
        assertTrue(shadowOf(web).lastLoadedUrl.contains("'SollavoT5vd'"))
    }

    /** A WAV tone of the given seconds. */
    private fun tone(seconds: Int): File {
        // Builds a 44-byte RIFF/WAVE header for 8-bit mono PCM at 8,000 Hz: fmt size 16, format 1,
        // 1 channel, byte rate 8,000, block align 1. The data size is rate times seconds, and the
        // RIFF size is 36 plus that. For 2 s: 16,000 data bytes, RIFF size 16,036, file 16,044
        // bytes.
        val rate = 8000
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + rate * seconds).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
                .put("data".toByteArray()).putInt(rate * seconds)
        // The temp file is deleted when the JVM exits.
        return File.createTempFile("tone", ".wav").apply {
            deleteOnExit()
            // Unsigned 8-bit samples centred on 128 with an amplitude of 60, so they range from 68
            // to 188. A step of 0.3 rad per sample at 8,000 Hz gives about 382 Hz.
            writeBytes(header.array() + ByteArray(rate * seconds) { (128 + 60 * Math.sin(it * 0.3)).toInt().toByte() })
        }
    }

    @Test
    fun aSpokenShowOpensInThePlayerAfterItsPreroll() {
        serve("episode-p6.wav")
        serve("preroll-rock.wav", tone(2))
        val main = main()
        say(main.get(), "play rock talk episode 11")
        val player = next(main).get()
        // The hero names the requested episode even before the preroll is over.
        assertEquals("Rock Talk: Episode 11", player.text(R.id.hero_title))
        val preroll = player.findViewById<View>(R.id.expandedPreroll)
        // While the preroll view is visible, only the preroll file has been requested.
        await { deliver(); preroll.visibility.takeIf { it == View.VISIBLE && server.served.isNotEmpty() } }
        assertEquals(listOf("preroll-rock.wav"), server.served)
        // When the preroll view hides, the episode has been requested as the second file.
        await { deliver(); preroll.visibility.takeIf { it == View.GONE && server.served.size == 2 } }
        assertEquals("episode-p6.wav", server.served.last())
    }

    @Test
    fun theLiveTileAndTheShowOnAirPlayTheStationsStream() {
        serve("live-101.wav")
        serve("preroll-101.wav", tone(2))
        val main = main()
        main.get().onTileClick(tile("t3"), 0, null)
        // Tile t3 requests the live stream file exactly once.
        await { deliver(); server.served.takeIf { it == listOf("live-101.wav") } }
        // the show on air of the hour, after its preroll if it has one
        main.get().onHeroClick(await { store.currentShow }, null)
        // Allows up to 30 for the hero tap's playback to request the stream a second time.
        await(30) { deliver(); server.served.takeIf { it.count { name -> name == "live-101.wav" } == 2 } }
    }

    @Test
    fun voiceCommandsPlayLiveStopWalkTheShowsResumeAndOpenAndClosePages() {
        serve("episode-p5.wav")
        serve("episode-p6.wav")
        val main = main()
        val onAir = await { store.currentShow }
        say(main.get(), "play live")
        // "play live" starts the service with the on-air show's stream URL.
        assertEquals(onAir.streamUrl, startedService().getStringExtra(Constants.STREAM_URL_KEY))
        say(main.get(), "stop")
        assertEquals(Constants.ACTION_STOP, startedService().action)
        say(main.get(), "sing a song")
        // A phrase that matches no command only shows this toast.
        assertEquals(app.getString(R.string.voice_command_bad_request), ShadowToast.getTextOfLatestToast())

        say(main.get(), "play rock talk episode 12")
        val controller = next(main)
        val player = controller.get()
        waitFor(PlaybackState.PLAYING)
        // an episode is paused, not stopped, from its player
        say(player, "stop")
        // A stop heard on the player screen pauses the episode rather than stopping it.
        waitFor(PlaybackState.PAUSED)
        // the recognizer may hear a word with a capital
        say(player, "Resume")
        // "Resume" is still recognised with its capital letter.
        waitFor(PlaybackState.PLAYING)
        say(player, "Next")
        // "Next" moves to Episode 11, and "Previous" then goes back to Episode 12.
        await { deliver(); PlaybackDataStore.getInstance().playedShow.name.takeIf { it == "Rock Talk: Episode 11" } }
        say(player, "Previous")
        await { deliver(); PlaybackDataStore.getInstance().playedShow.name.takeIf { it == "Rock Talk: Episode 12" } }

        say(player, "open page premium podcasts")
        val page = shadowOf(player).nextStartedActivity
        assertEquals(PremiumPodcastsActivity::class.java.name, page.component!!.className)
        // The command's page name opens PremiumPodcastsActivity with this list source.
        assertEquals("backstage-premium", page.getStringExtra("PREMIUM_LIST_SOURCE_KEY"))
        say(player, "close page")
        // "close page" finishes the player screen.
        assertTrue(player.isFinishing)
    }
}
