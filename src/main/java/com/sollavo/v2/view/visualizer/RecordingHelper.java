/*
 * Drives one AudioRecord at 44.1 kHz, mono, 16-bit. initFile opens the PCM output. startRecording
 * hands that stream to a new thread, which writes every buffer it reads and posts one peak per
 * interval to the attached VisualizerView. stopRecording clears the flag, joins the thread, stops
 * the recorder and closes the stream. The finished PCM can then be wrapped in a 44-byte WAV header
 * or encoded to MP3 with jump3r, each step reading its whole input into memory. The volatile flags
 * pass state between the caller's thread and the recording thread.
 */
package com.sollavo.v2.view.visualizer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.sollavo.core.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Records the microphone to 16-bit mono PCM at {path}.pcm on its own thread, feeding the
 * visualizer one peak per sampling interval. Makes {path}.wav from a PCM file for playback and
 * {path}.mp3 for the upload.
 */
public class RecordingHelper {
    private static final int SAMPLE_RATE = 44100;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int MP3_BITRATE = 64;

    private final AudioRecord audioRecord;
    private final int bufferSize;
    /**
     * Counted in samples, not bytes; the default of 44100 / 10 gives 4410 samples, a tenth of a
     * second per bar.
     */
    private int samplesPerInterval = SAMPLE_RATE / 10;
    private VisualizerView visualizer;
    private String path;
    private OutputStream output;
    private Thread recordThread;
    private volatile boolean recording;
    public volatile boolean recordedBytesExists;

