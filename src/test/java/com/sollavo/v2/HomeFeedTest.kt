/*
 * Tests the home screen's feed against the server that ServerTest provides: the tiles feed
 * adapter, the older sectioned adapter, the hero carousel and HeroViewV2. fetch registers a
 * listener on the SollavoDataStore singleton for one notification, starts the matching request and
 * waits for the model. The adapters are then given the store's feed and shown in a RecyclerView
 * that becomes the content of a bare activity. Robolectric's main looper is advanced in steps, so
 * layouts, timers and posted list changes happen only when a test idles it. Assertions read the
 * text of shown TextViews, the list's first child and the extras of recorded intents.
 */
package com.sollavo.v2

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.sollavo.ServerTest
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.home.HeroType
import com.sollavo.core.models.home.TileModel
import com.sollavo.v2.activities.MainActivity
import com.sollavo.v2.activities.PremiumPodcastsActivity
import com.sollavo.v2.adapter.home.HomeTilesAdapter
import com.sollavo.v2.adapter.home.SectionHomeAdapter
import com.sollavo.v2.adapter.home.SectionHomeAdapterV3
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.SectionHeroFragment
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.sollavo.v2.view.HeroViewV2
import com.sollavo.v2.view.LikeView
import com.sollavo.v2.view.hero.SectionHeroView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class HomeFeedTest : ServerTest() {

    /**
     * This is a getter, so each use calls getInstance again rather than holding one reference.
     */
    private val store get() = SollavoDataStore.getInstance()

    /**
     * The listener only keeps the model, so a failed fetch leaves fetched null and await gets no
     * value from it. The listener is registered before the request starts, so a reply that arrives
     * at once is not missed.
     */
    private fun fetch(notificationName: String, fetch: () -> Unit): Any {
        var fetched: Any? = null
        store.registerListener(object : DataStore.ModelsListener {
            override fun onModelFetched(notificationName: String?, model: Any?) { fetched = model }
            override fun onModelFetchFailed(notificationName: String?, error: Throwable?) {}
        }, notificationName)
        fetch()
        return await { fetched }
    }

    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().also {
        // Robolectric's window manager (SDK 35) never tells the window it is shown: tell it as the system would
        it.window.decorView.viewRootImpl.dispatchAppVisibility(true)
    }

    // lets the main looper run a frame, so attached views lay out
    private fun idle() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

    /**
     * The view fills the width at the given height, and the idle lets it measure, lay out and
     * attach its children.
     */
    private fun show(activity: AppCompatActivity, view: View, height: Int) {
        activity.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        idle()
    }

    /**
     * Walks depth first in child order. isShown is false when the view or any ancestor is not
     * visible, so hidden rows add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Records each tile click as its model and its position within its row; long clicks and hero
     * clicks are ignored.
     */
    private class Clicks : HomeTilesAdapter.OnItemClickListener {
        val tiles = mutableListOf<Pair<TileModel?, Int>>()
        override fun onTileClick(model: TileModel?, position: Int, tileView: View?) { tiles.add(model to position) }
        override fun onLongTileClick(model: TileModel?, position: Int, tileView: View?) {}
        override fun onHeroClick(model: ShowModel?, showView: View?) {}
    }

    /**
     * Both fetches finish before the adapter reads store.tilesFeed. The 3000-pixel height gives
     * the RecyclerView room to create children for the rows the tests read, and texts sees only
     * created children.
     */
    private fun tilesList(activity: AppCompatActivity, clicks: Clicks = Clicks()): Pair<SectionHomeAdapterV3, RecyclerView> {
        fetch(SollavoDataStore.CLIENT_FEATURES_NOTIFICATION) { store.fetchClientFeatures() }
        fetch(SollavoDataStore.TILES_FEED_NOTIFICATION) { store.fetchTilesFeed() }
        val adapter = SectionHomeAdapterV3(activity, activity.lifecycle)
        adapter.setOnItemClickListener(clicks)
        adapter.setFeeds(store.tilesFeed)
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        show(activity, list, 3000)
        return adapter to list
    }

    @Test
    fun theTilesFeedShowsItsSectionsAndTilesUnderTheHeroCarousel() {
        val (_, list) = tilesList(activity())
        assertTrue(list.getChildAt(0) is SectionHeroView)
        val texts = texts(list)
        assertTrue(texts.containsAll(listOf("Sollavo Rock live", "Latest Podcasts", "Rock Talk: Episode 12", "Rock Talk: Episode 11",
                "Stories & Videos", "Ten riffs every guitarist learns first")))
        // the section without tiles is left out
        assertFalse(texts.contains("Listen Again"))
    }

    @Test
    fun aTileTapReachesTheListenerWithItsTile() {
        val clicks = Clicks()
        val (_, list) = tilesList(activity(), clicks)
        // Adapter position 2 is the first section's tile row, after the hero and the section's
        // title. Within that row, position 1 is the second tile.
        val row = list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<RecyclerView>(R.id.bottomMenuList)
        row.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("t2", clicks.tiles.single().first!!.id)
        assertEquals(1, clicks.tiles.single().second)
    }

    @Test
    fun theCurrentShowAndThePlayingSongFillTheHero() {
        val activity = activity()
        val (adapter, list) = tilesList(activity)
        val feed = store.tilesFeed
        feed.heroDetails.heroImages.clear()
        // setFeeds is called again so that the adapter rebuilds its rows from the changed feed.
        adapter.setFeeds(feed)
        idle()
        // a show hero with no show yet: the list starts with the first section
        assertEquals("Latest Podcasts", (list.getChildAt(0) as TextView).text)

        val current = fetch(SollavoDataStore.CURRENT_SHOW_NOTIFICATION) { store.fetchCurrentShow() } as ShowModel
        // Once the adapter has a current show, the list gains the hero row, filled with the show's
        // name and summary.
        adapter.setCurrentShow(current)
        idle()
        val hero = list.getChildAt(0)
        assertEquals(current.name, hero.findViewById<TextView>(R.id.hero_title).text)
        assertEquals(current.summary, hero.findViewById<TextView>(R.id.hero_subtitle).text)

        // The same feed, now with a song hero, is set again before the playing song is passed in.
        feed.heroDetails.heroType = HeroType.SONG
        adapter.setFeeds(feed)
        // the song the show on air plays
        val song = store.playingSongs.currentSong
        adapter.setPlayingSong(song)
        idle()
        assertEquals(song.title, list.getChildAt(0).findViewById<TextView>(R.id.hero_title).text)
        assertEquals(song.artist, list.getChildAt(0).findViewById<TextView>(R.id.hero_subtitle).text)
    }

    @Test
    fun withExtraAdsTheHomeHeroAlternatesWithItsAd() {
        // The features model is changed in place and re-read through setJSONObject before
        // MainActivity is built, so the home screen starts with showExtraAds on.
        val features = fetch(SollavoDataStore.CLIENT_FEATURES_NOTIFICATION) { store.fetchClientFeatures() } as ClientFeaturesModel
        features.setJSONObject(features.json.put("showExtraAds", true))
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get().findViewById<RecyclerView>(R.id.homeList)
        // The lambda lays the list out on each try and gives null until the list's first child is
        // the hero carousel.
        val hero = await { list.measure(1080, 1920); list.layout(0, 0, 1080, 1920); list.getChildAt(0) as? SectionHeroView }
        // it looks for its ad after 5 s, then switches every 10 s
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
        // Sixteen seconds pass both the 5 s search and the first 10 s switch at 15 s, so the ad is
        // up and the hero's content is hidden.
        assertEquals(View.VISIBLE, hero.findViewById<View>(R.id.heroAd).visibility)
        assertEquals(View.INVISIBLE, hero.findViewById<View>(R.id.heroContainer).visibility)
    }

    @Test
    fun searchKeepsTheTilesWhoseTitleMatches() {
        val (adapter, list) = tilesList(activity())
        // Matching ignores case. A section keeps its title only while one of its tiles matches, so
        // "Stories & Videos" drops out.
        adapter.search("episode 11")
        idle()
        val texts = texts(list)
        assertTrue(texts.containsAll(listOf("Latest Podcasts", "Rock Talk: Episode 11")))
        assertFalse(texts.contains("Rock Talk: Episode 12"))
        assertFalse(texts.contains("Stories & Videos"))

        // Clearing the query brings back the full feed.
        adapter.search("")
        idle()
        assertTrue(texts(list).containsAll(listOf("Rock Talk: Episode 12", "Stories & Videos")))
    }

    @Test
    fun theCarouselRotatesAndItsTapOpensThePremiumPodcasts() {
        val activity = activity()
        fetch(SollavoDataStore.CLIENT_FEATURES_NOTIFICATION) { store.fetchClientFeatures() }
        fetch(SollavoDataStore.TILES_FEED_NOTIFICATION) { store.fetchTilesFeed() }
        val heroes = store.tilesFeed.heroDetails.heroImages
        // The carousel is built on its own, outside any adapter, and is given the activity before
        // its heroes are set, since its pages are fragments.
        val carousel = SectionHeroView(activity)
        carousel.fragmentActivity = activity
        carousel.setHeroesList(heroes) {}
        show(activity, carousel, 300)
        assertEquals(0, carousel.imagePager.currentItem)
        // the first hero stays its delay, 5 s
        ShadowLooper.idleMainLooper(heroes[0].delay.toLong(), TimeUnit.SECONDS)
        idle()
        assertEquals(1, carousel.imagePager.currentItem)

        // The fragment tagged f1 is the second hero's page, which is current after the rotation.
        val page = activity.supportFragmentManager.findFragmentByTag("f1") as SectionHeroFragment
        // The tap opens PremiumPodcastsActivity for that hero's related tile and stores the tile's
        // source as the last selected one.
        page.requireView().findViewById<View>(R.id.detailsImage).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        val tile = heroes[1].relatedTile!!
        assertEquals(PremiumPodcastsActivity::class.java.name, opened.component!!.className)
        assertEquals(tile.title, opened.getStringExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY))
        assertEquals("rock-talk", opened.getStringExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY))
        assertEquals("sub1", opened.getStringExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY))
        assertEquals("rock-talk", PreferenceSettings.getInstance().lastSelectedSources)

        // Built from the recorded intent, the premium screen shows the tile's title, with the
        // tile's subtitle as its description.
        val premium = Robolectric.buildActivity(PremiumPodcastsActivity::class.java, opened).setup().get()
        assertEquals(tile.title, premium.findViewById<TextView>(R.id.premium_title).text)
        assertEquals(tile.subtitle, premium.findViewById<TextView>(R.id.premium_description).text)
    }

    @Test
    fun theLegacyFeedIsGroupedIntoSections() {
        val activity = activity()
        fetch(SollavoDataStore.CLIENT_FEATURES_NOTIFICATION) { store.fetchClientFeatures() }
        fetch(SollavoDataStore.FEED_NOTIFICATION) { store.fetchFeed() }
        // Unlike the tiles adapter, this adapter's row count changes after setFeeds returns, so
        // the test waits for three rows before it builds the list.
        val adapter = SectionHomeAdapter(activity, activity.lifecycle)
        adapter.setOnItemClickListener(Clicks())
        adapter.setFeeds(store.feed)
        // the hero carousel, then the one section whose list has tiles: its title and its row
        await { adapter.itemCount.takeIf { it == 3 } }
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        show(activity, list, 3000)
        val texts = texts(list)
        assertTrue(texts.containsAll(listOf("Sollavo Rock live", "Podcasts", "Rock Talk: Episode 12")))
        // The "Stories" section has an empty list, so it gets no title row.
        assertFalse(texts.contains("Stories"))
    }

    @Test
    fun aLegacySongHeroWithNoSongShowsTheShowOnceItIsKnown() {
        val activity = activity()
        fetch(SollavoDataStore.CLIENT_FEATURES_NOTIFICATION) { store.fetchClientFeatures() }
        fetch(SollavoDataStore.FEED_NOTIFICATION) { store.fetchFeed() }
        // The heroes are cleared and a song hero is asked for with no song playing, which leaves
        // the hero row nothing to show.
        val feed = store.feed.apply { heroesList = null; heroType = HeroType.SONG }
        val adapter = SectionHomeAdapter(activity, activity.lifecycle)
        adapter.setOnItemClickListener(Clicks())
        adapter.setFeeds(feed)
        // the rows change on the UI thread only, along with the list's notification
        Thread.sleep(200)
        // The main looper has not run, so the 200 ms sleep alone changes nothing and no row exists
        // yet.
        assertEquals(0, adapter.itemCount)
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        show(activity, list, 3000)
        // no song and no show yet: the list starts with the first section
        assertEquals("Podcasts", (list.getChildAt(0) as TextView).text)

        val current = fetch(SollavoDataStore.CURRENT_SHOW_NOTIFICATION) { store.fetchCurrentShow() } as ShowModel
        // A known show fills the empty song hero, which then becomes the first child.
        adapter.setCurrentShow(current)
        idle()
        assertEquals(current.name, list.getChildAt(0).findViewById<TextView>(R.id.hero_title).text)
    }

    /**
     * NATIVE graphics mode gives the test real bitmap decoding and scaling, which the image checks
     * below rely on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun heroViewV2ShowsAShowASongAPostAndAnImageOnItsBlurredBackground() {
        val activity = activity()
        fetch(SollavoDataStore.CLIENT_FEATURES_NOTIFICATION) { store.fetchClientFeatures() }
        // the host JVM can't load Fresco's Android native code: the pipeline runs on Java memory
        Fresco.shutDown()
        Fresco.initialize(activity.application, ImagePipelineConfig.newBuilder(activity.application)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).experiment().setNativeCodeDisabled(true).build())
        val hero = HeroViewV2(activity)
        show(activity, hero, 300)
        val title = hero.findViewById<TextView>(R.id.hero_title)
        val subtitle = hero.findViewById<TextView>(R.id.hero_subtitle)

        val current = fetch(SollavoDataStore.CURRENT_SHOW_NOTIFICATION) { store.fetchCurrentShow() } as ShowModel
        hero.setShow(current, LikeView.LikeViewState.HOME)
        assertEquals(current.name, title.text)
        assertEquals(current.summary, subtitle.text)
        assertEquals(current.name, hero.findViewById<LikeView>(R.id.hero_like_view).contentDescription)

        // The song is built straight from JSON with only a title and an artist. It marks the hero
        // as a song hero until a post replaces it.
        hero.setSong(SongModel(JSONObject().put("title", "Highway Lights").put("artist", "The Night Shift")), LikeView.LikeViewState.HOME)
        assertEquals("Highway Lights", title.text)
        assertEquals("The Night Shift", subtitle.text)
        assertTrue(hero.isSongHero)

        // The notification name is derived from the posts' type and source, so the listener hears
        // only this list's fetch.
        val playlist = fetch(SollavoDataStore.getPostsNotificationName(PostsModel.Type.PLAYLIST, "rock-playlist")) {
            store.getPosts(PostsModel.Type.PLAYLIST, "rock-playlist", false)
        } as PostsModel
        val post = playlist.posts[0]
        hero.setPost(post, LikeView.LikeViewState.HOME)
        assertEquals(post.title, title.text)
        assertEquals(post.subtitle, subtitle.text)
        assertFalse(hero.isSongHero)

        // an image the server serves: it shows, with a blurred copy of it behind
        ImageIO.write(BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), "png", server.uploadDir.resolve("hero.png").toFile())
        hero.setBlurBackground(true)
        hero.setImage(server.baseUrl + "/uploads/hero.png")
        // The blurred copy becomes the image view's background once the pipeline delivers it;
        // until then the lambda gives null.
        val background = await { hero.imageView.background as? BitmapDrawable }
        // The background is half the source size on each side: 320 / 2 = 160 wide and 180 / 2 = 90
        // high.
        assertEquals(160, background.bitmap.width)
        assertEquals(90, background.bitmap.height)
        assertTrue(hero.imageView.hierarchy.hasImage())

        // once the hero leaves the screen, it holds none of the pipeline's images
        activity.setContentView(View(activity))
        idle()
        assertEquals(0, Fresco.getImagePipelineFactory().bitmapCountingMemoryCache.inUseSizeInBytes)
    }

    @Test
    fun heroViewV2FollowsTheLifecycleOfItsScreen() {
        fetch(SollavoDataStore.CLIENT_FEATURES_NOTIFICATION) { store.fetchClientFeatures() }
        // The controller is kept so that the test can pause and resume the screen.
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val hero = HeroViewV2(screen.get())
        show(screen.get(), hero, 300)
        // its ad showed when the screen went away: back on the screen, the hero shows its content
        val content = hero.findViewById<View>(R.id.heroContainer)
        content.visibility = View.INVISIBLE
        // Pausing and resuming is enough for the hero to make its content visible again.
        screen.pause().resume()
        assertEquals(View.VISIBLE, content.visibility)
    }
}
