/*
 * Nearly all state lives in ExpandedPlayerViewModel, which Factory builds; the activity observes
 * its LiveData and passes clicks on to it. onCreate sets up the view model from the intent, then
 * builds one of two layouts. showShow wires the hero, the controls, rating, favorite, reminder,
 * download, share and the playlist. showVideo hides those controls and embeds either a
 * YouTubePlayerView or a WebView. Playback state arrives through onPlaybackStateChanged and sets
 * the play button and the preroll label. The download receiver is registered only between onStart
 * and onStop, and each lifecycle step is passed on to the view model.
 */
package com.sollavo.v2.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.core.player.playback.SpeedPlayerType
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.models.ExpandedPlayerViewModel
import com.sollavo.v2.presenters.repository.ExpandedPlayerRepository
import com.sollavo.v2.presenters.repository.ExpandedPlayerRepository.PlayerActions
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.HeroViewV2
import com.sollavo.v2.view.LikeView

/**
 * The full-screen player: a show with its banner, its controls and actions and its playlist, or a
 * video (YouTube in its player, any other in a web view).
 */
class ExpandedPlayerActivity : PlayerBaseActivity() {

    /**
     * SHOW_MODEL_KEY, AUTOPLAY_KEY and SOURCE_KEY are the extras put on the intent when a playlist
     * post opens another expanded player.
     */
    companion object {
        /** What the screen is opened with. */
        const val AUTOPLAY_KEY = "com.sollavo.activities.expanded.AUTOPLAY"
        const val FROM_DEEPLINK_KEY = "com.sollavo.activities.expanded.FROMDEEPLINK"
        const val CAN_BE_USED_AS_HOME_KEY = "com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME"
        const val SHOW_MODEL_KEY = "com.sollavo.activities.expanded.SHOW_MODEL_KEY"
        const val ADD_DATE_KEY = "com.sollavo.activities.expanded.ADD DATE"
        const val VIDEO_URL_KEY = "com.sollavo.activities.expanded.VIDEO_URL"
        const val VIDEO_TITLE_KEY = "com.sollavo.activities.expanded.VIDEO_TITLE"
        const val VIDEO_SUMMARY_KEY = "com.sollavo.activities.expanded.VIDEO_SUMMARY"
        const val ALLOWS_LANDSCAPE_KEY = "com.sollavo.activities.expanded.ALLOWS_LANDSCAPE"
        const val SHOW_MENU_BUTTON_KEY = "com.sollavo.activities.expanded.SHOW_MENU_BUTTON"
        const val ENABLE_BANNERS_KEY = "com.sollavo.activities.expanded.ENABLE_BANNERS"
        /**
         * play reads it and passes it to the playback service; it is also copied onto the next
         * screen opened from the playlist.
         */
        const val SOURCE_KEY = "source"

        @JvmStatic
        fun getVideoIntent(
            context: Context, url: String, title: String?, summary: String?,
            allowsLandscape: Boolean, showMenuButton: Boolean, enableBanners: Boolean
        ): Intent = ExpandedPlayerViewModel.getVideoIntent(context, url, title, summary, allowsLandscape, showMenuButton, enableBanners)
    }

    /**
     * Builds the screen's view model on a repository of the application's context.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and always builds ExpandedPlayerViewModel, so the cast holds
         * only when that class is requested, as onCreate does.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ExpandedPlayerViewModel(ExpandedPlayerRepository(context.applicationContext)) as T
    }

    private lateinit var viewModel: ExpandedPlayerViewModel
    /**
     * All of these are assigned in onCreate before any listener or observer can reach them.
     */
    private lateinit var hero: HeroViewV2
    private lateinit var playButton: Button
    private lateinit var speedButton: Button
    private lateinit var likeButton: Button
    private lateinit var dislikeButton: Button
    private lateinit var favoriteButton: ImageButton
    private lateinit var reminderButton: Button
    private lateinit var downloadButton: Button
    /**
     * The last state passed to onPlaybackStateChanged, with null stored as INITIAL; togglePlayback
     * reads it to choose between pause, resume and play.
     */
    private var playbackState = PlaybackState.INITIAL

