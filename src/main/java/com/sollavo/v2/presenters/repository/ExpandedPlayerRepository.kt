/*
 * Backs the full-screen player. setup reads the Intent into fields and LiveData: video mode when a
 * video URL is given, or else an audio show taken from saved state, the intent, the played show or
 * the station's current show. The screen observes the LiveData getters and forwards lifecycle,
 * player state and taps. Playback starts go back through ExpandedRepositoryListener, while seek,
 * speed and skip go to PlaybackService or PlaybackServiceHelper. Ratings, reminders and favourite
 * stations live in PreferenceSettings, and downloads in the ShowsDownloadManager set after
 * construction. setupPlaylist registers a store listener that onDestroy removes, and the YouTube
 * state and time are tracked so a video can be cued, resumed and paused.
 */
package com.sollavo.v2.presenters.repository

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bralevio.v2.rc.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.FullPlayerChecker
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.core.player.playback.SpeedPlayerType
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.activities.ExpandedPlayerActivity
import com.sollavo.v2.activities.ExpandedPlayerActivity.Companion.ADD_DATE_KEY
import com.sollavo.v2.activities.ExpandedPlayerActivity.Companion.ALLOWS_LANDSCAPE_KEY
import com.sollavo.v2.activities.ExpandedPlayerActivity.Companion.AUTOPLAY_KEY
import com.sollavo.v2.activities.ExpandedPlayerActivity.Companion.CAN_BE_USED_AS_HOME_KEY
import com.sollavo.v2.activities.ExpandedPlayerActivity.Companion.ENABLE_BANNERS_KEY
import com.sollavo.v2.activities.ExpandedPlayerActivity.Companion.FROM_DEEPLINK_KEY
import com.sollavo.v2.activities.ExpandedPlayerActivity.Companion.SHOW_MENU_BUTTON_KEY
import com.sollavo.v2.activities.ExpandedPlayerActivity.Companion.SHOW_MODEL_KEY
import com.sollavo.v2.activities.ExpandedPlayerActivity.Companion.SOURCE_KEY
import com.sollavo.v2.activities.ExpandedPlayerActivity.Companion.VIDEO_SUMMARY_KEY
import com.sollavo.v2.activities.ExpandedPlayerActivity.Companion.VIDEO_TITLE_KEY
import com.sollavo.v2.activities.ExpandedPlayerActivity.Companion.VIDEO_URL_KEY
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.utils.AlarmWakeUpManager
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.MiniPlayerView
import org.json.JSONObject

/**
 * The full-screen player's work: the show or video it was opened for, its playback through
 * PlaybackServiceHelper or the YouTube player, and the show's rating, download, reminder, the
 * station's favourite mark and the playlist, kept in the app's stores.
 */
class ExpandedPlayerRepository(private val context: Context) {

    interface ExpandedRepositoryListener {
        fun onCreatePrerollDialog(prerollTime: Int, iFrameURL: String?)
        fun onCreatePrerollIntent(prerollImage: String?, prerollClick: String?, prerollTime: Int)
        fun onPlayNow(prerollModel: PrerollModel?)
        fun onPlayShow()
        fun openSCLink(streamUrl: String?)
        fun play(show: ShowModel?, isFromDeepLink: Boolean, prerollModel: PrerollModel?)
    }

    /**
     * The screen's actions that not every show offers.
     */
    enum class PlayerActions { SEEK, SPEED, NEXT, LIKE, FAVORITES, REMINDER, DOWNLOAD, SHARE, PLAYLIST }

    enum class VideoType { YOUTUBE, WEB }