    public RecordingHelper() {
        // Never below 4096 bytes, so a read can carry up to 2048 samples even when the platform
        // minimum is smaller; a negative error code from getMinBufferSize also ends up as 4096.
        bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING), 4096);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING, bufferSize);
    }

    /**
     * A recorder that could not be set up reports another state here, so callers check this before
     * startRecording.
     */
    public boolean isInitialized() {
        return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    /**
     * @param interval milliseconds of sound per visualizer bar
     */
    public void setSamplingInterval(int interval) {
        // Example: 50 ms gives 44100 * 50 / 1000 = 2205 samples per bar. The division truncates,
        // and an interval below 1 ms gives 0, which the ++samples == samplesPerInterval test in
        // record never meets, so no bars are made.
        samplesPerInterval = SAMPLE_RATE * interval / 1000;
    }

    public void attachVisualizer(VisualizerView visualizer) {
        this.visualizer = visualizer;
    }

    public void detachVisualizer() {
        visualizer = null;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSamplerate() {
        return SAMPLE_RATE;
    }

    public int getAudioEncoder() {
        return ENCODING;
    }

    /**
     * Opens {path}.pcm for the recording: a new take, or appended to the one there.
     */
    public void initFile(boolean append) throws FileNotFoundException {
        // Any stream still open is closed first, so calling initFile again does not leave the
        // earlier one open.
        closeOutput();
        output = new BufferedOutputStream(new FileOutputStream(path + ".pcm", append));
    }

    public void startRecording() {
        // Cleared before the thread starts, so it turns true only once this take has written
        // something.
        recordedBytesExists = false;
        recording = true;
        audioRecord.startRecording();
        // Captured as a local so the thread writes to the stream open now, whatever the field
        // holds later.
        final OutputStream out = output;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(out);
            }
        });
        recordThread.start();
    }

    /**
     * Runs on the recording thread until stopRecording clears the flag, so it ends at most one
     * blocking read after that. Reads of zero bytes or negative error codes are skipped, and the
     * loop reads again.
     */
    private void record(OutputStream out) {
        byte[] buffer = new byte[bufferSize];
        int peak = 0;
        int samples = 0;
        while (recording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read <= 0) {
                continue;
            }
            try {
                out.write(buffer, 0, read);
            } catch (IOException e) {
                // A failed write ends the thread, but the recorder keeps running until
                // stopRecording.
                Logger.logE("RecordingHelper: cannot write the recording", e);
                return;
            }
            recordedBytesExists = true;
            // Samples are little-endian 16-bit: the low byte is masked to stay unsigned, and the
            // high byte keeps its sign. Example: bytes 0x34, 0x12 give 4660, and 0xFF, 0xFF give
            // -1, a peak of 1. The peak and count carry over between reads, so one bar can span
            // two buffers. An odd trailing byte is written but left out of the peaks.
            for (int i = 0; i + 1 < read; i += 2) {
                peak = Math.max(peak, Math.abs((short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8))));
                if (++samples == samplesPerInterval) {
                    // Read once into a local, so a detachVisualizer on another thread between the
                    // check and the call cannot cause a null dereference.
                    VisualizerView view = visualizer;
                    if (view != null) {
                        view.addAmplitude(peak);
                    }
                    peak = 0;
                    samples = 0;
                }
            }
        }
    }

    /**
     * Stops recording and closes {path}.pcm with all that was read.
     */
    public void stopRecording() {
        // Clearing the flag lets the thread leave its loop. The join then waits for its last
        // write, so the stream is closed below only after the thread is done with it.
        recording = false;
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordThread = null;
        }
        // Only a running recorder is stopped, so a second stopRecording, or one with no start,
        // leaves the idle AudioRecord alone.
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
        closeOutput();
    }

    private void closeOutput() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Logger.logE("RecordingHelper: cannot close the recording", e);
            }
            output = null;
        }
    }

    /**
     * The AudioRecord cannot be used after release, so the helper is finished too.
     */
    public void release() {
        stopRecording();
        audioRecord.release();
    }

    public boolean outputRecordExists() {
        // File.length() is 0 for a missing file, so this is false both when there is no take and
        // when the take is empty.
        return new File(path + ".pcm").length() > 0;
    }

    /**
     * Makes {path}.wav from {path}{ext} unless ext is ".wav", and shows the take it holds.
     */
    public void generateWaveFromRecorded(String ext) throws IOException {
        // With ".wav" the existing {path}.wav is read as it is; any other extension names raw PCM,
        // which is wrapped first.
        if (!".wav".equals(ext)) {
            writeWav(path + ext);
        }
        byte[] pcm = readFile(path + ".wav");
        List<Integer> take = new ArrayList<>();
        int peak = 0;
        int samples = 0;
        // Starts at byte 44 to skip the header that writeWav writes. Peaks follow the live loop's
        // rule, but a last partial interval is dropped: 10,000 samples at 4410 per bar give 2
        // bars.
        for (int i = 44; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
            if (++samples == samplesPerInterval) {
                take.add(peak);
                peak = 0;
                samples = 0;
            }
        }
        if (visualizer != null) {
            visualizer.setAmplitudes(take);
        }
    }

    /**
     * Makes {path}.wav from the trimmed PCM.
     */
    public void getCutWavAudio(String pcmPath) throws IOException {
        // The result goes to {path}.wav, not next to pcmPath.
        writeWav(pcmPath);
    }

    private void writeWav(String pcmPath) throws IOException {
        byte[] pcm = readFile(pcmPath);
        // The standard 44-byte little-endian RIFF header: RIFF size 36 + data length, a 16-byte
        // fmt chunk with format 1 (PCM), 1 channel, the sample rate, a byte rate of rate * 2, a
        // block align of 2 and 16 bits, then the data length. Example: one second, 88,200 bytes,
        // gives a RIFF size of 88,236.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        // Overwrites any earlier {path}.wav.
        try (FileOutputStream out = new FileOutputStream(path + ".wav")) {
            out.write(header.array());
            out.write(pcm);
        }
    }

    /**
     * Encodes the PCM to {path}.mp3, mono at 64 kbit/s.
     */
    public void wavToMp3(String pcmPath) throws IOException {
        Lame lame = new Lame();
        LameGlobalFlags flags = newEncoder(lame);
        byte[] pcm = readFile(pcmPath);
        // An odd last byte is ignored. Each sample is shifted into the top 16 bits of an int, the
        // full-scale range lame_encode_buffer_int takes, and the same array is passed as both left
        // and right channel.
        int[] samples = new int[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)) << 16;
        }
        // Sized by the encoder's worst-case rule of 1.25 × samples + 7200 bytes: 44,100 samples
        // give 55,125 + 7,200 = 62,325 bytes.
        byte[] mp3 = new byte[samples.length * 5 / 4 + 7200];
        int size = lame.lame_encode_buffer_int(flags, samples, samples, samples.length, mp3, 0, mp3.length);
        // A negative size is an encoder error code, so it is reported before the flush.
        if (size < 0) {
            throw new IOException("MP3 encoding failed: " + size);
        }
        // The flush writes the frames still buffered inside the encoder, after the bytes already
        // in mp3.
        size += lame.lame_encode_flush(flags, mp3, size, mp3.length - size);
        lame.lame_close(flags);
        try (FileOutputStream out = new FileOutputStream(path + ".mp3")) {
            out.write(mp3, 0, size);
        }
    }

    /**
     * The encoder's parts wired together as jump3r's own front end does it, without the desktop
     * sound API that front end needs.
     */
    private LameGlobalFlags newEncoder(Lame lame) {
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        // Settings go on the flags between lame_init and lame_init_params, which derives the
        // encoder's state from them. Quality 5 lies midway on the 0 (best) to 9 scale. With the
        // automatic ID3 tag and replay-gain analysis off, only audio frames are written.
        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = 1;
        flags.in_samplerate = SAMPLE_RATE;
        flags.mode = MPEGMode.MONO;
        flags.brate = MP3_BITRATE;
        flags.quality = 5;
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        flags.findReplayGain = false;
        lame.lame_init_params(flags);
        return flags;
    }

    private static byte[] readFile(String filePath) throws IOException {
        File file = new File(filePath);
        // The whole file goes into one array sized by its length; readFully throws if the file is
        // shorter when read.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return bytes;
    }
}