    /**
     * Each download-state broadcast goes to the view model; the download LiveData observers then
     * redraw the button through showDownload.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = viewModel.handleDownloadStateChanged(intent)
    }

    override fun analyticsEventName() = "expanded_player"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expanded_player)
        // ViewModelProvider keeps the view model across configuration changes, so Factory runs
        // only when this activity has none yet.
        viewModel = ViewModelProvider(this, Factory(this))[ExpandedPlayerViewModel::class.java]
        hero = findViewById(R.id.expandedHero)
        playButton = findViewById(R.id.expandedPlay)
        speedButton = findViewById(R.id.expandedSpeed)
        likeButton = findViewById(R.id.expandedLike)
        dislikeButton = findViewById(R.id.expandedDislike)
        favoriteButton = findViewById(R.id.expandedFavorite)
        reminderButton = findViewById(R.id.expandedReminder)
        downloadButton = findViewById(R.id.expandedDownload)

        // Any client state other than READY starts a new fetch of the client features.
        viewModel.clientStateLiveData.observe(this) { if (it != SollavoClient.ClientState.READY) SollavoDataStore.getInstance().fetchClientFeatures() }
        viewModel.checkForValidData()
        viewModel.attachDownloadManager(ShowsDownloadManager.getInstance(this))
        // The view model closes the screen by posting true; false is ignored.
        viewModel.shouldFinishLiveData().observe(this) { if (it) finish() }
        viewModel.toastLiveData().observe(this) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        // setup receives the launching intent and any saved state before isVideoPlayer chooses the
        // layout two lines below.
        viewModel.setup(intent, false, savedInstanceState)
        // One handler serves both layouts; togglePlayback branches on isVideoPlayer.
        playButton.setOnClickListener { togglePlayback() }
        if (viewModel.isVideoPlayer()) showVideo() else showShow()
    }

    private fun showShow() {
        findViewById<View>(R.id.expandedVideoTitle).visibility = View.GONE
        findViewById<View>(R.id.expandedVideoSummary).visibility = View.GONE
        // Each new show redraws the hero, the description and the date, then works out again which
        // actions are visible. The description stays blank when shouldAttachDescription is false,
        // and a null add date shows as blank.
        viewModel.getShowContentLiveData().observe(this) { show ->
            hero.setShow(show, LikeView.LikeViewState.HOME)
            findViewById<TextView>(R.id.expandedDescription).text = if (viewModel.shouldAttachDescription()) show.description else ""
            findViewById<TextView>(R.id.expandedDate).text = viewModel.getShowAddDate() ?: ""
            updateActions()
        }
        // A posted song or show replaces the hero's content; values of any other type are ignored.
        viewModel.pageRefreshLiveData.observe(this) {
            when (it) {
                is SongModel -> hero.setSong(it, LikeView.LikeViewState.HOME)
                is ShowModel -> hero.setShow(it, LikeView.LikeViewState.HOME)
            }
        }
        viewModel.checkIsPlayable().observe(this) { playButton.isEnabled = it }
        // The map holds the show under "show" and an optional preroll under "preroll"; a map
        // without a show fails the cast to ShowModel.
        viewModel.onPlayLiveData.observe(this) { play(it["show"] as ShowModel, it["preroll"] as PrerollModel?) }
        // The first element of the pair is ignored; live playback starts with the preroll when
        // there is one.
        viewModel.playNowLiveData.observe(this) { (_, preroll) ->
            if (preroll != null) PlaybackServiceHelper.playLive(this, preroll) else PlaybackServiceHelper.playLive(this)
        }
        // Opens the posted URL with ACTION_VIEW and lets the system pick an app for it.
        viewModel.soundCloudLiveData.observe(this) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }

        // Visibility of these four buttons comes from updateActions: the 30 buttons need SEEK, and
        // previous and next need NEXT.
        findViewById<Button>(R.id.expandedBackward).setOnClickListener { viewModel.onBackwardTapped30() }
        findViewById<Button>(R.id.expandedForward).setOnClickListener { viewModel.onForwardTapped30() }
        findViewById<Button>(R.id.expandedPrevious).setOnClickListener { viewModel.onBackwardTapped() }
        findViewById<Button>(R.id.expandedNext).setOnClickListener { viewModel.onForwardTapped() }
        showSpeed()
        speedButton.setOnClickListener {
            val speeds = ExpandedPlayerRepository.SPEEDS
            // Steps to the next speed and wraps around. With four speeds and a stored position of
            // 3, (3 + 1) % 4 gives 0, the first speed. showSpeed then reads the stored position to
            // relabel the button.
            viewModel.setPlayerSpeed(speeds[(PreferenceSettings.getInstance().getSpeedPosition(SpeedPlayerType.AUDIO) + 1) % speeds.size])
            showSpeed()
        }

        // The button's original colors are kept here so that a rating that is not chosen can go
        // back to them.
        val plain = likeButton.textColors
        val chosen = ColorStateList.valueOf(getColor(R.color.expanded_rating_chosen))
        // The pair gives the current rating and the rating label. The chosen button gets the
        // highlight color and the other returns to plain, so a rating of neither leaves both
        // plain.
        viewModel.likeStateLiveData().observe(this) { (rating, text) ->
            likeButton.setTextColor(if (rating == Rating.LIKE) chosen else plain)
            dislikeButton.setTextColor(if (rating == Rating.DISLIKE) chosen else plain)
            findViewById<TextView>(R.id.expandedRating).setText(text)
        }
        likeButton.setOnClickListener { viewModel.onLikeActionClick() }
        dislikeButton.setOnClickListener { viewModel.onDislikeActionClick() }

        viewModel.favoriteVisibilityLiveData.observe(this) { favoriteButton.visibility = if (it) View.VISIBLE else View.GONE }
        // The pair gives whether the station is a favorite and which icon to show; isSelected lets
        // a selector drawable reflect that state.
        viewModel.favoriteStationLiveData.observe(this) { (favorite, icon) ->
            favoriteButton.setImageResource(icon)
            favoriteButton.isSelected = favorite
        }
        favoriteButton.setOnClickListener { viewModel.onFavoritesActionClick() }
        // These requests come after the observers above are registered, so the view model's
        // answers update the favorite button.
        viewModel.requestFavoritesButtonVisibility()
        viewModel.checkStationInFavorites()

        viewModel.reminderLiveData.observe(this) { showReminder(it) }
        reminderButton.setOnClickListener { viewModel.onReminderActionClick() }

        // A change in either the state or the progress redraws the label from the current values
        // of both.
        viewModel.getDownloadStateLiveData().observe(this) { showDownload() }
        viewModel.getDownloadProgress().observe(this) { showDownload() }
        downloadButton.setOnClickListener { download() }
        findViewById<Button>(R.id.expandedShare).setOnClickListener { viewModel.onShareActionClick() }

        val playlist = findViewById<RecyclerView>(R.id.expandedPlaylist)
        playlist.layoutManager = LinearLayoutManager(this)
        // Each adapter the view model posts replaces the one the list held before.
        viewModel.genericLiveData.observe(this) { playlist.adapter = it }
        viewModel.podcastResultLiveData().observe(this) { findViewById<TextView>(R.id.expandedPlaylistTitle).text = it }
        // Opens a new expanded player for the chosen post with its autoplay flag, and carries over
        // this screen's source extra.
        viewModel.postClickLiveData().observe(this) { (show, autoplay) ->
            startActivity(Intent(this, ExpandedPlayerActivity::class.java)
                .putExtra(SHOW_MODEL_KEY, show).putExtra(AUTOPLAY_KEY, autoplay)
                .putExtra(SOURCE_KEY, intent.getStringExtra(SOURCE_KEY)), null, false, true, false)
        }
        viewModel.setupPlaylist()
        viewModel.checkForAutoPlay()
    }

    private fun showVideo() {
        // Hides the hero and every control used only for shows, then reveals the video frame.
        hero.visibility = View.GONE
        listOf(R.id.expandedActions, R.id.expandedRating, R.id.expandedReminder, R.id.expandedDownload, R.id.expandedShare,
            R.id.expandedBackward, R.id.expandedForward, R.id.expandedPrevious, R.id.expandedNext)
            .forEach { findViewById<View>(it).visibility = View.GONE }
        val frame = findViewById<android.widget.FrameLayout>(R.id.expandedVideo)
        frame.visibility = View.VISIBLE
        // Each entry pairs a TextView id with its text; a null list changes nothing.
        viewModel.videoPlayerLiveData.observe(this) { texts -> texts?.forEach { (id, text) -> findViewById<TextView>(id).text = text.toString() } }
        viewModel.manageVideoPlayer()
        // The posted video type picks the player. WEB loads the view model's HTML string into a
        // new WebView, and any other type embeds a YouTubePlayerView.
        viewModel.getVideoTypeLD().observe(this) { type ->
            if (type == ExpandedPlayerRepository.VideoType.WEB) {
                frame.addView(WebView(this).apply { loadData(viewModel.getWebViewRedirectString(), "text/html", "utf-8") })
                // Returns from the observer lambda only, so a web video gets no YouTube player.
                return@observe
            }
            val player = YouTubePlayerView(this)
            // As a lifecycle observer, the player view follows the activity's lifecycle events.
            lifecycle.addObserver(player)
            player.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                // The YouTubePlayer handle exists only once the view is ready, and the view model
                // receives it at that point.
                override fun onReady(youTubePlayer: YouTubePlayer) = viewModel.attachYouTubePlayer(youTubePlayer)
                override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
                    // The new state is stored first, so playingVideo on the next line already
                    // reflects it.
                    viewModel.setPlayerState(state)
                    playButton.setText(if (viewModel.playingVideo()) R.string.mini_player_pause else R.string.mini_player_play)
                }
                // Position and duration arrive in seconds as floats and go straight to the view
                // model.
                override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) = viewModel.setVideoCurrentPosition(second)
                override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) = viewModel.setVideoDuration(duration)
                override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) = viewModel.onError(error)
            })
            frame.addView(player)
        }
    }

    /**
     * Starts the show, with its preroll if given, and passes on the source extra. It then records
     * the show as played, which togglePlayback and onPlaybackStateChanged compare by stream URL.
     */
    private fun play(show: ShowModel, preroll: PrerollModel?) {
        val source = intent.getStringExtra(SOURCE_KEY)
        if (preroll != null) PlaybackServiceHelper.play(this, show, preroll, source) else PlaybackServiceHelper.play(this, show, source)
        PlaybackDataStore.getInstance().playedShow = show
    }

