/*
 * Drives the home screen from SollavoDataStore notifications. It asks for the tiles feed first,
 * and falls back to the legacy feed when that fails or has no filled sections. Whichever feed
 * arrives is wrapped in a new adapter by showFeed, which carries over the current show, the
 * playing song and whether ads may load. After that, refreshPage from the base class keeps the
 * show and song in step. Menu pages go on the back stack over playerBaseContent, and the feed list
 * hides while any entry is there.
 */
package com.sollavo.v2.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.home.TileModel
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.v2.adapter.home.HomeTilesAdapter
import com.sollavo.v2.adapter.home.HomeViewHolder
import com.sollavo.v2.adapter.home.SectionHomeAdapter
import com.sollavo.v2.adapter.home.SectionHomeAdapterV3
import com.sollavo.v2.fragments.PodcastsPremiumFragment
import com.sollavo.v2.fragments.RecentShowsFragment
import com.sollavo.v2.fragments.VideosFragment
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.dialogs.game.GameReminderDialog

/**
 * The main screen: the station's home feed, its tiles feed, or the legacy feed when the server
 * has no tiles feed for it. A tile plays its show or opens its link; the hero plays the show on
 * air; the menu searches the tiles and opens the app's other screens.
 */
class MainActivity : PlayerBaseActivity(), HomeTilesAdapter.OnItemClickListener {

    private lateinit var homeList: RecyclerView
    /**
     * This is null until the first feed arrives, and every adapter?. call before then does
     * nothing.
     */
    private var adapter: HomeTilesAdapter<out HomeViewHolder>? = null
    private val dataStore = SollavoDataStore.getInstance()
    /**
     * Created in onCreate and released in onDestroy. Its positive button opens the games screen.
     */
    private var gameReminder: GameReminderDialog? = null

