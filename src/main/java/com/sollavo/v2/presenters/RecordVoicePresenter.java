/*
 * Runs a voice-message screen: it checks runtime permissions, records through RecordingHelper with
 * a one-second ticker that stops past maxRecordingDuration, and pauses or resumes the recording as
 * audio focus comes and goes. The recorded .wav is played with MediaPlayer. A trimmed preview
 * between two drag markers is streamed by AudioTrack on a background thread, using sample
 * positions derived from the markers' X coordinates. The button state lives in the listener, while
 * PlayRevertState and ApplyEditState here choose what the play/revert and edit/apply buttons do.
 * Sending converts the PCM record to MP3 and uploads it with a typed message off the UI thread.
 * The context must implement RecordVoiceListener, the visualizer and markers must be attached
 * before recording or editing, and stop and destroy end the lifecycle.
 */
package com.sollavo.v2.presenters;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sollavo.core.player.audiohelper.AudioManagerHelper;
import com.sollavo.core.requests.FilesUploader;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.models.mvp.RecordVoiceModel;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.sollavo.v2.view.visualizer.RecordingHelper;
import com.sollavo.v2.view.visualizer.VisualizerView;
import com.bralevio.v2.rc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Response;

/**
 * Implements the model's callbacks askToCalculatePosition and cut, and receives the focus changes
 * for every requestAudioFocus call made here.
 */
public class RecordVoicePresenter implements AudioManager.OnAudioFocusChangeListener, RecordVoiceModel.VoiceModelListener {

    /**
     * handlePermissionsResponse acts only on a result carrying this code and ignores all others.
     */
    private static final int PERMISSION_REQUEST_CODE = 111222;
    private static final String TAG = "RecordVoicePresenter";

    private Context context;
    private RecordVoiceListener listener;
    private RecordVoiceModel voiceModel;
    /**
     * Set by getPermissionsToAskWithRationale when a denied permission needs an explanation first;
     * askForPermissions then shows the rationale dialog instead of sending a request.
     */
    private boolean showRationale = false;
    private AudioTrack audioTrack;


    private MediaPlayer mediaPlayer;
    /**
     * True while MediaPlayer plays the full record. The playback ticker keeps reposting only while
     * it holds, and handleEditApplyButton will not open the cut screen while it is set.
     */
    private boolean isPlayingRecord;

    private Handler timeTicker;
    private Runnable ticker;
    /**
     * Seconds counted by the recording ticker. Only startRecord resets it to 0, so a resume
     * continues the count.
     */
    private long recordedSeconds;
    /**
     * The recording ticker checks this before each repost, so setting it true ends the tick chain
     * at its next run.
     */
    private boolean shouldStopTimer = false;
    private RecordingHelper recordingHelper;

    private PlayRevertState playRevertState;
    private ApplyEditState applyEditState;


    /**
     * Marker positions in view X coordinates. The Start fields hold a marker's X when a drag
     * begins, the Delta fields hold the gap between that X and the touch's raw X, and the Stop
     * fields hold the current positions that the play-position calculations read.
     */
    private float xRightStart;
    private float xRightStop;
    private float xLeftStart;
    private float xLeftStop;
    private float xLeftDelta;
    private float xRightDelta;
    /**
     * Read in onPrepared: true starts playback at once, while false only prepares the player and
     * shows the time text.
     */
    private boolean autoplay = true;
    private VisualizerView mVisualizerView;
    private EditMarkerView leftSideCutter;
    private EditMarkerView rightSideCutter;
    /**
     * Recording limit in seconds, compared with recordedSeconds on each tick.
     */
    private final int maxRecordingDuration = 240;
    private TextInputEditText editText;
    /**
     * A transient focus loss during recording sets this so the next focus gain resumes. A
     * permanent loss clears it.
     */
    private boolean shouldResumeRecording;

    /**
     * Written on the UI thread and read by the background loop in playEditedFile, which stops
     * after its current buffer once this turns false. volatile makes the change visible across
     * threads.
     */
    private volatile boolean isPlayingCut = false;