    private fun togglePlayback() {
        if (viewModel.isVideoPlayer()) {
            if (viewModel.playingVideo()) viewModel.pauseVideo() else viewModel.playVideo()
            return
        }
        val show = viewModel.getShowContentLiveData().value ?: return
        // Compared by stream URL, so an equal show held in another object still counts as the one
        // being played.
        val played = PlaybackDataStore.getInstance().playedShow?.streamUrl == show.streamUrl
        when {
            // If this show is playing or loading, it pauses; if this show is paused, it resumes.
            // Any other state, or another show, starts this one again without a preroll. For
            // example, INITIAL after the service has stopped leads to play.
            played && (playbackState == PlaybackState.PLAYING || playbackState == PlaybackState.LOADING) -> PlaybackServiceHelper.pause(this)
            played && playbackState == PlaybackState.PAUSED -> PlaybackServiceHelper.resume(this)
            else -> play(show, null)
        }
    }

    private fun showSpeed() {
        // The stored position indexes SPEEDS directly. The label drops a trailing ".0", so 1.0
        // shows as "1" and 1.5 as "1.5".
        val speed = ExpandedPlayerRepository.SPEEDS[PreferenceSettings.getInstance().getSpeedPosition(SpeedPlayerType.AUDIO)]
        speedButton.text = getString(R.string.player_speed, speed.toString().removeSuffix(".0"))
    }

