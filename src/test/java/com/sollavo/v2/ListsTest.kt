/*
 * Tests the recent shows and premium podcasts pages that the main screen's options menu opens. A
 * test builds MainActivity only after the client features have arrived, and fills the recent shows
 * through played posts or PreferenceSettings.addRecentPost. It then selects a menu item, which
 * swaps a page into the main screen whose rows show in the videosList RecyclerView. Titles are
 * read from the children the list creates once laid out, in the list's order. Offline cases clear
 * the active network on Robolectric's shadow ConnectivityManager, and clicks are checked through
 * the intents and services Robolectric records instead of starting them.
 */
package com.sollavo.v2

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.sollavo.ServerTest
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.Constants
import com.sollavo.v2.activities.ExpandedPlayerActivity
import com.sollavo.v2.activities.MainActivity
import com.sollavo.v2.activities.PremiumPodcastsActivity
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.RecentShowsFragment
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.sollavo.v2.utils.FullPlayerUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The pages the main screen's menu opens: recent shows and premium podcasts.
 */
class ListsTest : ServerTest() {

    private val store get() = SollavoDataStore.getInstance()

    /**
     * The main screen is built only once the client features are in the store, so it can read them
     * as it starts.
     */
    private fun main(): MainActivity {
        store.fetchClientFeatures()
        await { store.clientFeatures }
        return Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
    }

    // the main screen's menu, as its action bar gets it
    private fun menu(main: MainActivity) = PopupMenu(main, View(main)).menu.also { main.onCreateOptionsMenu(it) }

    /**
     * A fresh menu item is passed to onOptionsItemSelected as a tap would pass it. Idling runs the
     * page change, and both pages show their rows in videosList.
     */
    private fun open(main: MainActivity, item: Int): RecyclerView {
        main.onOptionsItemSelected(menu(main).findItem(item))
        ShadowLooper.idleMainLooper()
        return main.findViewById(R.id.videosList)
    }

    /**
     * The query is set without being submitted. Each call inflates a new menu, and the tests below
     * find the open list filtered by the query.
     */
    private fun search(main: MainActivity, query: String) {
        (menu(main).findItem(R.id.menuSearch).actionView as SearchView).setQuery(query, false)
    }

