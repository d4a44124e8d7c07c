/*
 * Keeps the voice message's files under one base path in the app cache, and supplies the captions,
 * icons and format strings the recording screen shows. Each file name is that path plus a suffix:
 * the raw take, its WAV and MP3, and a temporary trimmed PCM. A trim asks the listener for the
 * start and stop, writes the kept bytes to the temp file, calls the listener's cut, and then
 * renames the temp file over the take. Every caption is looked up through LocaleUtils by resource
 * id each time it is asked for.
 */
package com.sollavo.v2.models.mvp;

import android.content.Context;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.presenters.RecordVoicePresenter.ApplyEditState;
import com.sollavo.v2.presenters.RecordVoicePresenter.PlayRevertState;
import com.sollavo.v2.view.visualizer.RecordButton.RecordState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The voice message screen's model: where the take is kept ({path}.pcm, .wav, .mp3 and the
 * trimmed {path}_temp.pcm), the texts and formats the screen shows, and applying a trim.
 */
public class RecordVoiceModel {
    private static final String PCM = ".pcm";
    private static final String TEMP_PCM = "_temp.pcm";

    private final VoiceModelListener listener;
    private final String outputFilePath;

    public RecordVoiceModel(Context context, VoiceModelListener listener) {
        this.listener = listener;
        // Base path with no extension; every file name appends a suffix to it, for example
        // cache/voice_message.pcm.
        outputFilePath = new File(context.getCacheDir(), "voice_message").getPath();
    }

    /**
     * All caption getters resolve their resource id here at call time; nothing is cached in this
     * class.
     */
    private static String text(int id) {
        return LocaleUtils.getInstance().getString(id);
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }

    public String getCorrectPCMExtension() {
        return PCM;
    }

    /**
     * The take's PCM, which a trim replaces.
     */
    public File getFile() {
        return new File(outputFilePath + PCM);
    }

    /**
     * Only the PCM take counts; a WAV or MP3 left on its own does not make this true.
     */
    public boolean checkForAnyRecordExists() {
        return getFile().exists();
    }

    public void removeAllRecordedFiles() {
        // The result of each delete is ignored, so files that are missing are simply skipped.
        for (String ext : new String[]{PCM, ".wav", ".mp3", TEMP_PCM}) {
            new File(outputFilePath + ext).delete();
        }
    }

    public void removeTempPCM() {
        new File(outputFilePath + TEMP_PCM).delete();
    }

    /**
     * Keeps the part between the markers: copies it to {path}_temp.pcm, has the listener cut the
     * WAV from it, then makes it the take.
     */
    public void applyFileChanges() {
        File take = getFile();
        File temp = new File(outputFilePath + TEMP_PCM);
        int fileSize = (int) take.length();
        // The listener gives sample indexes, and doubling them makes byte offsets at two bytes per
        // sample; for example, sample 11025 becomes byte 22050.
        int start = listener.askToCalculatePosition(fileSize, 0) * 2;
        int stop = listener.askToCalculatePosition(fileSize, 1) * 2;
        // a stop of 0 keeps the take to its end
        if (stop <= 0 || stop > fileSize) {
            stop = fileSize;
        }
        // If start is at or past stop, the array is empty, so the temp file and then the take
        // become empty. Example: fileSize 88200, start 22050, stop 0 (raised to 88200) keeps 66150
        // bytes.
        byte[] part = new byte[Math.max(0, stop - start)];
        try (RandomAccessFile in = new RandomAccessFile(take, "r"); FileOutputStream out = new FileOutputStream(temp)) {
            in.seek(start);
            // readFully throws EOFException if the file holds fewer bytes than requested; that is
            // caught below like any other IOException.
            in.readFully(part);
            out.write(part);
        } catch (IOException e) {
            Logger.logE("RecordVoiceModel: cannot trim the record", e);
            // On failure neither cut nor the rename runs, so the take is unchanged; the temp file
            // may keep partial bytes until removeTempPCM.
            return;
        }
        // The cut runs while the temp file holds the kept part and the take is still untrimmed; it
        // must come before the rename.
        listener.cut();
        // The rename's result is ignored; if it fails, the old take stays and the temp file
        // remains.
        temp.renameTo(take);
    }

    /**
     * The icon follows the state: in PLAY the button shows the pause icon, in REVERT the revert
     * icon, and in any other state the play icon.
     */
    public int getPlayRevertSource(PlayRevertState state) {
        switch (state) {
            case PLAY:
                return R.drawable.ic_record_pause;
            case REVERT:
                return R.drawable.ic_record_revert;
            default:
                return R.drawable.ic_record_play;
        }
    }