    private fun showReminder(isSet: Boolean) =
        reminderButton.setText(if (isSet) R.string.player_reminder_set else R.string.player_reminder_add)

    private fun showDownload() {
        // Downloaded and downloading each have their own label, and the latter includes the
        // progress, or 0 before any progress arrives. Every other state, null included, shows the
        // plain download label.
        downloadButton.text = when (viewModel.getDownloadStateLiveData().value) {
            ShowsDownloadManager.STATUS_DOWNLOADED -> getString(R.string.player_downloaded)
            ShowsDownloadManager.STATUS_DOWNLOADING -> getString(R.string.player_downloading, viewModel.getDownloadProgress().value ?: 0)
            else -> getString(R.string.player_download)
        }
    }

    private fun download() {
        // For a downloaded show, a confirmation dialog opens and onDownloadActionClick(true) runs
        // only on its positive button. A tap during a download does nothing. Otherwise the
        // download starts.
        if (viewModel.getDownloadStateLiveData().value == ShowsDownloadManager.STATUS_DOWNLOADED) {
            AlertDialog.Builder(this).setTitle(viewModel.getDownloadDialogTitle()).setMessage(viewModel.getDownloadDialogMessage())
                .setPositiveButton(viewModel.getDownloadDialogPositive()) { _, _ -> viewModel.onDownloadActionClick(true) }
                .setNegativeButton(viewModel.getDownloadDialogNegative(), null).show()
        } else if (!viewModel.isShowDownloading()) {
            viewModel.onDownloadActionClick()
        }
    }

