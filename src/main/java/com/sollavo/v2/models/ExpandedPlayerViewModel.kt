/*
 * Exposes the expanded player screen's state to a UI layer. Nearly every call is forwarded to an
 * ExpandedPlayerRepository, and the repository's callbacks come back as LiveData emissions. The
 * view model registers itself as the repository's listener when it is built, so callbacks such as
 * play, onPlayNow or onCreatePrerollDialog write into private MutableLiveData fields that the UI
 * observes through read-only getters. Other state is pulled: methods like checkFullPlayerHome,
 * manageVideoPlayer or setupPlaylist ask the repository once and publish the answer, while many
 * getters hand back LiveData the repository owns. The host relays lifecycle calls (onStart,
 * onResume, onPause, onStop, onDestroy) so the repository can track playback, and two methods run
 * on GlobalScope and publish with postValue.
 */
package com.sollavo.v2.models

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.models.Model
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.core.utils.Logger
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.presenters.repository.ExpandedPlayerRepository
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.MiniPlayerView
import com.bralevio.v2.rc.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Acts both as the screen's ViewModel and as the repository's ExpandedRepositoryListener. Each
 * backing MutableLiveData is exposed only as LiveData, so only this class writes to the fields it
 * declares.
 */
class ExpandedPlayerViewModel(private val playerRepository: ExpandedPlayerRepository) : ViewModel(),
    ExpandedPlayerRepository.ExpandedRepositoryListener {

    companion object {

        @JvmStatic
        fun getVideoIntent(
            context: Context,
            url: String,
            title: String?,
            summary: String?,
            allowsLandscape: Boolean,
            showMenuButton: Boolean,
            enableBanners: Boolean
        ): Intent {
            return ExpandedPlayerRepository.getVideoIntent(
                context, url, title, summary, allowsLandscape, showMenuButton, enableBanners
            )
        }
    }

    init {
        // Kotlin runs initializers in declaration order, so this runs before the LiveData fields
        // below exist. setListener must therefore only store the listener and not call back into
        // it synchronously.
        playerRepository.setListener(this)
    }

    private val _showLiveData: MutableLiveData<ShowModel> = MutableLiveData()
    val showLiveData: LiveData<ShowModel>
        get() = _showLiveData

    private val _songLiveData: MutableLiveData<SongModel> = MutableLiveData()
    val songLiveData: LiveData<SongModel>
        get() = _songLiveData

    private val _pageRefreshLiveData: MutableLiveData<Model> = MutableLiveData()
    val pageRefreshLiveData: LiveData<Model>
        get() = _pageRefreshLiveData

    private val _clientStateLiveData: MutableLiveData<SollavoClient.ClientState> = MutableLiveData()
    val clientStateLiveData: LiveData<SollavoClient.ClientState>
        get() = _clientStateLiveData

    private val _playerTypeLiveData: MutableLiveData<MiniPlayerView.PlayerType> = MutableLiveData()
    val playerTypeLiveData: LiveData<MiniPlayerView.PlayerType>
        get() = _playerTypeLiveData

    /**
     * Holds whatever map setupVideoPlayer returns; the Int keys and their values are defined by
     * the repository.
     */
    private val _videoPlayerLiveData: MutableLiveData<Map<Int, Any>> = MutableLiveData()
    val videoPlayerLiveData: LiveData<Map<Int, Any>>
        get() = _videoPlayerLiveData

    private val _downloadLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val downloadLiveData: LiveData<Boolean>
        get() = _downloadLiveData

    /**
     * Filled by onCreatePrerollIntent with the keys "image", "click" and "time"; observers must
     * read those exact strings.
     */
    private val _prerollIntentLiveData: MutableLiveData<Map<String, Any?>> = MutableLiveData()
    val prerollIntentLiveData: LiveData<Map<String, Any?>>
        get() = _prerollIntentLiveData

    /**
     * Written only by onPlayNow, which always sets the flag to true; the preroll may be null.
     */
    private val _playNowLiveData: MutableLiveData<Pair<Boolean, PrerollModel?>> = MutableLiveData()
    val playNowLiveData: LiveData<Pair<Boolean, PrerollModel?>>
        get() = _playNowLiveData

    private val _playShowLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val playShowLiveData: LiveData<Boolean>
        get() = _playShowLiveData

    /**
     * Filled by onCreatePrerollDialog with the keys "frameUrl" and "time".
     */
    private val _prerollDialogLiveData: MutableLiveData<Map<String, Any?>> = MutableLiveData()
    val prerollDialogLiveData: LiveData<Map<String, Any?>>
        get() = _prerollDialogLiveData

    private val _soundCloudLiveData: MutableLiveData<String> = MutableLiveData()
    val soundCloudLiveData: LiveData<String>
        get() = _soundCloudLiveData

    /**
     * Filled by play with the keys "show", "isDeepLink" and "preroll"; "show" and "preroll" may
     * map to null.
     */
    private val _onPlayLiveData: MutableLiveData<Map<String, Any?>> = MutableLiveData()
    val onPlayLiveData: LiveData<Map<String, Any?>>
        get() = _onPlayLiveData

    private val _homePlayerLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val homePlayerLiveData: LiveData<Boolean>
        get() = _homePlayerLiveData

    /**
     * Pairs the favorite flag with the star drawable to show. checkStationInFavorites writes it
     * from a background coroutine, and onFavoritesActionClick writes it on the calling thread.
     */
    private val _favoriteStationLiveData: MutableLiveData<Pair<Boolean, Int>> = MutableLiveData()
    val favoriteStationLiveData: LiveData<Pair<Boolean, Int>>
        get() = _favoriteStationLiveData

    private val _favoriteVisibilityLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val favoriteVisibilityLiveData: LiveData<Boolean>
        get() = _favoriteVisibilityLiveData

    private val _startLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val startLiveData: LiveData<Boolean>
        get() = _startLiveData

    private val _genericLiveData: MutableLiveData<GenericListAdapter> = MutableLiveData()
    val genericLiveData: LiveData<GenericListAdapter>
        get() = _genericLiveData

    private val _reminderLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val reminderLiveData: LiveData<Boolean>
        get() = _reminderLiveData

    /**
     * Returns the repository's answer directly and does not touch reminderLiveData, unlike
     * onReminderActionClick.
     */
    fun addReminder(): Boolean = playerRepository.addReminder()

    fun attachDownloadManager(downloadManager: ShowsDownloadManager) {
        playerRepository.setDownloadManager(downloadManager)
    }

    fun attachYouTubePlayer(youtubePlayer: YouTubePlayer?) {
        // A plain let (not ?.let) runs for a null argument too, so the repository receives null
        // and configureYouTubePlayer is still called.
        youtubePlayer.let {
            playerRepository.setMYouTubePlayer(it)
            playerRepository.configureYouTubePlayer()
        }
    }

    fun bottomSheetExists() = playerRepository.bottomSheetAvailable()

    fun bufferingLiveData() = playerRepository.getAutoplayLiveData()

    fun checkForAutoPlay() = playerRepository.checkShouldAutoPlay()

    fun checkForValidData() {
        // Reads the client's global state synchronously and uses setValue, so this must be called
        // on the main thread.
        _clientStateLiveData.value = SollavoClient.getState()
        return
    }

    fun checkFullPlayerHome() {
        _homePlayerLiveData.value = playerRepository.isFullPlayerAsHome()
    }

    fun checkGCM() = playerRepository.checkGCM()

    fun checkIsPlayable(): LiveData<Boolean> = playerRepository.getPlayableLiveData()

    fun checkPlayerType(): LiveData<MiniPlayerView.PlayerType> = playerRepository.getPlayerType()

    /**
     * Returns the launched Job. GlobalScope ties the coroutine to no lifecycle, and its default
     * dispatcher is off the main thread, which is why each branch uses postValue rather than
     * setting value directly. The repository checks also run on that background thread.
     */
    fun checkStationInFavorites() = GlobalScope.launch {
        // A station that is not a full Sollavo radio app always reports "not favorite" with the
        // plain star, whatever the stored favorites hold.
        if (!playerRepository.isFullSollavoRadio()) {
            Logger.logD("Check for station in favorites. It's not a Sollavo radio app")
            _favoriteStationLiveData.postValue(false to R.drawable.ic_star)
        } else if (!playerRepository.checkStationInFavorites()) {
            Logger.logD("Check for station in favorites. Station NOT in favorites")
            _favoriteStationLiveData.postValue(false to R.drawable.ic_star)
        } else {
            // Only the "in favorites" path waits one second before posting the selected star; the
            // other two paths post at once.
            delay(1000)
            Logger.logD("Check for station in favorites. Station in favorites")
            _favoriteStationLiveData.postValue(true to R.drawable.ic_star_selected)
        }
    }

    fun getDownloadDialogMessage() = playerRepository.getDownloadDialogMessage()

    fun getDownloadDialogNegative() = playerRepository.getDownloadDialogNegative()

    fun getDownloadDialogPositive() = playerRepository.getDownloadDialogPositive()

    fun getDownloadDialogTitle() = playerRepository.getDownloadDialogTitle()

    fun getDownloadErrorMessage() = playerRepository.getDownloadErrorMessage()

    fun getDownloadProgress() = playerRepository.getPercentProgress()

    fun getDownloadStateLiveData() = playerRepository.getPreviousDownloadState()

    fun getDuration() = playerRepository.getDuration()

    fun getShowAddDate() = playerRepository.getPostTime()

    fun getShowContentLiveData() = playerRepository.getMShow()

    fun getTip(): String = playerRepository.getTip()

    fun getVideoTypeLD() = playerRepository.getVideoTypeLD()

    fun getVideoUrl() = playerRepository.getVideoUrl()

    fun getWebViewRedirectString() = playerRepository.getWebViewRedirectString()

    fun handleDownloadStateChanged(intent: Intent) {
        playerRepository.handleDownloadStateChanged(intent)
    }

    fun handleShowOnExit() = playerRepository.handleShowOnExit()

    fun isActionAvailable(action: ExpandedPlayerRepository.PlayerActions) =
        playerRepository.isActionAvailable(action)

    fun isCommandAvailable(command: SpeechToTextUtil.Command?) =
        playerRepository.isCommandAvailable(command)

    fun isFullPlayerHome() = playerRepository.isFullPlayerAsHome()

    fun isShowDownloading(): Boolean = playerRepository.isShowDownloading()

    fun isVideoPlayer() = playerRepository.videoPlayer()

    fun likeStateLiveData(): LiveData<Pair<Rating, Int>> = playerRepository.getLikeStatus()

    fun loadVideo() = playerRepository.loadYoutubeUrl()

    fun manageVideoPlayer() {
        // Publishes a single snapshot from setupVideoPlayer; later changes in the repository are
        // not pushed until this is called again.
        _videoPlayerLiveData.value = playerRepository.setupVideoPlayer()
    }

    fun menuLiveData() = playerRepository.getMenu()

    fun onBackwardTapped() {
        playerRepository.onBackwardTapped()
    }

    fun onBackwardTapped30() {
        playerRepository.onBackwardTapped30()
    }

    fun onContactUsActionClick() {
        playerRepository.onContactUsActionClick()
    }

    override fun onCreatePrerollDialog(
        prerollTime: Int,
        iFrameURL: String?
    ) {
        // A new HashMap is built on each call, so observers get a fresh object every time and
        // never a shared mutable map.
        _prerollDialogLiveData.value = HashMap<String, Any?>().apply {
            put("frameUrl", iFrameURL)
            put("time", prerollTime)
        }
    }

    override fun onCreatePrerollIntent(
        prerollImage: String?,
        prerollClick: String?,
        prerollTime: Int
    ) {
        _prerollIntentLiveData.value = HashMap<String, Any?>().apply {
            put("image", prerollImage)
            put("click", prerollClick)
            put("time", prerollTime)
        }
    }

    fun onDestroy() {
        playerRepository.onDestroy()
    }

    fun onDislikeActionClick() {
        playerRepository.onDislikeActionClick()
    }

    /**
     * Defaults to false, so a plain call is not treated as a removal.
     */
    fun onDownloadActionClick(isRemoved: Boolean = false) {
        playerRepository.onDownloadActionClick(isRemoved)
    }

    fun onError(errorReason: PlayerConstants.PlayerError) {
        playerRepository.onError(errorReason)
    }

    fun onFavoritesActionClick() {
        // The repository returns the new favorite state after toggling it. For example, true
        // becomes (true, ic_star_selected) and false becomes (false, ic_star).
        val result = playerRepository.onFavoritesActionClick()
        _favoriteStationLiveData.value =
            result to if (result) R.drawable.ic_star_selected else R.drawable.ic_star
    }

    fun onForwardTapped() {
        playerRepository.onForwardTapped()
    }

    fun onForwardTapped30() {
        playerRepository.onForwardTapped30()
    }

    fun onLikeActionClick() {
        playerRepository.onLikeActionClick()
    }

    fun onModelFetched(notificationName: String?, model: Any?) {
        playerRepository.onModelFetched(notificationName, model)
    }

    fun onMoreActionClick() {
        playerRepository.onMoreActionClick()
    }

    fun onPause() {
        playerRepository.onPause()
    }

    override fun onPlayNow(prerollModel: PrerollModel?) {
        _playNowLiveData.value = true to prerollModel
    }

    override fun onPlayShow() {
        _playShowLiveData.value = true
    }

    /**
     * The repository's reminder result is computed on a GlobalScope background thread and then
     * posted, so observers get it asynchronously on the main thread.
     */
    fun onReminderActionClick() = GlobalScope.launch {
        _reminderLiveData.postValue(playerRepository.onReminderActionClick())
    }

    fun onResume() {
        playerRepository.onResume()
    }

    fun onShareActionClick() {
        playerRepository.onShareActionClick()
    }

    fun onStart() {
        playerRepository.onStart()
        // The repository is started before the flag is published, so observers reacting to
        // startLiveData see the repository already started.
        _startLiveData.value = true
    }

    fun onStop() {
        playerRepository.onStop()
    }

    override fun openSCLink(streamUrl: String?) {
        // Forwards the stream URL unchanged, so a null URL reaches observers as null.
        _soundCloudLiveData.value = streamUrl
    }

    fun pauseVideo() {
        playerRepository.pauseVideo()
    }

    override fun play(
        show: ShowModel?,
        isFromDeepLink: Boolean,
        prerollModel: PrerollModel?
    ) {
        // Packs the listener arguments into one map so a single observer gets the show, the
        // deep-link flag and the preroll together.
        _onPlayLiveData.value = HashMap<String, Any?>().apply {
            put("show", show)
            put("isDeepLink", isFromDeepLink)
            put("preroll", prerollModel)
        }
    }

    fun playVideo() {
        playerRepository.playVideo()
    }

    fun playingVideo(): Boolean = playerRepository.playingVideo()

    fun podcastResultLiveData(): LiveData<String> = playerRepository.getPodcastResult()

    fun postClickLiveData(): LiveData<Pair<ShowModel, Boolean>> = playerRepository.getPostClick()

    fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean) {
        // The repository decides which model to publish from the show, the song and the live flag;
        // the result goes out with setValue on the main thread.
        _pageRefreshLiveData.value = playerRepository.refreshPage(show, song, isLive)
    }

    fun reminderAdded() {
        playerRepository.reminderAdded()
    }

    fun removeReminder() {
        playerRepository.removeReminder()
    }

    fun requestFavoritesButtonVisibility() {
        // The favorites button is visible only for a full Sollavo radio app, the same test
        // checkStationInFavorites uses.
        _favoriteVisibilityLiveData.value = playerRepository.isFullSollavoRadio()
    }

    fun saveInstance() = playerRepository.saveInstance()

    /**
     * When no state is passed, the repository receives PlaybackState.INITIAL along with both mini
     * players.
     */
    fun setCurrentPlayer(
        player: MiniPlayerView,
        topPlayer: MiniPlayerView,
        playbackState: PlaybackState = PlaybackState.INITIAL
    ) {
        playerRepository.setMiniPlayer(player, topPlayer, playbackState)
    }

    fun setIsOndemandOnly(isOndemandOnly: Boolean) {
        playerRepository.setOnDemandOnly(isOndemandOnly)
    }

    fun setLastPlayedShow(lastPlayedShow: ShowModel?) {
        playerRepository.setLastPlayedShow(lastPlayedShow)
    }

    fun setPageSourceValue(pageSource: String) {
        playerRepository.setPageSourceValue(pageSource)
    }

    fun setPlayerSpeed(newSpeed: Float) {
        playerRepository.setPlayerSpeed(newSpeed)
    }

    /**
     * This overload handles the app's own PlaybackState; updateMiniPlayer defaults to true, so the
     * mini player is updated unless the caller opts out.
     */
    fun setPlayerState(state: PlaybackState, updateMiniPlayer: Boolean = true) {
        playerRepository.setPlayerState(state, updateMiniPlayer)
    }

    /**
     * This overload takes the YouTube library's PlayerState and routes it to setYoutubeState
     * rather than setPlayerState.
     */
    fun setPlayerState(playerState: PlayerConstants.PlayerState) {
        playerRepository.setYoutubeState(playerState)
        return
    }

    /**
     * The position is passed as a Float in the YouTube player's units and goes to the repository
     * unchanged.
     */
    fun setVideoCurrentPosition(position: Float) {
        playerRepository.setYoutubeCurrentTime(position)
    }

    fun setVideoDuration(duration: Float) {
        playerRepository.setYoutubeDuration(duration)
    }

    /**
     * Passes the launching intent, the reset flag and any saved Bundle to the repository, which
     * builds its state from them.
     */
    fun setup(intent: Intent, shouldReset: Boolean, savedInstanceState: Bundle?) {
        playerRepository.setup(intent, shouldReset, savedInstanceState)
    }

    fun setupPlaylist() {
        // Publishes the adapter built by the repository with setValue, so this must be called on
        // the main thread.
        _genericLiveData.value = playerRepository.setupPlaylist()
    }

    fun shouldAttachDescription(): Boolean = playerRepository.shouldAttachDescription()

    /**
     * Returns the repository's LiveData itself, so finish requests come straight from the
     * repository and not from this class.
     */
    fun shouldFinishLiveData(): LiveData<Boolean> = playerRepository.shouldFinishActivity()

    fun stopVideo() {
        playerRepository.stopVideo()
    }

    /**
     * Toast text comes straight from the repository's own LiveData; this class never writes to it.
     */
    fun toastLiveData(): LiveData<String> = playerRepository.getToast()
}