    public String getPlayRevertCaption(PlayRevertState state) {
        switch (state) {
            case PLAY:
                return text(R.string.record_stop);
            case REVERT:
                return text(R.string.record_revert);
            default:
                return text(R.string.record_play);
        }
    }

    public int getApplyEditSource(ApplyEditState state) {
        // Any value other than APPLY, null included, gives the edit icon.
        return state == ApplyEditState.APPLY ? R.drawable.ic_record_apply : R.drawable.ic_record_edit;
    }

    public String getApplyEditCaption(ApplyEditState state) {
        return text(state == ApplyEditState.APPLY ? R.string.record_apply : R.string.record_edit);
    }

    /**
     * The captions of a state: the header, the record button's, and in INITIAL the play and edit
     * buttons'.
     */
    public StateCaptions getStateCaptions(RecordState state) {
        int header;
        int button;
        // Switching on a null state throws NullPointerException, so callers must pass a state.
        switch (state) {
            case RECORDING:
                header = R.string.record_header_recording;
                button = R.string.record_pause;
                break;
            case RECORD_PAUSED:
                header = R.string.record_header_paused;
                button = R.string.record_resume;
                break;
            case PAUSED_EDIT:
                header = R.string.record_header_edit;
                button = R.string.record_preview;
                break;
            case PLAYING_EDIT:
                header = R.string.record_header_edit;
                button = R.string.record_stop;
                break;
            case UPLOADING:
                header = R.string.record_header_sending;
                button = R.string.record_sending;
                break;
            default:
                header = R.string.record_header_initial;
                button = R.string.record_start;
        }
        // The last two captions are the same play and edit texts in every state.
        return new StateCaptions(text(header), text(button), text(R.string.record_play), text(R.string.record_edit));
    }

    public String getSendFormat() {
        // Takes two ints; for example, formatting with 3 and 10 gives "3/10".
        return "%1$d/%2$d";
    }

    /**
     * Progress and duration as minutes and seconds, each with a leading zero when under 10.
     */
    public String getTimeFormat() {
        // Takes four ints in order; 1, 5, 12, 30 gives "01:05 / 12:30".
        return "%1$02d:%2$02d / %3$02d:%4$02d";
    }

    public String getRecordTimeFormat() {
        return "mm:ss";
    }

    public String getUploadSuccessMessage() {
        return text(R.string.record_upload_success);
    }

    public String getUploadFailedMessage() {
        return text(R.string.record_upload_failed);
    }

    public String cancelChangesMessage() {
        return text(R.string.record_cancel_changes);
    }

    public String getDeleteMessage() {
        return text(R.string.record_delete_message);
    }

    public String getDeletePositive() {
        return text(R.string.record_yes);
    }

    public String getDeleteNegative() {
        return text(R.string.record_no);
    }

    public String getSendDialogTitle() {
        return text(R.string.record_message_hint);
    }

    public String getTypeYourMessageCation() {
        return text(R.string.record_message_title);
    }

    public String getSendPositive() {
        return text(R.string.record_send);
    }

    public String getSendNegative() {
        return text(R.string.record_cancel);
    }

    public String getRationaleTitle() {
        return text(R.string.record_rationale_title);
    }

    public String getRationaleMessage() {
        return text(R.string.record_rationale_message);
    }

    public String getPositiveTitle() {
        return text(R.string.record_ok);
    }

    public String getPostCaption() {
        return text(R.string.record_send);
    }

    /**
     * applyFileChanges calls askToCalculatePosition twice, start first, then cut once after the
     * temp file is written.
     */
    public interface VoiceModelListener {
        /**
         * @param side 0 for the start, any other for the stop
         * @return a sample index
         */
        int askToCalculatePosition(int fileSize, int side);

        void cut();
    }

    /**
     * The captions that go with one state of the record button.
     */
    public static class StateCaptions {
        private final String headerCaption;
        private final String recordButtonString;
        private final String playRevertCaption;
        private final String editApplyCaption;

        /**
         * Package-private, so only code in this package builds captions.
         */
        StateCaptions(String headerCaption, String recordButtonString, String playRevertCaption, String editApplyCaption) {
            this.headerCaption = headerCaption;
            this.recordButtonString = recordButtonString;
            this.playRevertCaption = playRevertCaption;
            this.editApplyCaption = editApplyCaption;
        }

        public String getHeaderCaption() {
            return headerCaption;
        }

        public String getRecordButtonString() {
            return recordButtonString;
        }

        public String getPlayRevertCaption() {
            return playRevertCaption;
        }

        public String getEditApplyCaption() {
            return editApplyCaption;
        }
    }
}