    /** Shows the actions the show offers now. */
    private fun updateActions() {
        // A view is shown only when the view model reports its action available; otherwise it is
        // removed from the layout.
        fun show(id: Int, action: PlayerActions) {
            findViewById<View>(id).visibility = if (viewModel.isActionAvailable(action)) View.VISIBLE else View.GONE
        }
        // Backward and forward both depend on SEEK, previous and next both on NEXT.
        show(R.id.expandedBackward, PlayerActions.SEEK)
        show(R.id.expandedForward, PlayerActions.SEEK)
        show(R.id.expandedPrevious, PlayerActions.NEXT)
        show(R.id.expandedNext, PlayerActions.NEXT)
        show(R.id.expandedSpeed, PlayerActions.SPEED)
        show(R.id.expandedDownload, PlayerActions.DOWNLOAD)
        show(R.id.expandedReminder, PlayerActions.REMINDER)
        show(R.id.expandedShare, PlayerActions.SHARE)
        // The label is driven by addReminder inverted: when addReminder returns false, the label
        // reads as set.
        if (viewModel.isActionAvailable(PlayerActions.REMINDER)) showReminder(!viewModel.addReminder())
    }

    override fun onPlaybackStateChanged(playbackState: PlaybackState?) {
        // Stored before the video check. A video screen then stops here, because its own player
        // listener drives the play button.
        this.playbackState = playbackState ?: PlaybackState.INITIAL
        if (viewModel.isVideoPlayer()) return
        viewModel.setPlayerState(this.playbackState)
        // Only when the service plays this screen's show does its state turn the button to pause;
        // if another show is playing, the button stays on play.
        val thisShow = PlaybackDataStore.getInstance().playedShow?.streamUrl == viewModel.getShowContentLiveData().value?.streamUrl
        val playing = thisShow && (this.playbackState == PlaybackState.PLAYING || this.playbackState == PlaybackState.LOADING)
        playButton.setText(if (playing) R.string.mini_player_pause else R.string.mini_player_play)
        // The preroll marker shows only while this show is playing and the service reports a
        // preroll.
        findViewById<View>(R.id.expandedPreroll).visibility =
            if (playing && PlaybackServiceHelper.isPlayingPreroll()) View.VISIBLE else View.GONE
        // Actions are worked out again after each state change, as well as for each new show.
        updateActions()
    }

    override fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean) {
        // A video screen ignores page refreshes; a show screen passes them to the view model.
        if (!viewModel.isVideoPlayer()) viewModel.refreshPage(show, song, isLive)
    }

    override fun notifiedModelFetched(notificationName: String?, model: Any?) = viewModel.onModelFetched(notificationName, model)

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(ShowsDownloadManager.ACTION_DOWNLOAD_STATE)
        // From API 33 a receiver for non-system broadcasts must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(downloadReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(downloadReceiver, filter)
        viewModel.onStart()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    override fun onPause() {
        // On the way down the view model is told before the superclass call; on the way up it is
        // told after.
        viewModel.onPause()
        super.onPause()
    }

    override fun onStop() {
        viewModel.onStop()
        // Pairs with the registration in onStart, so each start and stop registers and unregisters
        // the receiver once.
        unregisterReceiver(downloadReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        viewModel.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The view model's values go into the same bundle, which comes back to setup through
        // savedInstanceState when the activity is recreated.
        outState.putAll(viewModel.saveInstance())
    }

    // voice commands on this screen

    override fun getVoiceTip(): String = viewModel.getTip()

    override fun isCommandAvailable(command: SpeechToTextUtil.Command?) = viewModel.isCommandAvailable(command)

    /**
     * Pause and resume go to the video player or to the playback service, depending on the screen
     * type; next and previous use the same view model calls as the buttons.
     */
    override fun pauseCommand() = if (viewModel.isVideoPlayer()) viewModel.pauseVideo() else PlaybackServiceHelper.pause(this)

    override fun playNext() = viewModel.onForwardTapped()

    override fun playPrevious() = viewModel.onBackwardTapped()

    override fun resumePlaying() = if (viewModel.isVideoPlayer()) viewModel.playVideo() else PlaybackServiceHelper.resume(this)

    /**
     * A tap on the mini player does nothing on this screen.
     */
    override fun onMiniPlayerClick() {
    }
}
