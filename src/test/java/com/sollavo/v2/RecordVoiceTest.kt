/*
 * Drives the voice message screen under Robolectric. Each test opens it through the main screen's
 * menu, then clicks the record, edit, play and send controls. It checks the button state, the hint
 * and clock texts, and the PCM, WAV and MP3 files at the shared base path in the cache directory.
 * The setup feeds the shadow microphone a sine wave paced by wall-clock time and makes the shadow
 * media player report a WAV's duration from its file length, so clock texts follow real elapsed
 * time. openFromMainScreen sets the controller and screen fields and must run before any view
 * helper; teardown destroys a screen that was built and restores the time zone one test changes.
 */
package com.sollavo.v2

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralevio.v2.rc.R
import com.google.android.material.textfield.TextInputEditText
import com.sollavo.ServerTest
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.v2.activities.MainActivity
import com.sollavo.v2.activities.RecordVoiceActivity
import com.sollavo.v2.view.visualizer.RecordButton.RecordState
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.TimeZone
import kotlin.math.sin

/**
 * The voice message screen, opened from the main screen's menu; the microphone is a 440 Hz tone
 * that arrives at its sample rate.
 */
class RecordVoiceTest : ServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One stem names every file the screen writes for a take: the helpers append .pcm and .wav,
     * and the send test checks .mp3.
     */
    private val base get() = File(app.cacheDir, "voice_message").path
    /**
     * Set only by openFromMainScreen; closeScreen checks isInitialized so a test that fails before
     * opening does not crash in teardown.
     */
    private lateinit var controller: ActivityController<RecordVoiceActivity>
    private lateinit var screen: RecordVoiceActivity
    /**
     * Captured when the test instance is built, before any test changes the default, so
     * closeScreen can put the original back.
     */
    private val zone = TimeZone.getDefault()

    /**
     * Runs before each test. The microphone source hands out only the samples due at 44100 per
     * second since it was created, as 16-bit little-endian mono bytes, so the recording clock and
     * the PCM length track real time. The media player reports a WAV's length in milliseconds as
     * its data bytes over 88.2, which is 44100 two-byte samples per 1000 ms.
     */
    @Before
    fun microphoneAndSpeaker() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Captured once, when the source object is built, so every read measures elapsed time
            // from the same point.
            val start = System.nanoTime()
            var sent = 0L

            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Worked example: after 0.5 s, due is 22050 samples. With a 4096-byte buffer (2048
                // samples) and sent at 0, sent jumps to 22050 - 2048 = 20002, and the read returns
                // 2048 samples, which is 4096 bytes.
                val due = (System.nanoTime() - start) * 44100 / 1_000_000_000
                // what nobody read is gone, as with a microphone
                sent = maxOf(sent, due - size / 2)
                // Never more than the buffer holds. When nothing is due yet, this is zero or less,
                // so the read sleeps briefly and returns 0 bytes instead of spinning.
                val samples = minOf(size / 2L, due - sent).toInt()
                if (samples <= 0) Thread.sleep(5)
                for (i in 0 until samples) {
                    // The sine is computed from the absolute sample index, so consecutive reads
                    // join without a phase jump; the low byte is written first.
                    val v = (8000 * sin(2 * Math.PI * 440 * (sent + i) / 44100)).toInt()
                    data[offset + 2 * i] = v.toByte()
                    data[offset + 2 * i + 1] = (v shr 8).toByte()
                }
                // maxOf keeps a non-positive count from moving sent backwards or from giving a
                // negative byte total.
                sent += maxOf(samples, 0)
                return maxOf(samples, 0) * 2
            }
        })
        // the speaker: a WAV plays for as long as its data lasts
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(((File(base + ".wav").length() - 44) / 88.2).toInt(), 0) }
        // Every test starts with station id 101 set in the shared data store.
        SollavoDataStore.getInstance().setCurrentStationId("101")
    }

    /**
     * Pausing, stopping and destroying through the controller runs the screen's lifecycle
     * callbacks in order. A screen already destroyed is skipped.
     */
    @After
    fun closeScreen() {
        // the recorder stops with the screen
        if (::controller.isInitialized && !screen.isDestroyed) controller.pause().stop().destroy()
        TimeZone.setDefault(zone)
    }

    /**
     * Opens the recorder the way a user does. It grants RECORD_AUDIO unless told not to and waits
     * for the client features to load from the server. It then has the main screen fill a fresh
     * menu, checks that the record item is visible and selects it, and builds RecordVoiceActivity
     * from the intent the main screen started.
     */
    private fun openFromMainScreen(grantMicrophone: Boolean = true) {
        if (grantMicrophone) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        SollavoDataStore.getInstance().fetchClientFeatures()
        // The block gives null until the data store holds client features, so the menu is built
        // only after they have loaded.
        await { SollavoDataStore.getInstance().clientFeatures }
        val mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainScreen.get()
        // Filling a menu built here lets the test find the item by id and pass it straight to
        // onOptionsItemSelected.
        val menu = MenuBuilder(main)
        main.onCreateOptionsMenu(menu)
        val item = menu.findItem(R.id.menuRecordVoice)
        assertTrue(item.isVisible)
        main.onOptionsItemSelected(item)
        val intent = shadowOf(main).nextStartedActivity
        // visible() makes the window visible, so clicks behave as on screen and the visualizer's
        // width is available to the trim test.
        controller = Robolectric.buildActivity(RecordVoiceActivity::class.java, intent).setup().visible()
        screen = controller.get()
        // The main screen is paused and stopped, so only the recorder is in the foreground.
        mainScreen.pause().stop()
    }

    private fun view(id: Int) = screen.findViewById<View>(id)
    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** Records until the clock shows that many seconds, then pauses; gives the take's PCM. */
    private fun record(seconds: Int): ByteArray {
        view(R.id.record_button).performClick()
        // The clock reads 00:SS, so seconds must stay below 60; for 1 it waits for "00:01". The
        // second click pauses rather than stops, and after a resume the PCM file holds every
        // earlier take as well.
        await { text(R.id.record_time).takeIf { it == "00:%02d".format(seconds) } }
        view(R.id.record_button).performClick()
        assertEquals(RecordState.RECORD_PAUSED, screen.buttonState)
        return File("$base.pcm").readBytes()
    }

    /**
     * Sends a press one pixel right of the marker's x and a move by the given offset, both at y 10
     * with zero event times; no release follows.
     */
    private fun drag(marker: Int, by: Float) {
        val v = view(marker)
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.x + 1, 10f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, v.x + 1 + by, 10f, 0))
    }

    /**
     * The cast fails if the latest dialog is not an AndroidX AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks a dialog button, then drains the main looper so the click handler and anything it
     * posts run before the next assertion.
     */
    private fun answer(button: Int) {
        latestDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aMessageIsRecordedPausedResumedAndPlayedBack() {
        openFromMainScreen()
        assertEquals(app.getString(R.string.record_header_initial), text(R.id.record_header))
        val first = record(1)
        // The WAV is the PCM behind the standard 44-byte WAV header.
        assertEquals(44L + first.size, File("$base.wav").length())
        assertEquals(app.getString(R.string.record_resume), text(R.id.record_button_hint))

        // resuming appends to the take
        val take = record(2)
        // Recording on to 00:02 after a pause at 00:01 must grow the file, with the first take's
        // bytes kept as its prefix.
        assertTrue(take.size > first.size)
        assertArrayEquals(first, take.copyOf(first.size))
        // the player has the whole take
        await { text(R.id.record_time).takeIf { it == "00:00 / 00:0${Math.round(take.size / 88200f)}" } }

        // The player's total on the clock above is the take's bytes over 88200 (44100 two-byte
        // samples a second), rounded to whole seconds: a 2 s take shows 00:02.
        view(R.id.record_play_revert).performClick()
        val looper = shadowOf(Looper.getMainLooper())
        // while it plays, the time text is redrawn on every turn of the looper: turns one at a time
        repeat(1000) { if (text(R.id.record_play_revert_hint) == app.getString(R.string.record_play)) looper.runOneTask() }
        // Fails if 1000 single tasks were not enough for playback to start and the hint to change.
        assertEquals(app.getString(R.string.record_stop), text(R.id.record_play_revert_hint))
        // A second click on the same control stops playback and restores the play hint.
        view(R.id.record_play_revert).performClick()
        assertEquals(app.getString(R.string.record_play), text(R.id.record_play_revert_hint))
    }

    @Test
    fun theClockGivesEachFieldUnderTenItsLeadingZero() {
        // the recording clock counts from 00:00 in a zone half an hour off the hour too
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        // the take plays back as a message of 1:06
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(66_000, 0) }
        openFromMainScreen()
        record(1)
        // The take lasts one second, but the media player reports 66000 ms, so the total field
        // should read 01:06.
        view(R.id.record_play_revert).performClick()
        val looper = shadowOf(Looper.getMainLooper())
        repeat(1000) { if (text(R.id.record_play_revert_hint) == app.getString(R.string.record_play)) looper.runOneTask() }
        // Advancing the shadow clock by 15 s moves the player's position; the loop then runs
        // single tasks until the clock text catches up, or 1000 have run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
        repeat(1000) { if (text(R.id.record_time) != "00:15 / 01:06") looper.runOneTask() }
        // Both fields are minutes and seconds padded to two digits, with no hour or zone offset
        // added, even in a zone that is half an hour off the hour.
        assertEquals("00:15 / 01:06", text(R.id.record_time))
    }

    @Test
    fun aTrimKeepsThePartBetweenTheMarkersOrIsReverted() {
        openFromMainScreen()
        val take = record(2)
        // Edit moves the screen to PAUSED_EDIT, shows the markers and turns the play control into
        // revert.
        view(R.id.record_edit_apply).performClick()
        assertEquals(RecordState.PAUSED_EDIT, screen.buttonState)
        assertEquals(View.VISIBLE, view(R.id.record_left_marker).visibility)
        assertEquals(app.getString(R.string.record_revert), text(R.id.record_play_revert_hint))
        // The drag distance is a quarter of the visualizer's width from each side, which leaves
        // the middle half selected.
        val width = view(R.id.record_visualizer).width
        drag(R.id.record_left_marker, width / 4f)
        drag(R.id.record_right_marker, -width / 4f)

        // reverted: the take stays
        view(R.id.record_play_revert).performClick()
        // Confirming the revert dialog leaves the PCM exactly as recorded and brings back the edit
        // hint.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertArrayEquals(take, File("$base.pcm").readBytes())
        assertEquals(app.getString(R.string.record_edit), text(R.id.record_edit_apply_hint))

        view(R.id.record_edit_apply).performClick()
        drag(R.id.record_left_marker, width / 4f)
        drag(R.id.record_right_marker, -width / 4f)
        // The second click on the edit control applies the cut.
        view(R.id.record_edit_apply).performClick()
        val kept = File("$base.pcm").readBytes()
        // The start is a quarter of the take, rounded to an even byte count so it lands on a
        // 16-bit sample boundary. For a 176400-byte take: 176400 / 4 / 2 = 22050, so start is
        // 44100.
        val start = Math.round(take.size / 4f / 2) * 2
        // The kept length is about half the take, within 2% of the take's size.
        assertEquals(take.size / 2f, kept.size.toFloat(), take.size * 0.02f)
        // The kept bytes must be that exact run of the take, byte for byte.
        assertArrayEquals(take.copyOfRange(start, start + kept.size), kept)
        // The WAV is rewritten for the cut, with its header in front.
        assertEquals(44L + kept.size, File("$base.wav").length())
        // Applying a cut leaves edit mode and returns to RECORD_PAUSED.
        assertEquals(RecordState.RECORD_PAUSED, screen.buttonState)
    }

    @Test
    fun theCutPreviewLetsItsAudioTrackGo() {
        openFromMainScreen()
        record(1)
        view(R.id.record_edit_apply).performClick()
        // Collects every AudioTrack that receives data. The set is locked because the listener may
        // run on the thread that writes the audio.
        val tracks = mutableSetOf<AudioTrack>()
        ShadowAudioTrack.addAudioDataListener { track, _, _ -> synchronized(tracks) { tracks += track } }
        // In edit mode, the record button plays the selected cut.
        view(R.id.record_button).performClick()
        assertEquals(RecordState.PLAYING_EDIT, screen.buttonState)
        // Waits for the preview to end on its own.
        await { (screen.buttonState == RecordState.PAUSED_EDIT).takeIf { it } }
        // Exactly one track was written to. After the preview ended, its state is
        // STATE_UNINITIALIZED, which is what AudioTrack reports after release.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, synchronized(tracks) { tracks.single() }.state)
    }

    @Test
    fun aPauseAfterAFocusLossHoldsWhenTheFocusComesBack() {
        openFromMainScreen()
        view(R.id.record_button).performClick()
        await { text(R.id.record_time).takeIf { it == "00:01" } }
        // The listener comes from the last focus request the screen made to the AudioManager, that
        // is, the one made when recording started.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // a call takes the focus for a while, and recording goes on when it is back
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(RecordState.RECORD_PAUSED, screen.buttonState)
        // Regaining the focus after a transient loss resumes recording.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(RecordState.RECORDING, screen.buttonState)
        // the listener's own pause holds
        view(R.id.record_button).performClick()
        // After a pause chosen with the button, a later gain does not restart recording.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(RecordState.RECORD_PAUSED, screen.buttonState)
    }

    @Test
    fun aMessageIsSentAsMp3WithItsText() {
        openFromMainScreen()
        val take = record(2)
        view(R.id.record_send).performClick()
        val dialog = latestDialog()
        dialog.findViewById<TextInputEditText>(R.id.message_to_send)!!.setText("Play some Zeppelin")
        // The counter shows the characters typed over a limit of 50; the typed message is 18
        // characters long.
        assertEquals("18/50", dialog.findViewById<TextView>(R.id.characters_counter)!!.text.toString())
        answer(DialogInterface.BUTTON_POSITIVE)

        // The upload reaches the server asynchronously; the first one the server records is taken.
        val upload = await { server.uploads.firstOrNull() }
        assertEquals("shoutout", upload["type"])
        assertEquals("Play some Zeppelin", upload["title"])
        val mp3 = server.uploadDir.resolve(upload["storedName"]!!).toFile().readBytes()
        // MPEG-1 layer III frames, about 64 kbit/s for the take's length
        assertEquals(0xFF, mp3[0].toInt() and 0xFF)
        // The mask ignores the lowest bit of the second byte, so either value of that bit passes.
        assertEquals(0xFA, mp3[1].toInt() and 0xFE)
        // Worked example: at about 8000 bytes a second, a 2 s take of 176400 bytes gives 176400 /
        // 88200 * 8000 = 16000 bytes, with 3000 bytes of slack either way.
        assertEquals(take.size / 88200f * 8000, mp3.size.toFloat(), 3000f)
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.record_upload_success) } }
        // the files go and the screen starts again
        await(5) { (screen.buttonState == RecordState.INITIAL).takeIf { it } }
        assertFalse(File("$base.pcm").exists() || File("$base.mp3").exists())
    }

    @Test
    fun aFailedUploadIsReportedAndTheMessageKept() {
        openFromMainScreen()
        record(1)
        // Stopping the server before sending makes the upload fail.
        server.stop()
        view(R.id.record_send).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.record_upload_failed) } }
        // The take is kept: the screen stays paused on it and its PCM file remains.
        assertEquals(RecordState.RECORD_PAUSED, screen.buttonState)
        assertTrue(File("$base.pcm").exists())
    }

    @Test
    fun aDeniedMicrophoneShowsTheRationaleBeforeAskingAgain() {
        openFromMainScreen(grantMicrophone = false)
        // Without the permission, the click asks for RECORD_AUDIO instead of recording.
        view(R.id.record_button).performClick()
        val request = shadowOf(screen).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        // Robolectric records the request without answering it, so the test delivers the denial
        // itself.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.record_permission_denied), ShadowToast.getTextOfLatestToast())
        assertEquals(RecordState.INITIAL, screen.buttonState)

        // With the rationale flag set, the next click shows an explanation dialog before any new
        // request.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        view(R.id.record_button).performClick()
        val rationale = latestDialog()
        assertEquals(app.getString(R.string.record_rationale_message), rationale.findViewById<TextView>(android.R.id.message)!!.text.toString())
        answer(DialogInterface.BUTTON_POSITIVE)
        val again = shadowOf(screen).lastRequestedPermission
        // A distinct request object shows that the dialog's positive button asked again.
        assertTrue(again !== request)
        // The grant is also made in the shadow application, so any permission check after the
        // result sees it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        screen.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once granted, recording starts at once, with no further click.
        assertEquals(RecordState.RECORDING, screen.buttonState)
    }

    @Test
    fun discardingTheMessageRemovesItsFilesAndClosesTheScreen() {
        openFromMainScreen()
        record(1)
        // Back with a take asks for confirmation. Confirming finishes the screen and deletes the
        // PCM and the WAV.
        screen.onBackPressed()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(screen.isFinishing)
        assertFalse(File("$base.pcm").exists() || File("$base.wav").exists())
    }
}
