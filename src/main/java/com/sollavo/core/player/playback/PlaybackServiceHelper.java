/*
 * Turns player commands into Intents for PlaybackService and sends each one through startService.
 * That method posts to the main looper and, on Android 12 and later, may route a background start
 * through PlaybackAlarmManager. The play, prepare, pause, resume, stop, skip and change-show
 * commands first send a play log through ServerLogHelper for the show held in PlaybackDataStore,
 * and any exception from logging is caught so the command still goes out. The static lastAction is
 * mirrored into PreferenceSettings by setLastAction and steers later calls: play stops first after
 * a PLAY, prepare stops after a PLAY, and resume does nothing after a PLAY. The query methods read
 * the live PlaybackService instance and return defaults when there is none.
 */
package com.sollavo.core.player.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sollavo.core.alarm.playback.PlaybackAlarmManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.Constants;
import com.sollavo.core.player.StopParams;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.ServerLogHelper;

import java.util.EnumSet;
import java.util.Objects;

public class PlaybackServiceHelper {

    private static final String TAG = "ServiceHelper";

    /**
     * The last requested action constant, changed only through setLastAction; it is null until the
     * first such command in this process.
     */
    private static String lastAction;
    /**
     * Wall-clock milliseconds of the latest play, prepare, change-show or next/previous request,
     * exposed by getStartPlayingTime; stop and pause leave it unchanged.
     */
    private static long startPlayingTime;

    /**
     * Logs the given action for the new show, then asks the service to switch streams with
     * ACTION_CHANGE_URL. The preroll is attached only when the show has one, and the context must
     * be non-null here because it has no fallback.
     */
    public static void changePlayedShow(Context context,ServerLogHelper.PlayAction action, ShowModel showModel) {
        Logger.logD(TAG + ": Change played show");
        try {
            // The last log argument is true only for a show that is both live and endless; a
            // non-live show always reports false.
            ServerLogHelper.getInstance(context).sendPlaybleLog(
                    action,
                    showModel.getStreamUrl(),
                    showModel.getName(),
                    showModel.isLive() ? showModel.isEndless() : false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Records PREPARE rather than PLAY, so a following resume is not skipped and a following
        // play does not stop on this basis alone.
        setLastAction(Constants.ACTION_PREPARE);
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(Constants.ACTION_CHANGE_URL);
        intent.putExtra(Constants.STREAM_URL_KEY, showModel.getStreamUrl());
        if (!TextUtils.isEmpty(showModel.getPrerollUrl())) {
            intent.putExtra(Constants.PREROLL_URL_KEY, showModel.getPrerollUrl());
        }
        intent.putExtra(Constants.NOTIFICATION_CONTINUOUS_KEY, false);
        startPlayingTime = System.currentTimeMillis();
        startService(context, intent, false);
    }

    /**
     * Sends ACTION_FORCE_STOP_PREROLL without touching lastAction. If anything before the post
     * throws, the running service instance, if any, is stopped directly instead.
     */
    public static void forceStopPreroll(Context context){
        Logger.logD(TAG + ": Stop playback for preroll ad");
        try {
            if (context == null) {
                context = SollavoApplication.getAppContext();
            }
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(Constants.ACTION_FORCE_STOP_PREROLL);
            startService(context, intent, false);
        } catch (Exception exception) {
            exception.printStackTrace();
            if (PlaybackService.getInstance() != null) {
                PlaybackService.getInstance().stopSelf();
            }
        }
    }

    /**
     * Returns 0 when no service instance exists, so a missing service looks the same as a
     * zero-length stream.
     */
    public static int getDuration() {
        int duration = 0;
        PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            duration = playbackService.getDuration();
        }
        return duration;
    }

    /**
     * Falls back to INITIAL when the service is not running; isBuffering, isPlaying and isIdle all
     * build on this.
     */
    public static PlaybackState getPlaybackState() {
        PlaybackState playbackState = PlaybackState.INITIAL;
        PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            playbackState = playbackService.getPlaybackState();
        }
        return playbackState;
    }

