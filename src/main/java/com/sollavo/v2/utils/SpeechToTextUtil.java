/*
 * Turns spoken phrases into app actions. getSpeechIntent builds the recognizer intent and marks
 * recognition as in progress. The caller starts that intent with REQUEST_CODE, and
 * onActivityResult then tries each recognized alternative in order through handleCommand until one
 * is handled. handleCommand matches the phrase against localized command words and acts through
 * the first registered listener or through PlaybackServiceHelper, and it records the attempted
 * command and stop state for later reads. Registering listeners, handling results and reading
 * results only take effect while client features report voice as enabled.
 */
package com.sollavo.v2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PagesModel;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class SpeechToTextUtil {

    private static SpeechToTextUtil instance;

    /**
     * The shared instance is created lazily; its constructor loads the localized command words, so
     * LocaleUtils is first queried here.
     */
    public static SpeechToTextUtil getInstance() {
        if (instance == null) {
            instance = new SpeechToTextUtil();
        }
        return instance;
    }

    /**
     * The fallback ends with a blank line, so the tip appears on its own line beneath the
     * greeting.
     */
    private String buildTip(String tip) {
        String customText = LocaleUtils.getInstance().getString(R.string.voice_dialog_greetings);
        // unresolved template text falls back to the default greeting
        if (customText.contains("::")) {
            customText = "Hi, how can I help you?" +
                    "\n" +
                    "\n";
        }
        return customText + tip;
    }

    private boolean handleCommand(String command) {
        // Only the exact phrase stops playback, compared after lowercasing; "stop" matches but
        // "please stop" falls through to the checks below.
        if (TextUtils.equals(command.toLowerCase(), STOP_PLAYING_COMMAND)) {
            // Chooses between stopping and pausing: with no played show it stops, with a live
            // endless show it stops, and any other show is paused.
            boolean isStopping = false;
            if (speechListeners != null && !speechListeners.isEmpty() && speechListeners.get(0) != null) {
                if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    if (PlaybackDataStore.getInstance().getPlayedShow().isLive() &&
                            PlaybackDataStore.getInstance().getPlayedShow().isEndless()) {
                        isStopping = true;
                    } else {
                        isStopping = false;
                    }
                } else {
                    isStopping = true;
                }
                // Set whenever a listener exists, and stays true until clearStopCommand is called.
                isStopCommand = true;
                // outside the expanded player playback is always stopped
                if (!(speechListeners.get(0).getRequiredContext() instanceof ExpandedPlayerActivity)) {
                    PlaybackServiceHelper.stop(speechListeners.get(0).getRequiredContext(), true);
                } else {
                    if (isStopping) {
                        PlaybackServiceHelper.stop(speechListeners.get(0).getRequiredContext(), isStopping);
                    } else {
                        this.speechListeners.get(0).pauseCommand();
                    }
                }
            }
            // Returns true even when no listener is registered, so a stop phrase always ends the
            // scan of alternatives.
            return true;
        }

        // Branch order decides ties: "play next" starts with the play word, so it is taken as a
        // playable command and never reaches the next check.
        if (isPlayableCommand(command)) {
            // Checks every stored alternative, not just this command, so "play live" anywhere in
            // the results selects live playback.
            if (isPlayLiveCommand(recognitionResults)) {
                internalCommand = Command.LIVE;

                if (speechListeners != null && !speechListeners.isEmpty() && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        PlaybackServiceHelper.playLive(speechListeners.get(0).getRequiredContext());
                    }
                    // Results are cleared once live playback is requested. This happens even if
                    // the listener refused the command, and the scan in onActivityResult is over
                    // because true is returned.
                    recognitionResults.clear();
                    return true;
                }
            } else {
                // When the listener refuses the command, false is returned at the end and
                // onActivityResult tries the next alternative.
                internalCommand = Command.ON_DEMAND;

                if (speechListeners != null && !speechListeners.isEmpty() && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        // Passes the whole result list, which is the same list object held here
                        // while voice is supported.
                        speechListeners.get(0).playShow(getRecognitionResults());
                        return true;
                    }
                }
            }

        } else if (command.toLowerCase().contains(OPEN_PAGE_COMMAND)) {
            internalCommand = Command.OPEN_PAGE;
            if (!speechListeners.isEmpty() && speechListeners.get(0).isCommandAvailable(internalCommand)) {
                // Example: "Open Page News" becomes "news" after lowercasing, removing the page
                // words and trimming.
                String page = command.toLowerCase().replace(OPEN_PAGE_COMMAND, "").trim();
                ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
                if (clientFeaturesModel != null) {
                    PagesModel pagesModel = clientFeaturesModel.getPagesModel();
                    if (pagesModel != null && pagesModel.getPages() != null) {
                        for (PageModel pageModel : pagesModel.getPages()) {
                            // A page matches by its type key or by its localized caption, ignoring
                            // case; the first matching page in the list is opened.
                            if (TextUtils.equals(pageModel.getType().getKey().toLowerCase(), page.toLowerCase()) ||
                                    TextUtils.equals(pageModel.getCaption(speechListeners.get(0).getRequiredContext()).toLowerCase(), page.toLowerCase())) {
                                if (speechListeners != null && speechListeners.get(0) != null) {
                                    speechListeners.get(0).openPage(pageModel.getType(), pageModel.isItSidePage());
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        } else if (command.toLowerCase().contains(CLOSE_PAGE_COMMAND)) {
            internalCommand = Command.CLOSE_PAGE;
            if (speechListeners != null && !speechListeners.isEmpty() && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).closePage();
                    return true;
                }
            }
            return false;
        } else if (isNextCommand(command)) {
            internalCommand = Command.NEXT;
            if (speechListeners != null && !speechListeners.isEmpty() && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).playNext();
                    return true;
                }
            }
        } else if (isPreviousCommand(command)) {
            internalCommand = Command.PREVIOUS;
            if (speechListeners != null && !speechListeners.isEmpty() && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).playPrevious();
                    return true;
                }
            }
        } else if (isResumeCommand(command)) {
            internalCommand = Command.RESUME;
            if (speechListeners != null && !speechListeners.isEmpty() && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).resumePlaying();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Overwrites the English defaults declared below with localized words. It runs once, from the
     * constructor.
     */
    private static void initCommands() {
        PLAY_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_play);
        LIVE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_live);
        NEXT_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_next);
        PREVIOUS_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_previous);
        STOP_PLAYING_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_stop);
        OPEN_PAGE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_open_page);
        CLOSE_PAGE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_close_page);
        RESUME_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_resume);
    }

    /**
     * Read fresh on every call, so a change in client features takes effect on the next call.
     */
    public boolean isSupported() {
        return SollavoDataStore.getInstance().getClientFeatures() != null
                && SollavoDataStore.getInstance().getClientFeatures().isVoiceEnabled();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isSupported()) return;
        switch (requestCode) {
            case REQUEST_CODE: {
                // Cleared for every result code, including a cancelled recognition.
                inProgress = false;

                if (resultCode == Activity.RESULT_OK && data != null) {

                    recognitionResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    // Alternatives are tried in the recognizer's order, and only the first handled
                    // one is kept in command.
                    for (String command : recognitionResults) {
                        boolean gotIt = handleCommand(command);
                        if (gotIt) {
                            this.command = command;
                            return;
                        }
                    }
                    // Reached only when no alternative was handled; a result that is not OK, or
                    // has no data, notifies nobody.
                    if (speechListeners != null && !speechListeners.isEmpty() && speechListeners.get(0) != null) {
                        speechListeners.get(0).requestNotRecognized();
                    }
                }
                break;
            }
        }
    }

    public void addSpeechListener(SpeechRecognitionListener listener) {
        if (isSupported()) {
            this.speechListeners.add(listener);
        }
    }

    public void clearRecognitionResults() {
        if (this.recognitionResults != null) {
            this.recognitionResults.clear();
        }
    }

    public ArrayList<String> getRecognitionResults() {
        if (isSupported()) {
            // Returns the stored list itself, so clearing it here also empties the list a listener
            // received. It is null until a result has arrived.
            return recognitionResults;
        }
        return new ArrayList<>();
    }

    /**
     * Marks recognition as in progress; onActivityResult clears the flag for REQUEST_CODE. The
     * same locale is also passed as the only additional language.
     */
    public Intent getSpeechIntent(String locale, String tip) {
        inProgress = true;
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Free-form model, so whole phrases such as "open page news" come back as text rather than
        // short query terms.
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
        speechIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{locale});
        speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, buildTip(tip));
        return speechIntent;
    }

    public String getTrimmedCommand(String result) {
        // Every occurrence of the play word is removed, not just the leading one: "play the
        // playlist" becomes "the list".
        return result.toLowerCase().replace(PLAY_COMMAND, "").trim();
    }

    public boolean isNextCommand(String result) {
        // Substring match: any phrase containing the next word counts, in any letter case, like
        // the play and page checks.
        return TextUtils.equals(result, NEXT_COMMAND) || !TextUtils.isEmpty(result) && result.toLowerCase().contains(NEXT_COMMAND);
    }

    public boolean isPlayLiveCommand(String result) {
        return TextUtils.equals(result, LIVE_COMMAND) || !TextUtils.isEmpty(result) && result.contains(LIVE_COMMAND);
    }

    public boolean isPlayableCommand(String result) {
        // Example: "Play jazz" is playable, while "let's play" is not because it does not start
        // with the play word.
        return result.toLowerCase().contains(PLAY_COMMAND) && result.toLowerCase().startsWith(PLAY_COMMAND);
    }

    public boolean isPreviousCommand(String result) {
        return TextUtils.equals(result, PREVIOUS_COMMAND) || !TextUtils.isEmpty(result) && result.toLowerCase().contains(PREVIOUS_COMMAND);
    }

    public boolean isResumeCommand(String result) {
        return TextUtils.equals(result, RESUME_COMMAND) || !TextUtils.isEmpty(result) && result.toLowerCase().contains(RESUME_COMMAND);
    }

    public void removeSpeechListener(SpeechRecognitionListener listener) {
        if (isSupported()) {
            // Ignored when voice is not supported, as with addSpeechListener.
            this.speechListeners.remove(listener);
        }
    }

    /**
     * Returns true if any trimmed alternative has the live word as a word of its own, so "play
     * live" anywhere in the list selects live playback and "play olive tree" does not.
     */
    public boolean isPlayLiveCommand(ArrayList<String> recognitionResults) {
        boolean gotIt = false;
        for (String result : recognitionResults) {
            // The play word is removed first, so "play live" reduces to "live" and matches the
            // equality test.
            result = getTrimmedCommand(result);
            // Padding both sides with spaces turns the check into a whole-word match: " live now "
            // contains " live ", but " olive tree " does not.
            gotIt = TextUtils.equals(result, LIVE_COMMAND) || !TextUtils.isEmpty(result) && (" " + result + " ").contains(" " + LIVE_COMMAND + " ");
            if (gotIt)
                break;
        }
        return gotIt;
    }

    /**
     * Values recorded in internalCommand to describe the last command attempted.
     */
    public enum Command {
        PLAY, LIVE, NEXT, PREVIOUS, OPEN_PAGE, STOP, CLOSE_PAGE, ON_DEMAND, RESUME
    }

    /**
     * Tells a screen that the last handled phrase was the stop command; read through
     * isStopCommandCalled.
     */
    private boolean isStopCommand = false;

    /**
     * Set as soon as a phrase matches a branch, even when the listener refuses it or nothing is
     * handled.
     */
    private Command internalCommand;
    /**
     * Request code that callers must use when starting the speech intent, so onActivityResult
     * recognizes the result.
     */
    public static final int REQUEST_CODE = 100;

    /**
     * English defaults; initCommands replaces them with localized words when the instance is
     * built.
     */
    private static String PLAY_COMMAND = "play";
    private static String LIVE_COMMAND = "live";
    private static String NEXT_COMMAND = "next";
    private static String PREVIOUS_COMMAND = "previous";
    private static String STOP_PLAYING_COMMAND = "stop";
    private static String OPEN_PAGE_COMMAND = "open page";
    private static String CLOSE_PAGE_COMMAND = "close page";
    private static String RESUME_COMMAND = "resume";

    /**
     * The recognized alternative that was handled last.
     */
    private String command;

    /**
     * True from getSpeechIntent until onActivityResult receives a result for REQUEST_CODE.
     */
    private boolean inProgress = false;

    /**
     * Several listeners may be registered, but only the first one in the list receives commands.
     */
    private ArrayList<SpeechRecognitionListener> speechListeners = new ArrayList<>();
    /**
     * Replaced by each OK result with data, and cleared when live playback is requested.
     */
    private ArrayList<String> recognitionResults;
    private SpeechToTextUtil() {
        initCommands();
    }

    public void clearStopCommand() {
        isStopCommand = false;
    }

    public Command getInternalCommand() {
        return internalCommand;
    }

    public ArrayList<Model> getRecognizedPosts() {
        return recognizedPosts;
    }

    public boolean isStopCommandCalled() {
        return isStopCommand;
    }

    public void setRecognizedPosts(ArrayList<Model> recognizedPosts) {
        this.recognizedPosts = recognizedPosts;
    }

    /**
     * Only stored and returned here; no method in this class reads it.
     */
    private ArrayList<Model> recognizedPosts;

    /**
     * Implemented by screens that accept voice commands. isCommandAvailable gates each action, and
     * getRequiredContext supplies the context for playback calls and captions.
     */
    public interface SpeechRecognitionListener {
        boolean isCommandAvailable(Command command);

        void requestNotRecognized();

        void pauseCommand();

        void playShow(ArrayList<String> results);

        void playNext();

        void playPrevious();

        void resumePlaying();

        void openPage(PageModel.Type type, boolean isSidePage);

        void closePage();

        Context getRequiredContext();
    }
}