    /**
     * A RecyclerView creates children only when it is laid out, so the list is measured and laid
     * out before its title views are read.
     */
    private fun titles(list: RecyclerView): List<String> {
        list.measure(1080, 1920)
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.genericItemTitle).text.toString() }
    }

    /**
     * The first call starts the fetch. The await lambda asks the store again each time and gives
     * null until the list has posts.
     */
    private fun posts(type: PostsModel.Type, source: String): List<PostModel> {
        store.getPosts(type, source, false)
        return await { store.getPosts(type, source, false).posts.takeIf { it.isNotEmpty() } }
    }

    @Test
    fun recentShowsListWhatWasPlayedAndFilterByTitle() {
        val main = main()
        val played = posts(PostsModel.Type.PLAYLIST, "rock-playlist")
        // Playing each post through the main screen's item callback records it as played, and the
        // last one is the show now playing.
        played.forEach { main.ItemsListCallback().onItemClick(it, null, 0) }
        assertEquals(played.last().show!!.streamUrl, PlaybackDataStore.getInstance().playedShow.streamUrl)
        val list = open(main, R.id.menuRecentShows)
        assertEquals(View.GONE, main.findViewById<View>(R.id.homeList).visibility)
        // Recent shows list the latest played first, so the titles are the play order reversed.
        // The full player's playlist gets the same order and the recent shows type.
        val latestFirst = played.map { it.title }.reversed()
        assertEquals(latestFirst, titles(list))
        assertEquals(latestFirst, FullPlayerUtils.getInstance().playlistItems.map { it.title })
        assertEquals(PageModel.Type.RECENTSHOWS, FullPlayerUtils.getInstance().playlistType)

        // Matching ignores case, so "PAPER" finds "Paper Crowns - Static Harbour".
        search(main, "PAPER")
        assertEquals(listOf("Paper Crowns - Static Harbour"), titles(list))
        main.findViewById<View>(R.id.clearFilters).performClick()
        assertEquals(latestFirst, titles(list))

        // Going back removes the page and shows the home list again.
        main.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.homeList).visibility)
    }

    @Test
    fun aPostPlayedFromTheExpandedPlayersPlaylistIsARecentShow() {
        val main = main()
        val episode = posts(PostsModel.Type.PODCASTS, "rock-talk")[0]
        val player = Robolectric.buildActivity(ExpandedPlayerActivity::class.java, Intent(main, ExpandedPlayerActivity::class.java)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, episode.show).putExtra(ExpandedPlayerActivity.SOURCE_KEY, "rock-talk")).setup().get()
        val playlist = player.findViewById<RecyclerView>(R.id.expandedPlaylist)
        // Laying out the player's playlist first creates its second row, which is the row clicked.
        titles(playlist)
        playlist.getChildAt(1).performClick()
        assertEquals(listOf("Rock Talk: Episode 11"), titles(open(main, R.id.menuRecentShows)))
    }

    @Test
    fun aRecentShowWithoutATitleIsLeftOutOfASearch() {
        val main = main()
        // The only recent post has no title text, so the search for "rock" shows nothing.
        PreferenceSettings.getInstance().addRecentPost(PostModel(JSONObject().put("id", "e1").put("title", "")))
        val list = open(main, R.id.menuRecentShows)
        search(main, "rock")
        assertEquals(emptyList<String>(), titles(list))
    }

    @Test
    fun offlineRecentShowsKeepOnlyTheDownloadedOnes() {
        val main = main()
        val podcasts = posts(PostsModel.Type.PODCASTS, "rock-talk")
        podcasts.forEach { PreferenceSettings.getInstance().addRecentPost(it) }
        // A file written where the download manager keeps the second episode makes that episode
        // count as downloaded.
        ShowsDownloadManager.getInstance(main).getFile(podcasts[1].show).apply { parentFile!!.mkdirs() }.writeText("audio")
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is how the shadow reports that the device is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(listOf(podcasts[1].title), titles(open(main, R.id.menuRecentShows)))
    }

    @Test
    fun goingOfflineWithNothingDownloadedEmptiesTheRecentShowsOnRefresh() {
        val main = main()
        posts(PostsModel.Type.PODCASTS, "rock-talk").forEach { PreferenceSettings.getInstance().addRecentPost(it) }
        val list = open(main, R.id.menuRecentShows)
        assertTrue(titles(list).isNotEmpty())
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        (main.supportFragmentManager.findFragmentById(R.id.playerBaseContent) as RecentShowsFragment).onRefresh()
        assertEquals(emptyList<String>(), titles(list))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun aRecentShowPlaysInTheExpandedPlayerAndAVideoInItsVideoIntent() {
        val main = main()
        val podcast = posts(PostsModel.Type.PODCASTS, "rock-talk")[0]
        val video = PostModel(JSONObject().put("id", "v1").put("type", "video").put("title", "Tour film")
                .put("summary", "The summer tour").put("clickUrl", "${server.baseUrl}/uploads/tour.mp4"))
        // The podcast is added first and the video second, so latest-first order puts the video at
        // row 0 and the podcast at row 1.
        listOf(podcast, video).forEach { PreferenceSettings.getInstance().addRecentPost(it) }
        val list = open(main, R.id.menuRecentShows)
        titles(list)

        // The podcast opens the expanded player, set to play at once and to keep playing, and
        // carries its show and its add date.
        list.getChildAt(1).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ExpandedPlayerActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("com.sollavo.activities.expanded.AUTOPLAY", false))
        assertEquals(podcast.show.identifier, opened.getParcelableExtra<ShowModel>("com.sollavo.activities.expanded.SHOW_MODEL_KEY")!!.identifier)
        assertTrue(opened.getBooleanExtra("continuousPlay", false))
        assertEquals("02/05/2024", opened.getStringExtra("com.sollavo.activities.expanded.ADD DATE"))

        list.getChildAt(0).performClick()
        // the audio stops first
        await { ShadowLooper.idleMainLooper(); shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.takeIf { it.action == Constants.ACTION_STOP } }
        // After the stop request, the video opens in the expanded player with its URL, title and
        // summary, and with landscape turned off.
        val videoIntent = shadowOf(main).nextStartedActivity
        assertEquals(ExpandedPlayerActivity::class.java.name, videoIntent.component!!.className)
        assertEquals(video.clickURL, videoIntent.getStringExtra(ExpandedPlayerActivity.VIDEO_URL_KEY))
        assertEquals("Tour film", videoIntent.getStringExtra(ExpandedPlayerActivity.VIDEO_TITLE_KEY))
        assertEquals("The summer tour", videoIntent.getStringExtra(ExpandedPlayerActivity.VIDEO_SUMMARY_KEY))
        assertFalse(videoIntent.getBooleanExtra(ExpandedPlayerActivity.ALLOWS_LANDSCAPE_KEY, true))
    }

    @Test
    fun premiumPodcastsListSearchAndOpenOneWithItsSku() {
        val main = main()
        val list = open(main, R.id.menuPremiumPodcasts)
        // The premium list loads from the server, so titles are read repeatedly until the list has
        // rows.
        val premium = await { titles(list).takeIf { it.isNotEmpty() } }
        assertEquals(listOf("Backstage: Tour Diaries, Part 1", "Backstage: Tour Diaries, Part 2"), premium)

        search(main, "part 2")
        assertEquals(listOf("Backstage: Tour Diaries, Part 2"), titles(list))
        // The filtered list's only row opens PremiumPodcastsActivity with that podcast's title,
        // list source and sku.
        list.getChildAt(0).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(PremiumPodcastsActivity::class.java.name, opened.component!!.className)
        assertEquals("Backstage: Tour Diaries, Part 2", opened.getStringExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY))
        assertEquals("backstage-premium", opened.getStringExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY))
        assertEquals("sub1", opened.getStringExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY))

        // Built from that intent, the premium screen shows the description and the same two
        // titles.
        val screen = Robolectric.buildActivity(PremiumPodcastsActivity::class.java, opened).setup().get()
        assertEquals("Members-only stories from the road", screen.findViewById<TextView>(R.id.premium_description).text)
        assertEquals(premium, titles(screen.findViewById(R.id.premium_list)))
    }
}
