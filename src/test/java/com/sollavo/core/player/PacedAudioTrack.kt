/*
 * Replaces Robolectric's AudioTrack shadow in the tests that name it in @Config, and keeps count
 * of frames written and frames played. Both write paths cut a write down to the buffer's free room
 * before the parent shadow takes it, then add what was taken to writtenFrames.
 * getPlaybackHeadPosition reports playedFrames, so the player's position grows with elapsed time
 * rather than with writes. flush clears both counts.
 */
package com.sollavo.core.player

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer

/**
 * The device's side of playback: Robolectric's AudioTrack takes sound as fast as it is written;
 * this one plays it at its sample rate on the test's clock, and takes only what fits in its
 * buffer, as a speaker would.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    /**
     * The AudioTrack this shadow belongs to, injected by Robolectric.
     */
    @RealObject
    private lateinit var track: AudioTrack
    /**
     * playedBefore holds the frames played in earlier stretches of playing. playingSince is the
     * elapsed-realtime start of the current stretch, or -1 when there is none.
     */
    private var writtenFrames = 0L
    private var playedBefore = 0L
    private var playingSince = -1L

    /**
     * Bytes per frame are the channel count times the sample size: 1 for 8-bit, 4 for float and 2
     * otherwise. For the 8-bit mono episode that makes 1.
     */
    private fun frameSize() = track.channelCount * when (track.audioFormat) {
        AudioFormat.ENCODING_PCM_8BIT -> 1
        AudioFormat.ENCODING_PCM_FLOAT -> 4
        else -> 2
    }

    /**
     * A stretch is opened or closed here, when a call finds the play state different from what
     * playingSince records.
     */
    private fun playedFrames(): Long {
        val playing = track.playState == AudioTrack.PLAYSTATE_PLAYING
        val now = SystemClock.elapsedRealtime()
        if (playing && playingSince < 0) playingSince = now
        if (!playing && playingSince >= 0) {
            playedBefore += (now - playingSince) * track.sampleRate / 1000
            playingSince = -1
        }
        val running = if (playingSince >= 0) (now - playingSince) * track.sampleRate / 1000 else 0
        // For example, at 8000 Hz, 1500 ms of playing gives 1500 * 8000 / 1000 = 12000 frames. The
        // min with writtenFrames keeps the head from passing what was written.
        return minOf(writtenFrames, playedBefore + running)
    }

    /** The bytes of a write that fit in the buffer's free room. */
    private fun room(sizeInBytes: Int): Int {
        // Free frames are the buffer size minus the frames written but not yet played, and never
        // below zero. For example, a 4000-frame buffer with 10000 frames written and 7000 played
        // leaves 1000 frames, which is 1000 bytes for 8-bit mono.
        val free = (track.bufferSizeInFrames - (writtenFrames - playedFrames())).coerceAtLeast(0)
        return minOf(sizeInBytes.toLong(), free * frameSize()).toInt()
    }

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        // The size passed on is cut to the free room, so a full buffer takes 0 bytes and the
        // player has to write again later.
        val written = super.native_write_byte(audioData, offsetInBytes, room(sizeInBytes), format, isBlocking)
        // Frames are counted from the bytes that the parent shadow reports it took.
        if (written > 0) writtenFrames += written / frameSize()
        return written
    }

    @Implementation
    override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean): Int {
        val written = super.native_write_native_bytes(audioData, positionInBytes, room(sizeInBytes), format, blocking)
        if (written > 0) writtenFrames += written / frameSize()
        return written
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = playedFrames().toInt()

    @Implementation
    override fun flush() {
        // After a flush nothing counts as written or played. A track that is still playing starts
        // a new stretch from now.
        super.flush()
        writtenFrames = 0
        playedBefore = 0
        if (playingSince >= 0) playingSince = SystemClock.elapsedRealtime()
    }
}