    override fun analyticsEventName() = "home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        homeList = findViewById(R.id.homeList)
        homeList.layoutManager = LinearLayoutManager(this)
        // Both notifications are registered before retryMainModelRequest starts the first fetch.
        // onDestroy unregisters the same pair.
        dataStore.registerListener(this, SollavoDataStore.TILES_FEED_NOTIFICATION)
        dataStore.registerListener(this, SollavoDataStore.FEED_NOTIFICATION)
        // The feed list is hidden while a menu page is on the back stack, and shows again when the
        // stack is empty, for example after Back from RecentShowsFragment.
        supportFragmentManager.addOnBackStackChangedListener {
            homeList.visibility = if (supportFragmentManager.backStackEntryCount == 0) View.VISIBLE else View.GONE
        }
        // This starts with the tiles feed, and notifiedModelFetched decides whether to fall back.
        retryMainModelRequest()
        gameReminder = GameReminderDialog(this, PreferenceSettings.getInstance(), object : GameReminderDialog.GameDialogClickListener {
            override fun onPositiveClick() = openGames()
        })
    }

    override fun onDestroy() {
        dataStore.unregisterListener(this, SollavoDataStore.TILES_FEED_NOTIFICATION)
        dataStore.unregisterListener(this, SollavoDataStore.FEED_NOTIFICATION)
        // The current adapter's observer is removed as the screen goes, just as showFeed does for
        // an adapter it replaces.
        adapter?.removeObserver()
        gameReminder?.dealloc()
        gameReminder?.cancelTimer()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Ads may load only while the screen is resumed. showFeed applies the same rule to an
        // adapter created later.
        adapter?.setAllowAdRequest(true)
    }

    override fun onPause() {
        adapter?.setAllowAdRequest(false)
        super.onPause()
    }

    /**
     * A retry restarts the chain at the tiles feed, so it falls back the same way as the first
     * load.
     */
    override fun retryMainModelRequest() {
        dataStore.fetchTilesFeed()
    }

    override fun getScrollView(): RecyclerView = homeList

    override fun notifiedModelFetched(notificationName: String?, model: Any?) {
        when (notificationName) {
            // A tiles feed with no filled sections counts as missing: the legacy feed is fetched,
            // and its FEED_NOTIFICATION then builds a SectionHomeAdapter.
            SollavoDataStore.TILES_FEED_NOTIFICATION ->
                if (dataStore.tilesFeed.getFilledSections().isEmpty()) dataStore.fetchFeed()
                else showFeed(SectionHomeAdapterV3(this, lifecycle), dataStore.tilesFeed)
            SollavoDataStore.FEED_NOTIFICATION -> showFeed(SectionHomeAdapter(this, lifecycle), dataStore.feed)
        }
    }

    /**
     * Only a failed tiles feed falls back. A failed legacy feed leaves the list as it is.
     */
    override fun notifiedModelFetchFailed(notificationName: String?, error: Throwable?) {
        if (notificationName == SollavoDataStore.TILES_FEED_NOTIFICATION) dataStore.fetchFeed()
    }

    /**
     * The old adapter's observer goes first. The show and song are read from the store here,
     * because refreshPage reaches only the adapter already set.
     */
    private fun showFeed(homeAdapter: HomeTilesAdapter<out HomeViewHolder>, feed: com.sollavo.core.models.Model?) {
        adapter?.removeObserver()
        homeAdapter.setOnItemClickListener(this)
        homeAdapter.setFeeds(feed)
        homeAdapter.setCurrentShow(dataStore.currentShow)
        homeAdapter.setPlayingSong(dataStore.playingSongs?.currentSong)
        // A feed that arrives while the screen is paused makes no ad requests until onResume
        // allows them.
        homeAdapter.setAllowAdRequest(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        adapter = homeAdapter
        homeList.adapter = homeAdapter
    }

    /**
     * Only the adapter is updated, and isLive is not used.
     */
    override fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean) {
        adapter?.setCurrentShow(show)
        adapter?.setPlayingSong(song)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        (menu.findItem(R.id.menuSearch).actionView as SearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the SearchView's default handling. Filtering
            // happens as the text changes.
            override fun onQueryTextSubmit(query: String) = false

            // Filtering is live. The query goes to the page shown over the feed when it is one of
            // the two searchable pages. With any other page, or none, it goes to the feed adapter.
            override fun onQueryTextChange(query: String): Boolean {
                when (val page = supportFragmentManager.findFragmentById(R.id.playerBaseContent)) {
                    is RecentShowsFragment -> page.onSearchShow(query)
                    is VideosFragment -> page.searchProcessing(query)
                    else -> adapter?.search(query)
                }
                return true
            }
        })
        // Voice recording shows only when client features exist and enable shoutouts. Null
        // features hide it.
        menu.findItem(R.id.menuRecordVoice).isVisible = dataStore.clientFeatures?.isShoutoutEnabled == true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Menu pages go into playerBaseContent, the same container the search listener
            // inspects.
            R.id.menuRecentShows -> showPage(RecentShowsFragment())
            R.id.menuPremiumPodcasts -> showPage(PodcastsPremiumFragment())
            R.id.menuTestScreen -> startActivity(Intent(this, TestActivity::class.java))
            R.id.menuGames -> openGames()
            R.id.menuRecordVoice -> startActivity(Intent(this, RecordVoiceActivity::class.java))
            R.id.menuSignIn -> startActivity(Intent(this, RegistrationActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item returns true, and unknown items go to the base class.
        return true
    }

    /**
     * A page of the menu shows instead of the feed, until Back.
     */
    private fun showPage(page: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.playerBaseContent, page).addToBackStack(null).commit()
    }

    private fun openGames() = startActivity(Intent(this, GamesActivity::class.java))

    /**
     * The choice goes in this order. A tile whose show has a stream URL plays. Otherwise a video
     * tile with a click URL opens the video player. Otherwise any click URL opens in a viewer
     * after a connection check. A tile with none of these does nothing.
     */
    override fun onTileClick(model: TileModel?, position: Int, tileView: View?) {
        model ?: return
        val show = model.show
        if (show?.streamUrl != null) {
            play(show)
        } else if (model.type == TileModel.Type.VIDEO && !model.clickUrl.isNullOrEmpty()) {
            startActivity(ExpandedPlayerActivity.getVideoIntent(this, model.clickUrl, model.title, model.summary, false, false, false))
        } else if (!model.clickUrl.isNullOrEmpty()) {
            // The connection is checked, this screen stays open, and no clear-top is used.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(model.clickUrl)), null, true, false, false)
        }
    }

    /**
     * A long press acts exactly like a tap.
     */
    override fun onLongTileClick(model: TileModel?, position: Int, tileView: View?) = onTileClick(model, position, tileView)

    override fun onHeroClick(model: ShowModel?, showView: View?) {
        model?.let { play(it) }
    }

    /**
     * The show is recorded as played, so the mini player's click opens it rather than the show on
     * air.
     */
    private fun play(show: ShowModel) {
        PlaybackServiceHelper.play(this, show)
        PlaybackDataStore.getInstance().setPlayedShow(show)
    }
}
