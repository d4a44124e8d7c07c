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
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.SongsModel;
import com.sollavo.core.player.Constants;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlaybackState;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.view.MiniPlayerView;

/**
 * The base of the player screens: their content above a mini player. It follows playback (the
 * state, the station's current show and song) and tells the screen through refreshPage and
 * onPlaybackStateChanged.
 */
public abstract class PlayerBaseActivity extends AppCompatActivity implements DataStore.ModelsListener {

    private MiniPlayerView miniPlayer;

    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaybackState state = (PlaybackState) intent.getSerializableExtra(Constants.PLAYBACK_STATE_EXTRA_KEY);
            miniPlayer.setPlaybackState(state);
            onPlaybackStateChanged(state);
        }
    };

    public abstract String analyticsEventName();

    /**
     * The content goes above the mini player.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_player_base);
        ViewGroup content = findViewById(R.id.playerBaseContent);
        getLayoutInflater().inflate(layoutResID, content, true);
        miniPlayer = findViewById(R.id.miniPlayer);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SollavoDataStore dataStore = SollavoDataStore.getInstance();
        dataStore.registerListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        dataStore.fetchCurrentShow();
        IntentFilter filter = new IntentFilter(Constants.MESSAGE_PLAYBACK_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playbackReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playbackReceiver, filter);
        }
        PlaybackState state = PlaybackServiceHelper.getPlaybackState();
        miniPlayer.setPlaybackState(state);
        onPlaybackStateChanged(state);
        refreshWithCurrentShow();
    }

    @Override
    protected void onStop() {
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        unregisterReceiver(playbackReceiver);
        super.onStop();
    }

    private void refreshWithCurrentShow() {
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        SongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
        SongModel song = songs != null ? songs.getCurrentSong() : null;
        miniPlayer.setShow(show);
        refreshPage(show, song, show != null && show.isLive());
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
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

    public void onPlaybackStateChanged(PlaybackState playbackState) {
    }

    public void notifiedModelFetched(String notificationName, Object model) {
    }

    public void notifiedModelFetchFailed(String notificationName, Throwable error) {
    }

    public String getFilterValue() {
        return null;
    }

    public String getPageSourceValue() {
        return null;
    }

    public RecyclerView getScrollView() {
        return null;
    }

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
        if (checkConnection && !new ConnectionListener(this).checkConnection()) {
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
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

        @Override
        public void onItemClick(Model item, View view, int position) {
            PostModel post = (PostModel) item;
            if (post.getShow() != null) {
                PreferenceSettings.getInstance().addRecentPost(post);
                PlaybackServiceHelper.play(PlayerBaseActivity.this, post.getShow(), getPageSourceValue());
            }
        }
    }
}