    public static int getPosition() {
        int position = 0;
        PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            position = playbackService.getPosition();
        }
        return position;
    }

    public static boolean isBuffering() {
        return getPlaybackState() == PlaybackState.LOADING;
    }

    /**
     * Idle means the reported state is PAUSED, INITIAL or ERROR (INITIAL also covers "no service")
     * and the state is neither PLAYING nor LOADING.
     */
    public static boolean isIdle() {
        PlaybackState state = getPlaybackState();
        boolean status = EnumSet.of(PlaybackState.PAUSED, PlaybackState.INITIAL, PlaybackState.ERROR)
            .contains(state);
        return status && !isPlaying () && !isBuffering();
    }

    public static boolean isPlaying() {
        return getPlaybackState() == PlaybackState.PLAYING;
    }

    /**
     * Reports false when no service instance exists.
     */
    public static boolean isPlayingPreroll(){
        boolean isPlaying = false;
        PlaybackService playbackService = PlaybackService.getInstance();
        if (playbackService != null) {
            isPlaying = playbackService.getPlayingPreroll();
        }
        return isPlaying;
    }

    @SuppressLint("StringFormatInvalid")
    public static void nextButtonPressed(Context context){
        Logger.logD(TAG + ": Next button pressed");
        setLastAction(Constants.ACTION_PLAY);
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(Constants.ACTION_SKIP_TO_NEXT);
        intent.putExtra(Constants.NOTIFICATION_CONTINUOUS_KEY, false);
        startPlayingTime = System.currentTimeMillis();
        startService(context, intent, false);
    }

    /**
     * Sets lastAction to PAUSE before logging, and sends the pause intent even when no show is
     * stored.
     */
    public static void pause(Context context) {
        Logger.logD(TAG + ": Pause playback");
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        setLastAction(Constants.ACTION_PAUSE);

        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();

                ServerLogHelper.getInstance(context)
                        .sendPlaybleLog(
                                ServerLogHelper.PlayAction.ACTION_PAUSE,
                                showModel.getStreamUrl(),
                                showModel.getName(),
                                showModel.isLive()? showModel.isEndless() : false
                        );
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(Constants.ACTION_PAUSE);
        startService(context, intent, false);
    }

    /**
     * Passes the raw isLive flag as the continuous flag, so a live but non-endless show gives true
     * here but false in the overload that takes a source.
     */
    public static void play(Context context, ShowModel showModel) {
        play(
            context,
            showModel.getStreamUrl(),
            showModel.getPrerollUrl(),
            showModel.isLive(),
            null,
            false
        );
    }

    public static void play(Context context, ShowModel showModel, String source) {
        play(
            context,
            showModel.getStreamUrl(),
            showModel.getPrerollUrl(),
            showModel.isLive() ? showModel.isEndless() : false,
            source,
            false
        );
    }

    public static void play(Context context, String streamUrl) {
        play(context, streamUrl, null, false, null, false);
    }

    /**
     * preroll must be non-null, since its audio URL is read unconditionally to fill the preroll
     * extra.
     */
    public static void play(Context context, String streamUrl, PrerollModel preroll){
        play(context, streamUrl, preroll.getAudioUrl(), false, null, false);
    }

    public static void play(Context context, ShowModel showModel, PrerollModel preroll){
        play(
                context,
                showModel.getStreamUrl(),
                preroll.getAudioUrl(),
                showModel.isLive() ? showModel.isEndless() : false,
                null,
                false);
    }

    public static void play(Context context, ShowModel showModel, PrerollModel preroll, String source){
        play(
                context,
                showModel.getStreamUrl(),
                preroll.getAudioUrl(),
                showModel.isLive() ? showModel.isEndless() : false,
                source,
                false);
    }

    public static void playLive(Context context){
        playLive(context, false);
    }

    /**
     * Sends ACTION_PLAY_AFTER_AD without changing lastAction or startPlayingTime; on failure it
     * falls back the same way forceStopPreroll does.
     */
    public static void playAfterInterstitial(Context context){
        Logger.logD(TAG + ": Stop playback for preroll ad");
        try {
            if (context == null) {
                context = SollavoApplication.getAppContext();
            }
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(Constants.ACTION_PLAY_AFTER_AD);
            startService(context, intent, false);
        } catch (Exception exception) {
            exception.printStackTrace();
            if (PlaybackService.getInstance() != null) {
                PlaybackService.getInstance().stopSelf();
            }
        }
    }

    /**
     * Every public play overload and playLive end up here. The steps run in order: an optional
     * stop, a log, recording PLAY, then sending ACTION_PLAY with the URL, the optional source and
     * preroll, and the continuous flag. For example, two play calls in a row cause a stop between
     * them, because the first already set lastAction to PLAY even if the service has not started
     * yet. isAlarm is passed through to startService so that a start triggered by an alarm skips
     * the alarm detour.
     */
    private static void play(
            Context context, String url, String preroll, boolean isLive, String source, boolean isAlarm) {

        // A stop is needed if the last request was PLAY or the service is playing or buffering.
        // The stop keeps buffering and the played show, which a caller may have stored already.
        boolean shouldStop = TextUtils
            .equals(getLastAction(), Constants.ACTION_PLAY) || isPlaying() || isBuffering();

        Logger.logD(TAG + ": Play for stream [" + url + "] called");
        if (shouldStop) {
            Logger.logD(TAG + ": Should stop player before start");
            stop(context, false, true);
        }
        try {
            // The log uses the name of the show that is played now, but the new url.
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context)
                    .sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PLAY, url, showModel.getName(), isLive);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        setLastAction(Constants.ACTION_PLAY);
        // The null-context fallback comes after the stop and log calls: stop substitutes the
        // application context itself, and the log call sits inside a try.
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }

        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(Constants.ACTION_PLAY);
        intent.putExtra(Constants.STREAM_URL_KEY, url);
        // The source travels as SOURCE_KEY and is dropped when null or empty.
        if (source != null && !source.isEmpty()) {
            intent.putExtra(Constants.SOURCE_KEY, source);
        }
        if (preroll != null) {
            intent.putExtra(Constants.PREROLL_URL_KEY, preroll);
        }
        // isLive is whatever the overload passed: the raw flag, live-and-endless, or true from
        // playLive.
        intent.putExtra(Constants.NOTIFICATION_CONTINUOUS_KEY, isLive);
        startPlayingTime = System.currentTimeMillis();
        Logger.logD(TAG + ": Try to play selected stream in play");
        startService(context, intent, isAlarm);
    }

    /**
     * Uses the raw isLive flag, like play(Context, ShowModel), and always passes a null source to
     * the private overload.
     */
    public static void prepare(Context context, ShowModel showModel) {
        prepare(
            context,
            showModel.getStreamUrl(),
            showModel.getPrerollUrl(),
            showModel.isLive(),
            null
        );
    }

    private static void prepare(
            Context context, String url, String preroll, boolean isLive, String source) {

        Logger.logD(TAG + ": Prepare player");
        // Only a last PLAY triggers a stop here. That stop clears the stored show and does not
        // keep buffering, unlike the stop inside play.
        if (getLastAction() != null && getLastAction().equals(Constants.ACTION_PLAY)) {
            Logger.logD(TAG + ": Should stop player before preparing");
            stop(context);
        }

        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(
                    ServerLogHelper.PlayAction.ACTION_PLAY, url,showModel.getName(), isLive
                );
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Records PREPARE rather than PLAY, so a later resume still goes ahead.
        setLastAction(Constants.ACTION_PREPARE);
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }

        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(Constants.ACTION_PREPARE);
        intent.putExtra(Constants.STREAM_URL_KEY, url);
        if (!TextUtils.isEmpty(source)) {
            intent.putExtra(Constants.SOURCE_KEY, source);
        }
        if (preroll != null) {
            intent.putExtra(Constants.PREROLL_URL_KEY, preroll);
        }
        intent.putExtra(Constants.NOTIFICATION_CONTINUOUS_KEY, isLive);
        startPlayingTime = System.currentTimeMillis();
        startService(context, intent, false);
    }

    @SuppressLint("StringFormatInvalid")
    public static void previousButtonPressed(Context context){
        Logger.logD(TAG + ": Previous button pressed");
        setLastAction(Constants.ACTION_PLAY);

        if (context == null) {
            context = SollavoApplication.getAppContext();
        }

        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(Constants.ACTION_SKIP_TO_PREVIOUS);
        intent.putExtra(Constants.NOTIFICATION_CONTINUOUS_KEY, false);
        startPlayingTime = System.currentTimeMillis();
        startService(context, intent, false);
    }

    /**
     * Returns without logging or sending anything when the last action was PLAY, because playback
     * was already requested. Otherwise lastAction becomes RESUME, but the intent goes out only
     * when the service reports PAUSED; with no service the state is INITIAL and nothing is sent.
     */
    public static void resume(Context context) {
        Logger.logD(TAG + ": Resume playback");
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        if (Objects.equals(getLastAction(), Constants.ACTION_PLAY)) {
            return;
        }

        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(
                        ServerLogHelper.PlayAction.ACTION_RESUME,
                        showModel.getStreamUrl(),
                        showModel.getName(),
                        showModel.isLive() ? showModel.isEndless() : false
                );
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        setLastAction(Constants.ACTION_RESUME);
        if (getPlaybackState() == PlaybackState.PAUSED) {
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(Constants.ACTION_RESUME);
            startService(context, intent, false);
        }
    }

    /**
     * Keeps the static field and the stored preference in step for every command that changes
     * lastAction.
     */
    public static void setLastAction(String lastAction) {
        PlaybackServiceHelper.lastAction = lastAction;
        PreferenceSettings.getInstance().setLastPlayedAction(PlaybackServiceHelper.lastAction);
    }

    /**
     * action is expected to be ACTION_SKIP_TO_NEXT or ACTION_SKIP_TO_PREVIOUS. Any other value is
     * logged as PREVIOUS but is still sent as the intent action and stored as lastAction.
     * lastState travels under PLAYBACK_STATE_KEY, and context has no null fallback here.
     */
    public static void skipTo(Context context, String action, PlayerWrapper.State lastState) {
        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ServerLogHelper.PlayAction playAction = Constants.ACTION_SKIP_TO_NEXT.equals(action) ? ServerLogHelper.PlayAction.ACTION_NEXT : ServerLogHelper.PlayAction.ACTION_PREVIOUS;
                ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(
                    playAction,
                    showModel.getStreamUrl(),
                    showModel.getName(),
                    showModel.isLive() ? showModel.isEndless() : false
                );
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        setLastAction(action);
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        intent.putExtra(Constants.PLAYBACK_STATE_KEY, lastState);

        startService(context, intent, false);
    }

    /**
     * Posts to the main looper so the start runs on the main thread whatever thread the caller is
     * on. The captured context is checked only inside the post, and a null context silently drops
     * the request. The isPlaying and isBuffering checks are made when the post runs, not when it
     * is queued.
     */
    private static void startService(Context context, Intent intent, boolean isAlarm) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context != null) {
                // On Android 12+ a background start goes through the playback alarm when one can be set
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && !isAlarm && !isPlaying() && !isBuffering()
                        && (SollavoApplication.isAppBackground() || !GcmRegisterUtils.checkAppInForeground(context))) {
                    PlaybackAlarmManager playbackAlarmManager = PlaybackAlarmManager.INSTANCE;
                    // When no alarm can be set, control falls through to the ordinary start below.
                    if (playbackAlarmManager.canSetupAlarm(context)) {
                        playbackAlarmManager.startPlaybackAlarm(context, intent);
                        return;
                    }
                }
                // From Android 8, startForegroundService is needed for starts that may come from
                // the background, and the service must then call startForeground itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                    Logger.logD("PlaybackServiceHelper: Start foreground service");
                } else {
                    context.startService(intent);
                    Logger.logD("PlaybackServiceHelper: Start service");
                }
            }

        });

    }


        /**
         * Unlike the other commands, this starts the service directly on the calling thread and
         * skips both the main-looper post and the alarm route; running in the background is only
         * logged. The value travels under the literal key sleepTimerTime.
         */
        public static void startSleepTimer(Context context, long sleepTimerTime) {
            Logger.logD(TAG + ": Start sleep timer");
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(Constants.ACTION_SLEEPTIMER_START);
            intent.putExtra("sleepTimerTime",sleepTimerTime);

        if (SollavoApplication.isAppBackground()) {
            Logger.logD("Application is trying to start Sleep Timer in the background");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
            Logger.logD("PlaybackServiceHelper: startSleepTimer(). Start foreground service");
        } else {
            context.startService(intent);
            Logger.logD("PlaybackServiceHelper: startSleepTimer(). Start service");
        }
    }

    /**
     * The shortest form: clears the stored show, and every other flag is false.
     */
    public static void stop(Context context) {
        stop(context, true);
    }

    public static void stop(Context context, boolean clearShowModel) {
        StopParams stopParams = new StopParams();
        stopParams.setClearShow(clearShowModel);
        stopParams.setKeepBuffering(false);
        stopParams.setStationSwitch(false);
        stopParams.setReleaseFocus(false);
        stop(context, stopParams);
    }

    /**
     * play calls this with clearShowModel false and isKeepBuffering true; station switch and focus
     * release stay false.
     */
    public static void stop(
            Context context, boolean clearShowModel, boolean isKeepBuffering) {
        StopParams stopParams = new StopParams();
        stopParams.setClearShow(clearShowModel);
        stopParams.setKeepBuffering(isKeepBuffering);
        stopParams.setStationSwitch(false);
        stopParams.setReleaseFocus(false);
        stop(context, stopParams);
    }

    /**
     * Logs STOP for the stored show and records STOP. It then builds the intent with the
     * station-switch, keep-buffering and focus flags under literal keys, clears the stored show if
     * asked, and dispatches with the params' alarm flag. Clearing happens synchronously before the
     * post, so the show is already gone when the service handles the stop.
     */
    public static void stop(Context context, StopParams stopParams) {
        boolean clearShowModel = stopParams.getClearShow();
        Logger.logD(TAG + ": Stop playback. Clear now playing show: " + clearShowModel);
        try {
            if (context == null) {
                context = SollavoApplication.getAppContext();
            }

            try {
                if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
                    ServerLogHelper.getInstance(context).sendPlaybleLog(
                            ServerLogHelper.PlayAction.ACTION_STOP,
                            showModel.getStreamUrl(),
                            showModel.getName(),
                            showModel.isLive() ? showModel.isEndless() : false
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setLastAction(Constants.ACTION_STOP);
            Intent intent = new Intent(context, PlaybackService.class);
            intent.setAction(Constants.ACTION_STOP);
            intent.putExtra("isStationSwitch", stopParams.getStationSwitch());
            intent.putExtra("keepBuffering", stopParams.getKeepBuffering());
            intent.putExtra("forceFocusAbandon", stopParams.getReleaseFocus());
            clearShowIfNeeded(clearShowModel);
            startService(context, intent, stopParams.isAlarm());
        } catch (Exception e) {
            e.printStackTrace();
            if (PlaybackService.getInstance() != null) {
                PlaybackService.getInstance().stopSelf();
            }
        }
    }

    /**
     * Starts the service in the same direct way as startSleepTimer, so context must be non-null.
     */
    public static void stopSleepTimer(Context context) {
        Logger.logD(TAG + ": Stop sleep timer");
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(Constants.ACTION_SLEEPTIMER_STOP);
        if (SollavoApplication.isAppBackground()) {
            Logger.logD("Application is trying to stop Sleep Timer in the background");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
            Logger.logD("PlaybackServiceHelper: stopSleepTimer(). Start foreground service");
        } else {
            context.startService(intent);
            Logger.logD("PlaybackServiceHelper: stopSleepTimer(). Start service");
        }
    }

    /**
     * Keeps the stored show when the client features are on-demand only. If reading the features
     * throws, the show is cleared anyway.
     */
    public static void clearShowIfNeeded(boolean clearShowModel) {
        if (clearShowModel) {
            try {
                if(SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly()) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Logger.logD(TAG + ": Clear now playing show");
            PlaybackDataStore.getInstance().setPlayedShow(null);
        }
    }

    public static String getLastAction() {
        return lastAction;
    }

    public static long getStartPlayingTime() {
        return startPlayingTime;
    }

    @SuppressLint("StringFormatInvalid")
    public static void playLive(Context context, boolean isAlarm) {
        Logger.logD(TAG + ": Play called for live stream");
        ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();
        if (currentShow != null){
            play(context, currentShow.getStreamUrl(),null,true,null,isAlarm);
        }
        PlaybackDataStore.getInstance().setPlayedShow(currentShow);
    }

    @SuppressLint("StringFormatInvalid")
    public static void playLive(Context context, PrerollModel preroll){
        Logger.logD(TAG + ": Play live stream with preroll");
        ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();
        PlaybackDataStore.getInstance().setPlayedShow(currentShow);
        if (currentShow != null){
            play(context, currentShow.getStreamUrl(),preroll.getAudioUrl(),true,null,false);
        }
    }
}
