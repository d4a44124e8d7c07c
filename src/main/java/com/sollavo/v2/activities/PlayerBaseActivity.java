/*
 * Lays out every player screen inside activity_player_base and keeps its mini player and page in
 * step with playback. Between onStart and onStop it listens to the playback broadcast, the data
 * store's current-show notification and the voice recognizer. Each start also reads the present
 * state and show at once, so a screen coming back to the front does not wait for the next change.
 * Notifications that a subclass registers for itself reach it through notifiedModelFetched and
 * notifiedModelFetchFailed. Voice commands arrive through the SpeechRecognitionListener methods
 * and act on playback or open screens.
 */
package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.SongsModel;
import com.sollavo.core.models.home.TileModel;
import com.sollavo.core.models.home.TilesFeedModel;
import com.sollavo.core.models.home.section.SectionModelNew;
import com.sollavo.core.player.Constants;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlaybackState;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.MiniPlayerView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The base of the player screens: their content above a mini player. It follows playback (the
 * state, the station's current show and song) and tells the screen through refreshPage and
 * onPlaybackStateChanged. Its mini player opens the expanded player, and its voice button, when
 * the client has voice, hands what the recognizer heard to SpeechToTextUtil, with the screen as its
 * listener.
 */
public abstract class PlayerBaseActivity extends AppCompatActivity implements DataStore.ModelsListener,
        SpeechToTextUtil.SpeechRecognitionListener {

    /**
     * This is set by setContentView. onStart and the receiver use it, so a subclass must call
     * setContentView before its first onStart.
     */
    private MiniPlayerView miniPlayer;

    /**
     * The receiver is registered only between onStart and onStop. A missing extra gives a null
     * state, which goes to the mini player and the page as it is.
     */
    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaybackState state = (PlaybackState) intent.getSerializableExtra(Constants.PLAYBACK_STATE_EXTRA_KEY);
            miniPlayer.setPlaybackState(state);
            onPlaybackStateChanged(state);
        }
    };

    /**
     * Each screen's name for analytics, for example "home" for MainActivity.
     */
    public abstract String analyticsEventName();

    /**
     * The content goes above the mini player.
     */
    @Override
    public void setContentView(int layoutResID) {
        // The requested layout is swapped for the base frame, and the screen's own layout is
        // inflated into playerBaseContent and attached. findViewById from subclasses then finds
        // views in both.
        super.setContentView(R.layout.activity_player_base);
        ViewGroup content = findViewById(R.id.playerBaseContent);
        getLayoutInflater().inflate(layoutResID, content, true);
        miniPlayer = findViewById(R.id.miniPlayer);
        miniPlayer.setOnClickListener(v -> onMiniPlayerClick());
        // The speech intent uses the default locale's language tag and the tip from getVoiceTip.
        // Its result comes back under REQUEST_CODE through onActivityResult.
        findViewById(R.id.voiceButton).setOnClickListener(v -> startActivityForResult(SpeechToTextUtil.getInstance()
                .getSpeechIntent(Locale.getDefault().toLanguageTag(), getVoiceTip()), SpeechToTextUtil.REQUEST_CODE));
    }

    /**
     * Opens the expanded player with what plays, or else the show on air.
     */
    protected void onMiniPlayerClick() {
        // The show last played through the app comes before the show on air.
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        startActivity(new Intent(this, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show != null ? show : SollavoDataStore.getInstance().getCurrentShow()));
    }

    /**
     * A screen can override this to give its own spoken hint.
     */
    protected String getVoiceTip() {
        return LocaleUtils.getInstance().getString(R.string.voice_tip);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is checked on every resume, so the button follows whether recognition is currently
        // supported.
        findViewById(R.id.voiceButton).setVisibility(SpeechToTextUtil.getInstance().isSupported() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to SpeechToTextUtil after the superclass, whatever its request
        // code.
        SpeechToTextUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // the screen in front is the one that hears the commands, also while the recognizer
        // pauses it: its result comes before onResume
        SpeechToTextUtil.getInstance().addSpeechListener(this);
        SollavoDataStore dataStore = SollavoDataStore.getInstance();
        dataStore.registerListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        // The listener is registered before the fetch so the reply reaches this screen. Meanwhile
        // refreshWithCurrentShow shows what the store already holds.
        dataStore.fetchCurrentShow();
        IntentFilter filter = new IntentFilter(Constants.MESSAGE_PLAYBACK_STATE_CHANGED);
        // A receiver registered as not exported gets no broadcasts from other apps. The flag
        // exists from API 33, so older versions take the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playbackReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playbackReceiver, filter);
        }
        // The broadcast reports only changes, so the current state is read once at start.
        PlaybackState state = PlaybackServiceHelper.getPlaybackState();
        miniPlayer.setPlaybackState(state);
        onPlaybackStateChanged(state);
        refreshWithCurrentShow();
    }

    @Override
    protected void onStop() {
        // This undoes onStart's three registrations. unregisterReceiver needs the matching
        // register, which every onStart makes.
        SpeechToTextUtil.getInstance().removeSpeechListener(this);
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        unregisterReceiver(playbackReceiver);
        super.onStop();
    }

    private void refreshWithCurrentShow() {
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        SongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
        // Without playing songs the song is null, and isLive is false whenever the show is null.
        SongModel song = songs != null ? songs.getCurrentSong() : null;
        miniPlayer.setShow(show);
        refreshPage(show, song, show != null && show.isLive());
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // The current show is handled here. Every other notification goes to the subclass that
        // registered for it.
        if (SollavoDataStore.CURRENT_SHOW_NOTIFICATION.equals(notificationName)) {
            refreshWithCurrentShow();
        } else {
            notifiedModelFetched(notificationName, model);
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        notifiedModelFetchFailed(notificationName, error);
    }

    /**
     * The station's show or song on air changed.
     */
    public void refreshPage(ShowModel show, SongModel song, boolean isLive) {
    }

    /**
     * These empty hooks let a screen override only what it needs.
     */
    public void onPlaybackStateChanged(PlaybackState playbackState) {
    }

    public void notifiedModelFetched(String notificationName, Object model) {
    }

    public void notifiedModelFetchFailed(String notificationName, Throwable error) {
    }

    /**
     * Returns null unless a screen overrides it.
     */
    public String getFilterValue() {
        return null;
    }

    /**
     * Returns null unless overridden. ItemsListCallback passes this value to playback as the
     * source.
     */
    public String getPageSourceValue() {
        return null;
    }

    /**
     * Returns null unless overridden. MainActivity returns its feed list.
     */
    public RecyclerView getScrollView() {
        return null;
    }

    /**
     * Does nothing unless overridden. MainActivity refetches its tiles feed here.
     */
    protected void retryMainModelRequest() {
    }

    public MiniPlayerView getMiniPlayer() {
        return miniPlayer;
    }

    /**
     * @param checkConnection offline, say so rather than open a screen that needs the server
     * @param finishCurrent   this screen closes behind the new one
     * @param clearTop        the new screen replaces those above its earlier instance
     */
    public void startActivity(Intent intent, @Nullable Bundle options, boolean checkConnection, boolean finishCurrent, boolean clearTop) {
        // A new ConnectionListener checks each time. When offline, a short toast shows and nothing
        // starts.
        if (checkConnection && !new ConnectionListener(this).checkConnection()) {
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The new screen starts before finish, so this one closes behind it.
        startActivity(intent, options);
        if (finishCurrent) {
            finish();
        }
    }

    /**
     * For the lists of posts on a player screen: a tapped post plays its show, from this page's
     * source, and goes first among the recent posts.
     */
    public class ItemsListCallback implements GenericListAdapter.GenericListListener {
        @Override
        public void onItemClick(Model item, int position) {
        }

        /**
         * Items must be PostModel, and a post without a show does nothing.
         */
        @Override
        public void onItemClick(Model item, View view, int position) {
            PostModel post = (PostModel) item;
            if (post.getShow() != null) {
                // The post joins the recent posts before playback starts.
                PreferenceSettings.getInstance().addRecentPost(post);
                PlaybackServiceHelper.play(PlayerBaseActivity.this, post.getShow(), getPageSourceValue());
                PlaybackDataStore.getInstance().setPlayedShow(post.getShow());
            }
        }
    }

    // voice commands: what each does on a player screen

    @Override
    public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
        // Every command is allowed on a player screen.
        return true;
    }

    @Override
    public void requestNotRecognized() {
        Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void pauseCommand() {
        PlaybackServiceHelper.pause(this);
    }

    /**
     * Plays the first show of the home tiles whose title the user said, in the expanded player.
     */
    @Override
    public void playShow(ArrayList<String> results) {
        // Results are tried in order. Each result's trimmed command is reduced to lowercase
        // letters and digits and looked for inside the titles of tiles that have a show, reduced
        // the same way. The first result with any match stops the search, and every tile it
        // matched is kept. For example, a trimmed command "Morning Drive!" becomes "morningdrive",
        // which matches the title "The Morning Drive".
        SpeechToTextUtil speech = SpeechToTextUtil.getInstance();
        TilesFeedModel feed = SollavoDataStore.getInstance().getTilesFeed();
        ArrayList<Model> found = new ArrayList<>();
        for (String result : results) {
            String said = letters(speech.getTrimmedCommand(result));
            // Without a tiles feed there are no sections, so nothing matches.
            for (SectionModelNew section : feed != null ? feed.getSections() : new ArrayList<SectionModelNew>()) {
                for (TileModel tile : section.getRelatedTiles()) {
                    // An empty string is contained in every title, so an empty command is skipped.
                    if (!said.isEmpty() && tile.getShow() != null && tile.getTitle() != null && letters(tile.getTitle()).contains(said)) {
                        found.add(tile);
                    }
                }
            }
            if (!found.isEmpty()) {
                break;
            }
        }
        // The list is handed over before the empty check, so an empty list is set too.
        speech.setRecognizedPosts(found);
        if (found.isEmpty()) {
            requestNotRecognized();
            return;
        }
        // The first match opens the expanded player with the tile's source, set to play at once.
        TileModel tile = (TileModel) found.get(0);
        startActivity(new Intent(this, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, tile.getShow())
                .putExtra(ExpandedPlayerActivity.SOURCE_KEY, tile.getSource())
                .putExtra(ExpandedPlayerActivity.AUTOPLAY_KEY, true));
    }

    private static String letters(String text) {
        // Locale.ROOT makes the lowercasing the same in every locale. Every character that is not
        // a Unicode letter or digit is dropped, so "Rock & Roll" becomes "rockroll".
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    @Override
    public void playNext() {
        PlaybackServiceHelper.nextButtonPressed(this);
    }

    @Override
    public void playPrevious() {
        PlaybackServiceHelper.previousButtonPressed(this);
    }

    @Override
    public void resumePlaying() {
        PlaybackServiceHelper.resume(this);
    }

    /**
     * Opens the page's screen: the full player, or the premium podcasts of its source.
     */
    @Override
    public void openPage(PageModel.Type type, boolean isSidePage) {
        // Without client features the page is null, and the premium case is refused.
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        PageModel page = features != null ? features.getPageModel(type) : null;
        // The full player needs no page model. It opens on the show on air and may serve as home.
        if (type == PageModel.Type.FULLPLAYERHOME) {
            startActivity(new Intent(this, ExpandedPlayerActivity.class)
                    .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, SollavoDataStore.getInstance().getCurrentShow())
                    .putExtra(ExpandedPlayerActivity.CAN_BE_USED_AS_HOME_KEY, true));
        } else if (type == PageModel.Type.PODCAST_PREMIUM && page != null) {
            startActivity(new Intent(this, PremiumPodcastsActivity.class)
                    .putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, page.getCaption(this))
                    .putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, String.valueOf(page.getParam("source"))));
        } else {
            // Any other type, or premium without its page, counts as not recognized.
            requestNotRecognized();
        }
    }

    @Override
    public void closePage() {
        // Closing the page closes the whole screen.
        finish();
    }

    @Override
    public Context getRequiredContext() {
        return this;
    }
}