    companion object {
        /**
         * Thirty seconds in milliseconds, used by the 30-second skips.
         */
        const val SKIP_MS = 30_000

        /** The speeds offered; the stored position 3 is normal speed. */
        val SPEEDS = floatArrayOf(0.5f, 0.75f, 0.9f, 1f, 1.25f, 1.5f, 2f)

        /**
         * Captures the 11-character id from youtu.be/, watch?v= (also after other query
         * parameters), embed/ or shorts/ links. For example,
         * youtube.com/watch?list=x&v=ABCDEFGHIJK yields ABCDEFGHIJK; anything else is played as a
         * web video.
         */
        private val YOUTUBE_ID = Regex("(?:youtu\\.be/|youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/))([\\w-]{11})")

        /**
         * Builds the intent that opens this screen for a video; autoplay is always on for it.
         */
        @JvmStatic
        fun getVideoIntent(
            context: Context, url: String, title: String?, summary: String?,
            allowsLandscape: Boolean, showMenuButton: Boolean, enableBanners: Boolean
        ): Intent = Intent(context, ExpandedPlayerActivity::class.java)
            .putExtra(VIDEO_URL_KEY, url).putExtra(VIDEO_TITLE_KEY, title).putExtra(VIDEO_SUMMARY_KEY, summary)
            .putExtra(ALLOWS_LANDSCAPE_KEY, allowsLandscape).putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton)
            .putExtra(ENABLE_BANNERS_KEY, enableBanners).putExtra(AUTOPLAY_KEY, true)
    }

    private var listener: ExpandedRepositoryListener? = null
    private var downloadManager: ShowsDownloadManager? = null
    private var youTubePlayer: YouTubePlayer? = null
    private var miniPlayer: MiniPlayerView? = null
    /**
     * A pending start request; checkShouldAutoPlay clears it once it starts the show.
     */
    private var autoPlay = false
    private var fromDeepLink = false
    private var canBeUsedAsHome = false
    private var addDate: String? = null
    private var source: String? = null
    private var videoUrl: String? = null
    private var videoTitle: String? = null
    private var videoSummary: String? = null
    private var onDemandOnly = false
    private var lastPlayedShow: ShowModel? = null
    /**
     * Mirrors the service's state through setPlayerState; used to detect the change into PLAYING
     * and the RESUME command.
     */
    private var playbackState = PlaybackState.INITIAL
    private var youtubeState = PlayerConstants.PlayerState.UNKNOWN
    /**
     * Kept so cueing or loading resumes where the video was; stopVideo resets it to 0.
     */
    private var youtubeTime = 0f
    private var youtubeDuration = 0f
    private var playlist: GenericListAdapter? = null
    /**
     * A separate listener object, so the store's playlist updates reach onModelFetched; fetch
     * failures are ignored.
     */
    private val postsListener = object : DataStore.ModelsListener {
        override fun onModelFetched(notificationName: String?, model: Any?) = this@ExpandedPlayerRepository.onModelFetched(notificationName, model)
        override fun onModelFetchFailed(notificationName: String?, error: Throwable?) {}
    }

    private val show = MutableLiveData<ShowModel>()
    private val playable = MutableLiveData<Boolean>()
    private val finish = MutableLiveData<Boolean>()
    private val playerType = MutableLiveData<MiniPlayerView.PlayerType>()
    private val likeStatus = MutableLiveData<Pair<Rating, Int>>()
    private val podcastResult = MutableLiveData<String>()
    private val toast = MutableLiveData<String>()
    private val postClick = MutableLiveData<Pair<ShowModel, Boolean>>()
    private val buffering = MutableLiveData<Boolean>()
    private val downloadState = MutableLiveData<Int>()
    private val percent = MutableLiveData<Int>()
    private val videoType = MutableLiveData<VideoType>()
    private val menu = MutableLiveData<Boolean>()

    /**
     * Looked up on each access rather than held.
     */
    private val settings get() = PreferenceSettings.getInstance()
    private val currentShow get() = show.value

    fun setListener(listener: ExpandedRepositoryListener) {
        this.listener = listener
    }

    /**
     * Reads what the screen was opened for: a video, a show, or else what plays or is on air.
     * @param shouldReset a new intent: forget the state kept for an earlier one
     */
    fun setup(intent: Intent, shouldReset: Boolean, savedInstanceState: Bundle?) {
        // The saved show is used only when the intent is not new. Autoplay is set only on a fresh
        // creation without saved state, so recreating the screen does not restart playback.
        val saved = if (shouldReset) null else savedInstanceState?.getParcelable<ShowModel>(SHOW_MODEL_KEY)
        autoPlay = savedInstanceState == null && intent.getBooleanExtra(AUTOPLAY_KEY, false)
        fromDeepLink = intent.getBooleanExtra(FROM_DEEPLINK_KEY, false)
        canBeUsedAsHome = intent.getBooleanExtra(CAN_BE_USED_AS_HOME_KEY, false)
        addDate = intent.getStringExtra(ADD_DATE_KEY)
        source = intent.getStringExtra(SOURCE_KEY)
        menu.value = intent.getBooleanExtra(SHOW_MENU_BUTTON_KEY, false)
        videoUrl = intent.getStringExtra(VIDEO_URL_KEY)
        videoTitle = intent.getStringExtra(VIDEO_TITLE_KEY)
        videoSummary = intent.getStringExtra(VIDEO_SUMMARY_KEY)
        // Video mode returns early, so the show LiveData stays unset and show-based actions find
        // no current show.
        videoUrl?.let {
            playerType.value = MiniPlayerView.PlayerType.VIDEO
            videoType.value = if (youtubeId() != null) VideoType.YOUTUBE else VideoType.WEB
            return
        }
        playerType.value = MiniPlayerView.PlayerType.AUDIO
        // Fallback order: saved show, intent show, the show being played, then the station's
        // current show.
        val opened = saved ?: intent.getParcelableExtra(SHOW_MODEL_KEY)
            ?: PlaybackDataStore.getInstance().playedShow ?: SollavoDataStore.getInstance().currentShow
        if (opened == null) {
            // Nothing to show, so the screen is asked to close.
            finish.value = true
            return
        }
        show.value = opened
        playable.value = !opened.streamUrl.isNullOrEmpty()
        // If the download manager is not set yet, this reads not downloaded until
        // setDownloadManager refreshes it.
        downloadState.value = downloadManager?.getStatus(opened) ?: ShowsDownloadManager.STATUS_NOT_DOWNLOADED
        likeStatus.value = ratingPair(settings.getShowRating(opened.identifier))
    }

    /**
     * setup reads this show back on recreation unless shouldReset is true.
     */
    fun saveInstance() = Bundle().apply { putParcelable(SHOW_MODEL_KEY, currentShow) }

    fun setDownloadManager(downloadManager: ShowsDownloadManager) {
        this.downloadManager = downloadManager
        currentShow?.let { downloadState.value = downloadManager.getStatus(it) }
    }

    fun setMiniPlayer(player: MiniPlayerView, topPlayer: MiniPlayerView, state: PlaybackState) {
        miniPlayer = player
        player.setPlaybackState(state)
        // The top player shows the show being played, falling back to this screen's show.
        topPlayer.setShow(PlaybackDataStore.getInstance().playedShow ?: currentShow)
    }

    fun setOnDemandOnly(onDemandOnly: Boolean) {
        this.onDemandOnly = onDemandOnly
    }

    fun setLastPlayedShow(show: ShowModel?) {
        lastPlayedShow = show
    }

    fun setPageSourceValue(pageSource: String) {
        source = pageSource
    }

    fun getMShow(): LiveData<ShowModel> = show
    fun getPlayableLiveData(): LiveData<Boolean> = playable
    fun shouldFinishActivity(): LiveData<Boolean> = finish
    fun getPlayerType(): LiveData<MiniPlayerView.PlayerType> = playerType
    fun getLikeStatus(): LiveData<Pair<Rating, Int>> = likeStatus
    fun getPodcastResult(): LiveData<String> = podcastResult
    fun getToast(): LiveData<String> = toast
    fun getPostClick(): LiveData<Pair<ShowModel, Boolean>> = postClick
    /**
     * Backed by the buffering flag, which is true while audio is LOADING or YouTube is BUFFERING.
     */
    fun getAutoplayLiveData(): LiveData<Boolean> = buffering
    fun getPreviousDownloadState(): LiveData<Int> = downloadState
    fun getPercentProgress(): LiveData<Int> = percent
    fun getVideoTypeLD(): LiveData<VideoType> = videoType
    fun getMenu(): LiveData<Boolean> = menu

    fun getPostTime() = addDate
    fun getDuration() = PlaybackServiceHelper.getDuration()
    fun getTip(): String = string(R.string.voice_tip_player)
    fun checkGCM() = SollavoDataStore.getInstance().clientFeatures?.isPushEnabled == true
    fun isFullSollavoRadio(): Boolean = AppConfigDataStore.getInstance().isFullSollavoRadioApp
    fun isFullPlayerAsHome(): Boolean = canBeUsedAsHome && FullPlayerChecker.isFullPlayerHome()
    fun shouldAttachDescription(): Boolean = videoUrl == null && !currentShow?.description.isNullOrEmpty()

    private fun string(id: Int): String = LocaleUtils.getInstance().getString(id)

    /**
     * Matches by stream URL only, and only when that URL is non-null.
     */
    private fun isThisShowPlayed() = currentShow?.streamUrl != null &&
            currentShow?.streamUrl == PlaybackDataStore.getInstance().playedShow?.streamUrl

    /** The screen's show is not the station's show on air. */
    private fun isOnDemand() = currentShow?.let {
        // A live, endless show never counts as on demand; any other show counts unless its URL
        // equals the station's current show's. With no show, the result is false.
        !(it.isLive && it.isEndless) && it.streamUrl != SollavoDataStore.getInstance().currentShow?.streamUrl
    } ?: false

    /**
     * Starts the screen's show when it was opened to play and is not playing already: the live
     * show at once, another show through the screen with its preroll, a SoundCloud show outside.
     */
    fun checkShouldAutoPlay(): Boolean {
        val opened = currentShow ?: return false
        // When this show already plays past INITIAL, this returns before clearing autoPlay, so the
        // request stays pending.
        if (!autoPlay || (isThisShowPlayed() && playbackState != PlaybackState.INITIAL)) return false
        // Cleared before the URL check, so a show without a stream URL is not retried.
        autoPlay = false
        val url = opened.streamUrl ?: return false
        // A preroll is made only for a non-empty prerollUrl, wrapped as JSON under audioUrl.
        val preroll = opened.prerollUrl.takeIf { it.isNotEmpty() }?.let { PrerollModel(JSONObject().put("audioUrl", it)) }
        when {
            // SoundCloud links go outside first, even for a live show; then the station's on-air
            // show plays at once, and on-demand shows go through play.
            url.contains("soundcloud.com") -> listener?.openSCLink(url)
            !isOnDemand() -> listener?.onPlayNow(preroll)
            else -> listener?.play(opened, fromDeepLink, preroll)
        }
        return true
    }

    fun setPlayerState(state: PlaybackState, updateMiniPlayer: Boolean) {
        val wasPlaying = playbackState == PlaybackState.PLAYING
        playbackState = state
        buffering.value = state == PlaybackState.LOADING
        if (updateMiniPlayer) miniPlayer?.setPlaybackState(state)
        // Fires only on the change into PLAYING for this screen's show; repeated PLAYING reports
        // do not fire again.
        if (state == PlaybackState.PLAYING && !wasPlaying && isThisShowPlayed()) listener?.onPlayShow()
    }

    fun setPlayerSpeed(speed: Float) {
        PlaybackService.instance?.setPlayerSpeed(speed, 1f)
        // The stored index is the speed's place in SPEEDS, so 1.25 stores 4. A speed not in the
        // list gives -1, stored as 0, while the service still gets the given speed.
        settings.setSpeedPosition(SPEEDS.indexOfFirst { it == speed }.coerceAtLeast(0), SpeedPlayerType.AUDIO)
    }

    /** Skips to the next show of the source. */
    fun onForwardTapped() = PlaybackServiceHelper.nextButtonPressed(context)

    fun onBackwardTapped() = PlaybackServiceHelper.previousButtonPressed(context)

    fun onForwardTapped30() = seekBy(SKIP_MS)

    fun onBackwardTapped30() = seekBy(-SKIP_MS)

    private fun seekBy(delta: Int) {
        if (!isActionAvailable(PlayerActions.SEEK)) return
        val service = PlaybackService.instance ?: return
        val duration = service.getDuration()
        // Clamped to the show; with an unknown duration (0 or less) only the lower bound applies.
        // For example, going back 30000 from 10000 gives 0.
        service.setPosition((service.getPosition() + delta).coerceIn(0, if (duration > 0) duration else Int.MAX_VALUE))
    }

    fun isActionAvailable(action: PlayerActions): Boolean = when (action) {
        PlayerActions.SEEK -> isOnDemand() && isThisShowPlayed() && PlaybackService.instance?.canSeek() == true
        // Speed and download apply only to on-demand shows that have a stream URL.
        PlayerActions.SPEED, PlayerActions.DOWNLOAD -> isOnDemand() && currentShow?.streamUrl != null
        PlayerActions.NEXT -> isOnDemand() && !source.isNullOrEmpty()
        PlayerActions.LIKE, PlayerActions.SHARE -> currentShow != null
        PlayerActions.FAVORITES -> isFullSollavoRadio()
        PlayerActions.REMINDER -> currentShow?.isLive == true
        PlayerActions.PLAYLIST -> bottomSheetAvailable()
    }

    fun isCommandAvailable(command: SpeechToTextUtil.Command?): Boolean = when (command) {
        SpeechToTextUtil.Command.NEXT, SpeechToTextUtil.Command.PREVIOUS -> isActionAvailable(PlayerActions.NEXT)
        // RESUME is also offered while a video plays or YouTube is paused, not only when audio is
        // paused.
        SpeechToTextUtil.Command.RESUME -> playbackState == PlaybackState.PAUSED || playingVideo() || youtubeState == PlayerConstants.PlayerState.PAUSED
        null -> false
        else -> true
    }

    // rating

    private fun ratingPair(rating: Rating) = rating to when (rating) {
        Rating.LIKE -> R.string.rating_like
        Rating.DISLIKE -> R.string.rating_dislike
        Rating.NONE -> R.string.rating_none
    }

    private fun rate(rating: Rating) {
        val opened = currentShow ?: return
        // Tapping the stored rating again clears it: LIKE then LIKE gives NONE, while LIKE then
        // DISLIKE gives DISLIKE.
        val now = if (settings.getShowRating(opened.identifier) == rating) Rating.NONE else rating
        settings.setShowRating(opened.identifier, now)
        likeStatus.value = ratingPair(now)
    }

    fun onLikeActionClick() = rate(Rating.LIKE)

    fun onDislikeActionClick() = rate(Rating.DISLIKE)

    // the station's favourite mark, in the full radio app

    private fun stationId() = SollavoDataStore.getInstance().currentStationId

    fun checkStationInFavorites(): Boolean = settings.isFavoriteStation(stationId())

    fun onFavoritesActionClick(): Boolean {
        // Toggles the current station's mark and returns the new value.
        val favorite = !checkStationInFavorites()
        settings.setFavoriteStation(stationId(), favorite)
        return favorite
    }

    // reminders

    private fun isReminded() = currentShow?.let { settings.reminders.contains(it.identifier) } ?: false

    /** Whether the show can be added to the reminders now. */
    fun addReminder(): Boolean = isActionAvailable(PlayerActions.REMINDER) && !isReminded()

    fun reminderAdded() {
        val opened = currentShow ?: return
        settings.setReminder(opened.identifier, true)
        // Records the reminder and toasts with the show name formatted in; unlike
        // onReminderActionClick, it schedules no alarm.
        toast.value = string(R.string.reminder_added).format(opened.name)
    }

    fun removeReminder() {
        val opened = currentShow ?: return
        settings.setReminder(opened.identifier, false)
        AlarmWakeUpManager.getInstance().cancelReminder(opened.name)
        // postValue lets this run off the main thread; the toast is delivered on the main thread
        // later.
        toast.postValue(string(R.string.reminder_removed))
    }

    /** Sets or removes the reminder; true when it is set. */
    fun onReminderActionClick(): Boolean {
        // The flag is set even when startTime is null; only the alarm needs a start time.
        if (isReminded()) removeReminder() else currentShow?.let {
            settings.setReminder(it.identifier, true)
            it.startTime?.let { time -> AlarmWakeUpManager.getInstance().setReminder(time, it.name) }
        }
        // Reads the stored flag back, so the result reflects the settings.
        return isReminded()
    }

    // download

    fun isShowDownloading(): Boolean = currentShow?.let { downloadManager?.isDownloading(it) } ?: false

    /**
     * @param isRemoved the user confirmed removing the downloaded show
     */
    fun onDownloadActionClick(isRemoved: Boolean) {
        val opened = currentShow ?: return
        val manager = downloadManager ?: return
        // Downloads only from the not-downloaded status, so taps while downloading or after
        // downloading do nothing.
        if (isRemoved) manager.remove(opened) else if (manager.getStatus(opened) == ShowsDownloadManager.STATUS_NOT_DOWNLOADED) manager.download(opened)
    }

    fun handleDownloadStateChanged(intent: Intent) {
        // Broadcasts are matched by stream URL; those for other shows are ignored.
        if (intent.getStringExtra(ShowsDownloadManager.STREAM_URL_EXTRA) != currentShow?.streamUrl) return
        downloadState.value = intent.getIntExtra(ShowsDownloadManager.STATUS_EXTRA, ShowsDownloadManager.STATUS_NOT_DOWNLOADED)
        percent.value = intent.getIntExtra(ShowsDownloadManager.PERCENT_EXTRA, 0)
        if (intent.getBooleanExtra(ShowsDownloadManager.FAILED_EXTRA, false)) toast.value = getDownloadErrorMessage()
    }

    fun getDownloadDialogTitle() = string(R.string.download_dialog_title)
    fun getDownloadDialogMessage() = string(R.string.download_dialog_message)
    fun getDownloadDialogPositive() = string(R.string.download_dialog_positive)
    fun getDownloadDialogNegative() = string(R.string.download_dialog_negative)
    fun getDownloadErrorMessage() = string(R.string.download_error)

    // share, contact, menu

    private fun startOutside(intent: Intent) =
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    fun onShareActionClick() {
        val opened = currentShow ?: return
        // Null parts are dropped and the rest joined with spaces: share text, show name, stream
        // URL.
        val text = listOfNotNull(SollavoDataStore.getInstance().currentStationInfo?.onDemandShareText, opened.name, opened.streamUrl)
        startOutside(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text.joinToString(" ")), string(R.string.player_share)))
    }

    fun onContactUsActionClick() {
        // A bare mailto: leaves the recipient to the mail app; the subject is the show name, or
        // else the station name.
        startOutside(Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, currentShow?.name ?: SollavoDataStore.getInstance().currentStationName))
    }

    fun onMoreActionClick() {
        // Toggles, treating an unset value as false, so the first tap shows the menu.
        menu.value = menu.value != true
    }

    // playlist: the other episodes of the show's source, or the station's playlist for its live show

    private fun playlistSource(): Pair<PostsModel.Type, String>? {
        // On demand, the playlist is the source's podcasts, or none if the source is empty.
        // Otherwise it is the PLAYLIST page's "source" parameter when that is a String.
        if (isOnDemand()) return source?.takeIf { it.isNotEmpty() }?.let { PostsModel.Type.PODCASTS to it }
        val page = SollavoDataStore.getInstance().clientFeatures?.getPageModel(PageModel.Type.PLAYLIST)
        return (page?.getParam("source") as? String)?.let { PostsModel.Type.PLAYLIST to it }
    }

    fun bottomSheetAvailable(): Boolean = videoUrl == null && playlistSource() != null

    fun setupPlaylist(): GenericListAdapter? {
        // Returns null when there is no source. Otherwise it registers for that list's updates and
        // shows the posts the store already holds.
        val (type, listSource) = playlistSource() ?: return null
        val adapter = GenericListAdapter(context, PageModel.Type.PLAYLIST, object : GenericListAdapter.GenericListListener {
            override fun onItemClick(model: Model, position: Int) {
                (model as? PostModel)?.show?.let {
                    PreferenceSettings.getInstance().addRecentPost(model as PostModel)
                    postClick.value = it to true
                }
            }

            override fun onItemClick(model: Model, view: android.view.View, position: Int) = onItemClick(model, position)
        })
        playlist = adapter
        SollavoDataStore.getInstance().registerListener(postsListener, SollavoDataStore.getPostsNotificationName(type, listSource))
        showPosts(SollavoDataStore.getInstance().getPosts(type, listSource, false))
        return adapter
    }

    private fun showPosts(posts: PostsModel) {
        playlist?.setItems(posts.posts)
        // The count text is filled with the number of posts shown.
        podcastResult.value = string(R.string.playlist_count).format(posts.posts.size)
    }

    fun onModelFetched(notificationName: String?, model: Any?) {
        // The source is recomputed on delivery, and only the notification for the current list is
        // shown.
        val (type, listSource) = playlistSource() ?: return
        if (notificationName == SollavoDataStore.getPostsNotificationName(type, listSource)) showPosts(model as PostsModel)
    }

    /**
     * The station's show or song on air changed: the banner follows it on the live show's screen.
     */
    fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean): Model? {
        // A video screen, or a screen with an on-demand show, keeps its page (&& binds before ||).
        // Otherwise the live screen adopts the new show and returns the song when live and known,
        // else the show.
        if (videoUrl != null || isOnDemand() && currentShow != null) return currentShow
        if (show != null) this.show.value = show
        return if (isLive && song != null) song else show ?: currentShow
    }

    // video

    private fun youtubeId() = videoUrl?.let { YOUTUBE_ID.find(it)?.groupValues?.get(1) }

    fun videoPlayer() = videoUrl != null

    fun getVideoUrl() = videoUrl

    /** A page that sends a web view on to a video that is not on YouTube. */
    fun getWebViewRedirectString() = "<html><head><meta http-equiv=\"refresh\" content=\"0; url=$videoUrl\"></head></html>"

    /** The video's texts, by the id of the view that shows each. */
    fun setupVideoPlayer(): Map<Int, Any>? = videoUrl?.let {
        mapOf(R.id.expandedVideoTitle to (videoTitle ?: ""), R.id.expandedVideoSummary to (videoSummary ?: ""))
    }

    fun setMYouTubePlayer(player: YouTubePlayer?) {
        youTubePlayer = player
    }

    fun configureYouTubePlayer() {
        // With autoplay pending the video loads and plays; otherwise it is only cued at the kept
        // time.
        if (autoPlay) loadYoutubeUrl() else youtubeId()?.let { youTubePlayer?.cueVideo(it, youtubeTime) }
    }

    fun loadYoutubeUrl() {
        val id = youtubeId() ?: return
        // the audio gives way to the video
        if (PlaybackServiceHelper.isPlaying()) PlaybackServiceHelper.pause(context)
        youTubePlayer?.loadVideo(id, youtubeTime)
    }

    fun playingVideo(): Boolean = youtubeState == PlayerConstants.PlayerState.PLAYING

    fun playVideo() {
        youTubePlayer?.play()
    }

    fun pauseVideo() {
        youTubePlayer?.pause()
    }

    fun stopVideo() {
        youTubePlayer?.pause()
        youTubePlayer?.seekTo(0f)
        // Reset so the next cue or load starts from the beginning.
        youtubeTime = 0f
    }

    fun setYoutubeState(state: PlayerConstants.PlayerState) {
        youtubeState = state
        // Shares the buffering LiveData with the audio state; the last update wins.
        buffering.value = state == PlayerConstants.PlayerState.BUFFERING
    }

    fun setYoutubeCurrentTime(time: Float) {
        youtubeTime = time
    }

    fun setYoutubeDuration(duration: Float) {
        youtubeDuration = duration
    }

    fun onError(error: PlayerConstants.PlayerError) {
        Logger.logE("ExpandedPlayerRepository: video error $error")
        toast.value = string(R.string.video_error)
    }

    // the screen's lifecycle

    fun onStart() {
        // Refreshes the download status, which may have changed while the screen was away.
        currentShow?.let { opened -> downloadManager?.let { downloadState.value = it.getStatus(opened) } }
    }

    fun onResume() {
        // Resyncs with the service's current state and updates the mini player too.
        setPlayerState(PlaybackServiceHelper.getPlaybackState(), true)
    }

    fun onPause() {
        // Only the video is paused here; audio playback is left running.
        if (playingVideo()) pauseVideo()
    }

    fun onStop() {
        handleShowOnExit()
    }

    /** Keeps where the screen's on-demand show was left, for its next play. */
    fun handleShowOnExit() {
        // Saves only when this screen's on-demand show is the one being played.
        if (isOnDemand() && isThisShowPlayed()) PlaybackService.instance?.saveLatestPlayedStation()
    }

    fun onDestroy() {
        // Mirrors the registration that setupPlaylist made, using the list the source maps to now.
        playlistSource()?.let { (type, listSource) ->
            SollavoDataStore.getInstance().unregisterListener(postsListener, SollavoDataStore.getPostsNotificationName(type, listSource))
        }
        // Drops the player, mini player and adapter so the screen's views are not held.
        youTubePlayer = null
        miniPlayer = null
        playlist = null
    }
}