    MediaPlayer.OnPreparedListener onPrepearedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {

            // In the apply state, with the cut screen open, a prepared player is left alone.
            // Otherwise the time text is shown; with autoplay the caption switches first, then the
            // playback ticker starts with no delay and playback begins.
            if (applyEditState != ApplyEditState.APPLY) {
                if (autoplay) {
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                            voiceModel.getPlayRevertCaption(playRevertState));
                    isPlayingRecord = true;
                    startTimer(false, 0);
                    mp.start();
                }
                playerPositionUpdater();
            }
        }
    };

    MediaPlayer.OnCompletionListener onComplationListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // At the end of playback, focus is given back and the button returns to its play
            // caption through the PAUSE state.
            abandonAudioFocus();
            playRevertState = PlayRevertState.PAUSE;
            listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                    voiceModel.getPlayRevertCaption(playRevertState));
            isPlayingRecord = false;
        }
    };

    /**
     * Most methods call listener without a null check, so the context is expected to implement
     * RecordVoiceListener. The no-argument Handler binds to the constructing thread's looper,
     * which then runs every timer tick.
     */
    public RecordVoicePresenter(Context context) {
        voiceModel = new RecordVoiceModel(context, this);
        if (context instanceof RecordVoiceListener) {
            listener = (RecordVoiceListener) context;
        }
        this.context = context;
        playRevertState = PlayRevertState.PLAY;
        applyEditState = ApplyEditState.EDIT;
        timeTicker = new Handler();
        shouldResumeRecording = false;

        initPlayer();
    }

    private void abandonAudioFocus() {
        getAudioManager().abandonAudioFocus(this);
    }

    private AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * drawUI allows a rationale to be chosen over a request. With permissions to ask and no
     * rationale, they are requested. With a rationale pending, only the dialog shows. With nothing
     * denied, nothing happens. The rationale dialog calls back with false, so that second pass
     * requests whatever is still denied.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void askForPermissions(boolean drawUI) {

        List<String> permissionsToAskForNow = getPermissionsToAskWithRationale(drawUI);
        if (permissionsToAskForNow.size() > 0 && !showRationale) {
            callPermissionsRequest(listToArray(permissionsToAskForNow));
        } else if (showRationale) {
            showRationaleDialog();
        }
    }

    @Override
    public int askToCalculatePosition(int fileSize, int side) {
        // Side 0 gives the start position and any other value gives the stop position, both as
        // sample indexes computed below.
        return side == 0 ? calculateStartPlayPosition(fileSize) : calculateStopPlayPosition(fileSize);
    }

    private boolean audioRecordPermissionDenied() {
        return checkPermissionDenied(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Maps the left marker's X to a share of the view width, then to a sample index. Width 1000,
     * xLeftStop 200 and fileSize 80000 give 20 percent, which is 16000 bytes or 8000 samples. A
     * marker at 0 or less gives 0.
     */
    private int calculateStartPlayPosition(int fileSize) {
        return xLeftStop > 0 ? Math.round(fileSize * (xLeftStop * 100 / mVisualizerView.getWidth()) / 100 / 2) : 0;
    }

    private int calculateStopPlayPosition(int fileSize) {
        // Takes the space after the right marker's right edge as a whole percent of the view
        // width, using integer division, and applies it to fileSize. Width 1000, xRightStop 700,
        // marker width 50 and fileSize 80000 give 25 percent and a stopSize of 20000. The
        // remaining 60000 bytes are halved to a result of 30000 samples.
        int stopSize = xRightStop > 0 ? Math.round((float) ((mVisualizerView.getWidth() - ((int)xRightStop + rightSideCutter.getWidth())) * 100 / mVisualizerView.getWidth()) * fileSize / 100.0F) : 0;
        // A zero stopSize yields 0, which playEditedFile reads as no stop position.
        return stopSize > 0 ? (fileSize - stopSize) / 2 : 0;
    }

    private void callPermissionsRequest(String[] permissionsToAskForNow) {
        // Below API 23 nothing is requested, matching checkForPermissionsGranted, which reports
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            listener.callPermissionsRequest(permissionsToAskForNow, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Confirms leaving the cut screen. On confirmation, the wave is redrawn from the uncut PCM
     * record, the state returns to EDIT and the edit button is updated. The dialog shows only
     * while the activity is live.
     */
    private void cancelChanges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        DialogInterface.OnClickListener listerner = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;

                    case AlertDialog.BUTTON_POSITIVE:
                        // applyEditState is still APPLY during this redraw, so
                        // displayRecordAmplitude is also called on the listener.
                        displayRecordedAmplitude(false);
                        applyEditState = ApplyEditState.EDIT;
                        listener.applyEditCallback(voiceModel.getApplyEditSource(applyEditState),
                                voiceModel.getApplyEditCaption(applyEditState), applyEditState == ApplyEditState.APPLY);
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };

        builder.setTitle(voiceModel.cancelChangesMessage());
        builder.setPositiveButton(voiceModel.getDeletePositive(), listerner);
        builder.setNegativeButton(voiceModel.getDeleteNegative(), listerner);
        if(listener.isLiveActivity()) {
            builder.show();
        }
    }

    private boolean checkPermissionDenied(String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With records present, this asks first and on confirmation clears the wave, deletes every
     * recorded file and closes the page. With no records it closes at once. Either button
     * dismisses the dialog.
     */
    private void deleteRecordedFile() {
        if (voiceModel.checkForAnyRecordExists()) {
            DialogInterface.OnClickListener listened = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            mVisualizerView.clear();
                            voiceModel.removeAllRecordedFiles();
                            listener.closePage();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
                    .setMessage(voiceModel.getDeleteMessage())
                    .setPositiveButton(voiceModel.getDeletePositive(), listened)
                    .setNegativeButton(voiceModel.getDeleteNegative(), listened);

            if(listener.isLiveActivity()) {
                builder.show();
            }
        } else {
            listener.closePage();
        }
    }

    /**
     * Rebuilds the wave from the recorded file and prepares the player without starting it, since
     * autoplay is false. isCut picks the .wav produced by a cut; otherwise the model's PCM
     * extension is used. On an IO error the player is not prepared, but the button and caption
     * still end in the paused state.
     */
    private void displayRecordedAmplitude(boolean isCut) {
        listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
        playRevertState = PlayRevertState.PAUSE;
        listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                voiceModel.getPlayRevertCaption(playRevertState));

        if (applyEditState == ApplyEditState.APPLY) {
            listener.displayRecordAmplitude();
        }
        try {
            recordingHelper.generateWaveFromRecorded(isCut ? ".wav" : voiceModel.getCorrectPCMExtension());
            autoplay = false;
            preparePlayerToPlay();
        } catch (IOException e) {
            Log.e(TAG, "Display amplitude error: ", e);
        }
        listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
    }

    /**
     * The parameter showRationale shadows the field. The parameter says whether a rationale may be
     * chosen, while this.showRationale records that one was chosen. Each denied permission either
     * sets the flag or joins the list, never both. Storage permissions count only below API 26.
     */
    private List<String> getPermissionsToAskWithRationale(boolean showRationale) {
        this.showRationale = false;
        List<String> listOfPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (writePermissionDenied()) {
                if(shouldShowWriteExternalRationale() && showRationale){
                    this.showRationale = true;
                } else {
                    listOfPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            if (readPermissionDenied()) {
                if (shouldShowReadExternalRationale() && showRationale) {
                    this.showRationale = true;
                } else {
                    listOfPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
        } else {
            Logger.logD("Permission is not required");
        }
        if (audioRecordPermissionDenied()) {
            if(shouldShowRecordAudioRationale() && showRationale){
                this.showRationale = true;
            } else {
                listOfPermissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        return listOfPermissions;
    }

    private void handleEditTextEvent(TextInputEditText et, final TextView characters) {

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refreshes the counter with the current length against a limit of 50. Lengths
                // above 50 leave the counter at its last value.
                if(s.length() > 50 || s.length() < 0) {
                } else {
                    characters.setText(String.format(Locale.getDefault(), voiceModel.getSendFormat(), s.length(), 50));
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Stops any stream playback first, then either starts recording at once or asks for
     * permissions. When it asks, recording starts later from handlePermissionsResponse.
     */
    private void handleInitialState() {
        stopStreamPlayback();
        if(checkForPermissionsGranted()) {
            listener.permissionsGranted(true);
            initVoiceListener();
            startRecord();
            Logger.logD("RecordVoicePresenter:RecordButton.handleInitialState() - start recording");
        } else {
            askForPermissions(true);
        }
    }

    /**
     * Runs for the PAUSED_EDIT state and starts the trimmed preview. The flag is set before the
     * thread starts, so the playback loop sees it on its first check.
     */
    private void handlePauseEdit() {
        isPlayingCut = true;
        listener.setButtonState(RecordButton.RecordState.PLAYING_EDIT);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Logger.logD("RecordVoicePresenter:RecordButton.handlePlayingEdit() - play edit");
                playEditedFile();
            }
        }).start();
    }

    /**
     * Runs for the PLAYING_EDIT state. Clearing isPlayingCut makes playEditedFile leave its loop
     * after the current buffer.
     */
    private void handlePlayingEdit() {
        isPlayingCut = false;
        listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
        Logger.logD("RecordVoicePresenter:RecordButton.handlePlayingEdit() - pause edit");
    }

    private void handleRecordPausedState() {
        // a resume uses up the resume that a transient focus loss left pending
        shouldResumeRecording = false;
        // recordedSeconds is not reset, so the clock carries on from the paused value. The temp
        // PCM file from an earlier cut is removed afterwards.
        resumeRecording();
        requestAudioFocus();
        shouldStopTimer = false;
        startTimer(true, 1000);
        listener.setButtonState(RecordButton.RecordState.RECORDING);
        voiceModel.removeTempPCM();
        Logger.logD("RecordVoicePresenter:RecordButton.handleRecordPausedState() - resume recording");
    }

    /**
     * Pauses the recording, gives back focus and ends the tick chain both by setting the flag and
     * by removing the pending tick. If the helper reports no output record, every file is deleted
     * and the screen reverts to its initial state; otherwise the controls show.
     */
    private void handleRecordingState() {
        pauseRecording();
        abandonAudioFocus();
        shouldStopTimer = true;
        if(ticker != null) {
            timeTicker.removeCallbacks(ticker);
        }
        displayRecordedAmplitude(false);
        if (recordingHelper.outputRecordExists()) {//if there is outputRecord, show all controls
            listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
        } else {//if not - revert to the initial state of view.
            voiceModel.removeAllRecordedFiles();
            restartRecording();
        }
        Logger.logD("RecordVoicePresenter:RecordButton.handleRecordingState() - stop recording");
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Creates a player only when none exists. The partial wake lock keeps the CPU running during
     * playback.
     */
    private void initPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        }
    }

    /**
     * Creates the helper once; later calls do nothing while it is set. It draws into the attached
     * visualizer, so attachVisualizer must come first, and it writes to the model's output path.
     * If the helper reports it is not initialized, only a toast is shown.
     */
    private void initVoiceListener() {
        if (recordingHelper == null) {
            Logger.logD("RecordVoicePresenter initVoiceListener. init recordingSampler");
            recordingHelper = new RecordingHelper();
            if (recordingHelper.isInitialized()) {
                recordingHelper.setSamplingInterval(100);
                recordingHelper.attachVisualizer(mVisualizerView);
                recordingHelper.setPath(voiceModel.getOutputFilePath());
                try {
                    recordingHelper.initFile(false);
                } catch (FileNotFoundException e) {
                    Logger.logE("RecordVoicePresenter: Could not get file to write with path = " + voiceModel.getOutputFilePath(), e);
                }
            } else {
                Log.e(TAG, "Cannot start recording. Audio recorder isn't initialized");
                listener.showToast(LocaleUtils.getInstance().getString(R.string.shoutout_not_available), true);
            }
        }
    }

    private String[] listToArray(List<String> list) {
        String[] array = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * All three loss kinds pause an active recording or stop a trimmed preview, and they stop full
     * playback if it is running. Only the transient kinds mark the recording for resume. A gain
     * resumes only a RECORD_PAUSED recording that was so marked.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.logD("RecordVoicePresenterAudio focus changed. New focus is " + AudioManagerHelper.Companion.audioFocusChangeToString(focusChange));
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if(listener.getButtonState() == RecordButton.RecordState.RECORD_PAUSED && shouldResumeRecording) {
                    handleRecordPausedState();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                if(listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                    // Cleared before handleRecordingState so that a later gain does not resume.
                    shouldResumeRecording = false;
                    handleRecordingState();
                } else {
                    if(listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) {
                        handlePlayingEdit();
                    }
                }
                if(playRevertState == PlayRevertState.PLAY) {
                    playRevertState = PlayRevertState.PAUSE;
                    stopPlay();
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                            voiceModel.getPlayRevertCaption(playRevertState));
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if(listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                    shouldResumeRecording = true;
                    handleRecordingState();
                } else {
                    if(listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) {
                        handlePlayingEdit();
                    }
                }
                if(playRevertState == PlayRevertState.PLAY) {
                    playRevertState = PlayRevertState.PAUSE;
                    stopPlay();
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                            voiceModel.getPlayRevertCaption(playRevertState));
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if(listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                    shouldResumeRecording = true;
                    handleRecordingState();
                } else {
                    if(listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) {
                        handlePlayingEdit();
                    }
                }
                if(playRevertState == PlayRevertState.PLAY) {
                    playRevertState = PlayRevertState.PAUSE;
                    stopPlay();
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                            voiceModel.getPlayRevertCaption(playRevertState));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stopping the helper ends this recording segment. resumeRecording reopens the file with
     * initFile(true) before starting again.
     */
    private void pauseRecording() {
        if (recordingHelper != null) {
            recordingHelper.stopRecording();
        }
    }

    /**
     * Runs on a background thread. It streams the recorded file through a mono AudioTrack from the
     * left marker's sample to the right marker's, using the helper's sample rate and encoding.
     * After the loop the track and stream are released. On any exception the flag is cleared and
     * the button returns to PAUSED_EDIT.
     */
    private void playEditedFile() {

        try {
            int bufferSize = AudioTrack.getMinBufferSize(recordingHelper.getSamplerate(),
                    AudioFormat.CHANNEL_OUT_MONO,
                    recordingHelper.getAudioEncoder());
            FileInputStream fis = new FileInputStream(voiceModel.getFile());
            int fileSize = (int) fis.getChannel().size();
            int startPosition = calculateStartPlayPosition(fileSize);
            // The start is rounded up to an even index and the stop is rounded down: 8001 becomes
            // 8002, and 30001 becomes 30000.
            startPosition = startPosition % 2 == 1 ? startPosition + 1 : startPosition;
            int stopPosition = calculateStopPlayPosition(fileSize);
            stopPosition = stopPosition % 2 == 1 ? stopPosition - 1 : stopPosition;
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    recordingHelper.getSamplerate(),
                    AudioFormat.CHANNEL_OUT_MONO,
                    recordingHelper.getAudioEncoder(),
                    bufferSize,
                    AudioTrack.MODE_STREAM);
            audioTrack.play();
            int samplesRead = 0;
            byte[] buffer = new byte[bufferSize];
            boolean shouldStartPlayUnCutted = false;
            boolean breakFlag = false;
            int read;
            while ((read = fis.read(buffer)) != -1) {
                int tempSize = read;
                int muteBytes = 0;
                // samplesRead counts samples read so far. Each read adds read / 2 samples because
                // the data is 16-bit mono PCM.
                samplesRead += read / 2;
                if (samplesRead >= startPosition && !shouldStartPlayUnCutted) {
                    shouldStartPlayUnCutted = true;
                    // On the first buffer that reaches the start, the bytes before startPosition
                    // are skipped by using them as the write offset. Example: bufferSize 4096,
                    // samplesRead 2048, startPosition 1500 gives 4096 - 548 * 2 = 3000 muted bytes,
                    // so the last 1096 bytes are written. Buffers before this one are never written.
                    muteBytes = startPosition > 0 ? tempSize - ((samplesRead - startPosition) * 2) : 0;
                    tempSize -= muteBytes;
                } else if (stopPosition > 0 && samplesRead >= stopPosition) {
                    breakFlag = true;
                    tempSize = tempSize - (samplesRead - stopPosition) * 2;
                }
                if (shouldStartPlayUnCutted) {
                    audioTrack.write(buffer, muteBytes, tempSize);
                }
                // This is checked after each write, so a stop request takes effect within one
                // buffer.
                if (breakFlag || !isPlayingCut) {
                    break;
                }
            }
            audioTrack.stop();
            audioTrack.release();
            isPlayingCut = false;
            listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
            fis.close();

        } catch (Exception e) {
            e.printStackTrace();
            isPlayingCut = false;
            listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
        }
    }

    /**
     * Rounds the position and the duration from milliseconds to seconds and splits each into
     * minutes and seconds. For example, 75400 ms gives 75 s, which is passed as 1 and 15 to the
     * model's format.
     */
    private void playerPositionUpdater() {
        if (mediaPlayer != null) {
            String format = voiceModel.getTimeFormat();
            int progress = Math.round(((float) mediaPlayer.getCurrentPosition()) / 1000);
            int progressMinutes = (progress / 60);
            int progressSeconds = (progress % 60);
            progress = Math.round(((float) mediaPlayer.getDuration()) / 1000);
            int durationMinutes = progress / 60;
            int durationSeconds = progress % 60;
            listener.updateTimeText(String.format(Locale.getDefault(), format, progressMinutes, progressSeconds, durationMinutes, durationSeconds));
        }
    }

    /**
     * Only the .wav beside the output path is played. The old player is released and a fresh one
     * is prepared asynchronously; playback starts, if at all, in onPrepared. A missing or
     * unreadable file is only logged.
     */
    private void preparePlayerToPlay() {
        File audioFile = new File(voiceModel.getOutputFilePath() + ".wav");
        if (audioFile.exists() && audioFile.canRead()) {
            releasePlayer();
            try {
                initPlayer();
                mediaPlayer.setDataSource(voiceModel.getOutputFilePath() + ".wav");
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(onPrepearedListener);
                mediaPlayer.setOnCompletionListener(onComplationListener);
            } catch (IOException e) {
                Logger.logE(TAG + ": preparePlayerToPlay(). Could not open recorded file", e);
            }
        } else {
            Logger.logE("Cannot read recorded file. File is not exists");
        }
    }

    private boolean readPermissionDenied() {
        return checkPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // Listeners are cleared first so the released player sends no callbacks here. The
            // field is then nulled so initPlayer builds a new player.
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnPreparedListener(null);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void requestAudioFocus() {
        // Asks for exclusive transient focus on the music stream; the resulting changes come back
        // to onAudioFocusChange.
        getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
    }

    /**
     * Needs the helper and only logs without it. It clears the wave, points the helper at the
     * model's output path again and lets the view return to its initial state.
     */
    private void restartRecording() {
        if (recordingHelper == null) {
            Logger.logE(TAG + " restartRecording. recordingHelper is null for some reason");
            return;
        }
        mVisualizerView.clear();
        recordingHelper.setPath(voiceModel.getOutputFilePath());

        listener.revertToInitial();
    }

    /**
     * Sets UPLOADING, then on a new thread converts the .pcm recording to .mp3 and uploads it with
     * the message. On success a toast shows, the callback's thread waits 2 seconds, and every
     * record is deleted before a restart. On failure the result is only reported.
     */
    private void sendRecordToServer(final String sendMessage) {
        listener.setButtonState(RecordButton.RecordState.UPLOADING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Conversion and upload run off the UI thread. A conversion failure is told as
                    // a failed upload.
                    recordingHelper.wavToMp3(voiceModel.getOutputFilePath() + ".pcm");
                } catch (IOException e) {
                    Logger.logE(TAG + ": sendEditedFileToServer. Error convert Wav to Mp3");
                    listener.showToast(voiceModel.getUploadFailedMessage(), false);
                    listener.onFailedUpload();
                    return;
                }
                new FilesUploader(FilesUploader.Type.RECORD, new FilesUploader.OnResponseListener() {
                    @Override
                    public void onSuccess(Response response) {
                        listener.showToast(voiceModel.getUploadSuccessMessage(), false);
                        listener.onSuccessUpload();
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception e) {
                            Logger.logE(TAG + ":sendRecordToServer().  cannot sleep thread", e);
                        }
                        voiceModel.removeAllRecordedFiles();
                        restartRecording();
                    }

                    @Override
                    public void onFailure() {
                        listener.showToast(voiceModel.getUploadFailedMessage(), false);
                        listener.onFailedUpload();
                    }
                }).sendRecord(voiceModel.getOutputFilePath() + ".mp3", sendMessage);
            }
        }).start();

    }

    /**
     * Each of these helpers asks the activity whether the system advises explaining this
     * permission before asking again.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowReadExternalRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(listener.getViewActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowRecordAudioRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(listener.getViewActivity(), Manifest.permission.RECORD_AUDIO);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowWriteExternalRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(listener.getViewActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Requires that initVoiceListener has already created recordingHelper. It opens the file with
     * initFile(false), where a failure is only printed, then starts capture, resets the second
     * count and starts the one-second ticker.
     */
    private void startRecord() {
        requestAudioFocus();

        try {
            recordingHelper.initFile(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordingHelper.startRecording();
        shouldStopTimer = false;
        recordedSeconds = 0;
        startTimer(true, 1000);
    }

    /**
     * Each call replaces ticker, so removeCallbacks reaches only the latest chain. Recording mode
     * ticks each second and counts only once the helper reports recorded bytes. When the count
     * passes maxRecordingDuration, the run acts as a press in RECORDING, which pauses the
     * recording and posts no further ticks. Playback mode updates the time text and reposts after
     * delay while isPlayingRecord holds.
     */
    private void startTimer(final boolean isRecording, final int delay) {
        ticker = new Runnable() {
            @Override
            public void run() {
                if (isRecording) {
                    // A count of 240 is not over the limit, so it becomes 241 and is shown. The
                    // next run then stops the recording.
                    if (recordedSeconds > maxRecordingDuration) {
                        handleRecordButtonClick(RecordButton.RecordState.RECORDING);
                    } else {
                        if (!shouldStopTimer) {
                            if (recordingHelper.recordedBytesExists) {
                                recordedSeconds++;
                                SimpleDateFormat recordTimeFormat = new SimpleDateFormat(voiceModel.getRecordTimeFormat(),
                                        Locale.getDefault());
                                // elapsed time, not a time of day: no zone's offset
                                recordTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                listener.updateTimeText(recordTimeFormat.format(new Date(recordedSeconds * 1000)));
                            }
                            timeTicker.postDelayed(this, 1000);
                        }
                    }
                } else {
                    if (isPlayingRecord) {
                        playerPositionUpdater();
                        timeTicker.postDelayed(this, delay);
                    }
                }
            }
        };
        timeTicker.postDelayed(ticker, delay);
    }

    /**
     * Gives back focus and releases the player, so a later play prepares a new one.
     */
    private void stopPlay() {
        abandonAudioFocus();
        isPlayingRecord = false;
        releasePlayer();
    }

    private void stopStreamPlayback() {
        listener.stopPlayer();
    }

    private boolean writePermissionDenied() {
        return checkPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Below API 23 every permission counts as granted. From API 23 the audio permission is needed,
     * and below API 26 both storage permissions are needed as well.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkForPermissionsGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean result = !audioRecordPermissionDenied();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                result = result && !writePermissionDenied()
                        && !readPermissionDenied();
            }
            return result;
        } else {
            return true;
        }
    }

    /**
     * Model callback. An IO error is only logged and leaves the edit state unchanged.
     */
    @Override
    public void cut() {
        try {
            recordingHelper.getCutWavAudio(voiceModel.getOutputFilePath() + "_temp.pcm");
        } catch (IOException e) {
            Logger.logE("RecordVoicePresenter: Cannot cut record.", e);
        }
    }

    /**
     * With a helper present, this releases it, deletes every recorded file and drops the view
     * references; the player is released either way. Call it last, because recordingHelper is null
     * afterwards and most handlers assume it is set.
     */
    public void destroy() {
        if (recordingHelper != null) {
            Logger.logD("RecordVoicePresenteronDestroy. Release recordSampler and set it null");
            recordingHelper.release();
            voiceModel.removeAllRecordedFiles();
            detachViews();
        }
        recordingHelper = null;
        releasePlayer();
    }

    /**
     * EDIT opens the cut screen, but only when the full record is not playing. APPLY stops
     * playback, commits the cut, rebuilds the wave from the cut .wav and returns to EDIT. Both
     * button captions are sent afterwards in every case, even when EDIT was skipped.
     */
    public void handleEditApplyButton() {
        AnalyticsHelper.shoutoutEditDoneClick(applyEditState);
        switch (applyEditState) {
            case EDIT: {
                if (!isPlayingRecord) {
                    listener.showCutScreen();
                    listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
                    playRevertState = PlayRevertState.REVERT;
                    applyEditState = ApplyEditState.APPLY;
                }
                break;
            }
            case APPLY: {
                if (playRevertState == PlayRevertState.PLAY) {
                    stopPlay();
                }
                voiceModel.applyFileChanges();
                displayRecordedAmplitude(true);
                listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
                playRevertState = PlayRevertState.PAUSE;
                applyEditState = ApplyEditState.EDIT;
                break;
            }
        }
        listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                voiceModel.getPlayRevertCaption(playRevertState));
        listener.applyEditCallback(voiceModel.getApplyEditSource(applyEditState),
                voiceModel.getApplyEditCaption(applyEditState), (applyEditState == ApplyEditState.APPLY));
    }

    /**
     * Outside the cut screen, this stops playback and deletes, with a confirmation if records
     * exist, before closing the page. In the cut screen it only asks whether to discard the cut.
     */
    public void handleHomeButtonClick() {
        if (applyEditState != ApplyEditState.APPLY) {
            if (playRevertState == PlayRevertState.PLAY) {
                stopPlay();
            }
            deleteRecordedFile();
        } else {
            cancelChanges();
        }
    }

    public void handlePermissionsResponse(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Permissions count as granted only if at least one result came back and every result
            // is granted; an empty array counts as denied.
            boolean permissionGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
            listener.permissionsGranted(permissionGranted);
            if (permissionGranted) {
                initVoiceListener();
                startRecord();
            }
        }
    }

    /**
     * PLAY stops playback and shows the PAUSE caption. PAUSE asks for focus, sets autoplay and
     * prepares the player, so the caption and playback change in onPrepared. REVERT, which is set
     * while the cut screen is open, asks whether to discard the cut.
     */
    public void handlePlayRevertButton() {
        AnalyticsHelper.shoutoutPlayRevertClick(playRevertState);
        switch (playRevertState) {
            case PLAY: {
                playRevertState = PlayRevertState.PAUSE;
                stopPlay();
                listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                        voiceModel.getPlayRevertCaption(playRevertState));
                break;
            }
            case PAUSE: {
                playRevertState = PlayRevertState.PLAY;
                requestAudioFocus();
                autoplay = true;
                preparePlayerToPlay();
                break;
            }
            case REVERT: {
                cancelChanges();
                break;
            }
        }
    }

    /**
     * The given state is the button's state before the press, and it chooses the action. Any
     * exception from a handler is logged and swallowed, leaving the states as they were at that
     * moment.
     */
    public void handleRecordButtonClick(RecordButton.RecordState state) {
        AnalyticsHelper.shoutoutRecordClick(state);
        try {
            switch (state) {
                case INITIAL: {
                    handleInitialState();
                    break;
                }
                case RECORDING: {
                    handleRecordingState();
                    break;
                }
                case RECORD_PAUSED: {
                    handleRecordPausedState();
                    break;
                }
                case PLAYING_EDIT: {
                    handlePlayingEdit();
                    break;
                }
                case PAUSED_EDIT: {
                    handlePauseEdit();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Oops, something happened, when record button was pressed", e);
        }
    }

    /**
     * Expects startEditRecord to have run for this drag, storing the delta and the other marker's
     * position. For example, a left marker at 100 touched at raw 130 gives a delta of -30, so a
     * move to raw 180 puts it at 150. The left marker is clamped between 0 and the right marker's
     * X minus the right marker's width. The right marker is clamped between the left X plus its
     * width and the visualizer's right bound minus its own width.
     */
    public void moveEditRecord(EditMarkerView v, float rawXEvent) {
        if (v == leftSideCutter) {
            xLeftStop = rawXEvent + xLeftDelta;
            if (xLeftStop < 0) {
                xLeftStop = 0;
            }
            if (xLeftStop > (xRightStop - rightSideCutter.getWidth())) {
                xLeftStop = xRightStop - rightSideCutter.getWidth();
            }
            v.setX(xLeftStop);
            // id 1 marks the left selector and id 2 the right one.
            listener.updateAmplitudeSelector(xLeftStop, 1);
            mVisualizerView.setLeftOffset((int) xLeftStop);
        } else {
            xRightStop = rawXEvent + xRightDelta;
            if (xRightStop < (xLeftStop + leftSideCutter.getWidth())) {
                xRightStop = xLeftStop + leftSideCutter.getWidth();
            }
            if (xRightStop > (mVisualizerView.getRight() - rightSideCutter.getWidth())) {
                xRightStop = (mVisualizerView.getRight() - rightSideCutter.getWidth());
            }
            v.setX(xRightStop);
            // xRightStop stays the marker's view X, as after a left-marker drag, which is how
            // calculateStopPlayPosition reads it. The offsets take the marker's right edge.
            float offset = xRightStop + rightSideCutter.getWidth();
            listener.updateAmplitudeSelector(offset, 2);
            mVisualizerView.setRightOffset((int) offset);
        }
    }

    /**
     * Inflates the message form into a dialog with a counter starting at 0 of 50. Send uploads the
     * typed text, and either button hides the keyboard and drops editText. The local listener
     * shadows the field, which is why this.listener appears below.
     */
    public void openMessageDialog() {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    sendRecordToServer(editText.getText().toString());
                    AnalyticsHelper.shoutoutSendItemClick();
                }
                hideKeyboard(editText);
                editText = null;
                dialog.dismiss();
            }
        };

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View parent = inflater.inflate(R.layout.send_recording, null, false);

        editText = parent.findViewById(R.id.message_to_send);
        TextInputLayout layout = parent.findViewById(R.id.message_to_send_layout);
        layout.setHint(voiceModel.getSendDialogTitle());

        // The keyboard is requested only if the field took focus.
        if (editText.requestFocus()) {
            showKeyboard(editText);
        }

        final TextView characters = parent.findViewById(R.id.characters_counter);
        characters.setText(String.format(Locale.getDefault(), voiceModel.getSendFormat(), 0, 50));
        handleEditTextEvent(editText, characters);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
                .setView(parent)
                .setTitle(voiceModel.getTypeYourMessageCation())
                .setPositiveButton(voiceModel.getSendPositive(), listener)
                .setNegativeButton(voiceModel.getSendNegative(), listener);

        if(this.listener.isLiveActivity()) {
            builder.show();
        }
    }

    /**
     * Unlike startRecord's initFile(false), initFile(true) reopens the output before capture
     * restarts. If the file cannot be found, this only logs and capture does not start.
     */
    public void resumeRecording() {
        if (recordingHelper != null) {
            try {
                recordingHelper.initFile(true);
                recordingHelper.startRecording();
            } catch (FileNotFoundException e) {
                Logger.logE("RecordVoicePresenter: Could not resume recording. cannot get file to write");
            }
        }
    }

    /**
     * The view's tag must be an Integer: 0 for the header, 1 for the record button, 2 for
     * play/revert and 3 for edit/apply. Tags 2 and 3 change text only in INITIAL. Other tags do
     * nothing, and a null tag throws on unboxing.
     */
    public void setRecordHint(TextView textView, RecordButton.RecordState state) {
        switch ((int) textView.getTag()) {
            case 0: {
                textView.setText(voiceModel.getStateCaptions(state).getHeaderCaption());
                break;
            }
            case 1: {
                textView.setText(voiceModel.getStateCaptions(state).getRecordButtonString());
                break;
            }
            case 2: {
                if (state == RecordButton.RecordState.INITIAL) {
                    textView.setText(voiceModel.getStateCaptions(state).getPlayRevertCaption());
                }
                break;
            }
            case 3: {
                if (state == RecordButton.RecordState.INITIAL) {
                    textView.setText(voiceModel.getStateCaptions(state).getEditApplyCaption());
                }
                break;
            }
        }
    }

    /**
     * Has only a positive button. It calls askForPermissions(false), which cannot choose a
     * rationale again and so requests whatever is still denied.
     */
    public void showRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        builder.setTitle(voiceModel.getRationaleTitle());
        builder.setMessage(voiceModel.getRationaleMessage());
        DialogInterface.OnClickListener listerner = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    askForPermissions(false);
                }
                dialog.dismiss();
            }
        };

        builder.setPositiveButton(voiceModel.getPositiveTitle(), listerner);

        if(this.listener != null && this.listener.isLiveActivity()) {
            builder.show();
        }
    }

    /**
     * Called at touch down. It stores the offset between the marker's X and the touch so the
     * marker moves without jumping, and it reads the other marker's current X, which
     * moveEditRecord uses as a bound.
     */
    public void startEditRecord(EditMarkerView v, float rawX) {
        if (v == leftSideCutter) {
            xLeftStart = v.getX();
            xLeftDelta = xLeftStart - rawX;
            xRightStop = rightSideCutter.getX();
        } else {
            xRightStart = v.getX();
            xRightDelta = xRightStart - rawX;
            xLeftStop = leftSideCutter.getX();
        }
    }

    /**
     * Does nothing without a helper. A running recording is paused and its wave drawn, then focus
     * is given back and the recording ticker is stopped; in PLAYING_EDIT the pending tick is not
     * removed. On finishing, the player is released and the visualizer detached, while the helper
     * is kept for destroy.
     */
    public void stop(boolean isFinishing) {
        Log.d(TAG, "RecordVoiceActivity on Stop called. Record state is " + listener.getButtonState());
        if (recordingHelper != null) {
            if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                Log.d(TAG, "In RECORDING state. Pause recording");
                pauseRecording();
                Log.d(TAG, "Display amplitude");
                displayRecordedAmplitude(false);
                Log.d(TAG, "Display amplitude - SUCCESS");
            }
            Log.d(TAG, "Abandon audio focus");
            abandonAudioFocus();
            Log.d(TAG, "Abandon audio focus- SUCCESS");
            shouldStopTimer = true;
            if (!(listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) && ticker != null) {
                Log.d(TAG, "Remove timer's callback");
                timeTicker.removeCallbacks(ticker);
            }
            if (isFinishing) {
                Log.d(TAG, "activity is finishing. Clear all objects.");
                releasePlayer();
                recordingHelper.detachVisualizer();
            }
        }
    }

    public void translateTitle(MaterialButton sendButton) {
        sendButton.setText(voiceModel.getPostCaption());
    }

    /**
     * Nulls the view references; destroy calls it after the helper is released.
     */
    private void detachViews() {
        mVisualizerView = null;
        leftSideCutter = null;
        rightSideCutter = null;
    }

    /**
     * Must run before any drag or edit, because the position calculations and moveEditRecord read
     * both markers.
     */
    public void attachEditSelectors(EditMarkerView left, EditMarkerView right) {
        this.leftSideCutter = left;
        this.rightSideCutter = right;
    }

    /**
     * Must run before initVoiceListener, which attaches this view to the helper.
     */
    public void attachVisualizer(VisualizerView visualizer) {
        this.mVisualizerView = visualizer;
    }

    /**
     * Callbacks into the hosting screen; the constructor takes the listener from the context.
     * getButtonState is the only record of the button state that the handlers branch on.
     */
    public interface RecordVoiceListener {
        RecordButton.RecordState getButtonState();

        void setButtonState(RecordButton.RecordState state);

        /**
         * xPos is in view X coordinates; id 1 is the left selector and id 2 the right one.
         */
        void updateAmplitudeSelector(float xPos, int id);

        @TargetApi(Build.VERSION_CODES.M)
        void callPermissionsRequest(String[] permissions, int requestCode);

        void playRevertCallback(int source, String caption);

        /**
         * isApplyState is true while the cut screen is open.
         */
        void applyEditCallback(int source, String caption, boolean isApplyState);

        void showToast(String message, boolean isLong);

        Activity getViewActivity();

        void displayRecordAmplitude();

        void revertToInitial();

        void updateTimeText(String timeText);

        /**
         * Checked before each dialog is shown.
         */
        boolean isLiveActivity();

        void showCutScreen();

        void permissionsGranted(boolean granted);

        void stopPlayer();

        void onSuccessUpload();

        void onFailedUpload();

        void closePage();
    }

    /**
     * In EDIT, the next edit/apply press opens the cut screen. In APPLY the cut screen is open,
     * and the next press commits the cut.
     */
    public enum ApplyEditState {
        EDIT,
        APPLY
    }

    /**
     * PLAY means full playback is running or being prepared, and PAUSE means it is stopped. REVERT
     * is used in the cut screen and makes the button offer to discard the cut.
     */
    public enum PlayRevertState {
        PLAY,
        PAUSE,
        REVERT
    }
}
