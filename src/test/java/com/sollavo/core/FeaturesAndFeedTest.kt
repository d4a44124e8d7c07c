/*
 * Checks what SollavoDataStore fetches from the server that ServerTest runs: client features, page
 * features, the tiles feed, single tiles, posts and the current show, plus a purchase token sent
 * on its own. Most tests register a Recorder under one of the store's notification names, start a
 * fetch, and wait until the recorder holds a model. The assertions then mostly read the store's
 * cached values rather than the recorder's. The store is a singleton read through getInstance, so
 * its current station carries across calls, and tests that depend on a particular station set it
 * first.
 */
package com.sollavo.core

import com.sollavo.ServerTest
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.home.HeroType
import com.sollavo.core.models.home.TileModel
import com.sollavo.core.player.FullPlayerChecker
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.requests.home.TileRequest
import com.sollavo.core.requests.subscription.SubscribeTokenRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class FeaturesAndFeedTest : ServerTest() {

    /**
     * A getter rather than a stored value, so each use asks getInstance again and sees whatever
     * instance it returns at that moment.
     */
    private val store get() = SollavoDataStore.getInstance()

    /**
     * Keeps the last model or error that a notification delivered. A failed fetch only fills error
     * and leaves model null, so a wait on model goes on.
     */
    private class Recorder : DataStore.ModelsListener {
        var model: Any? = null
        var error: Throwable? = null
        override fun onModelFetched(notificationName: String?, model: Any?) { this.model = model }
        override fun onModelFetchFailed(notificationName: String?, error: Throwable?) { this.error = error }
    }

    /**
     * The recorder is registered before the fetch starts, so a notification sent during
     * fetchClientFeatures is still caught. The method returns once the recorder holds a model.
     */
    private fun fetchFeatures() {
        val recorder = Recorder()
        store.registerListener(recorder, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION)
        store.fetchClientFeatures()
        await { recorder.model }
    }

    @Test
    fun clientFeaturesGiveFlagsAndTheCurrentStationsPages() {
        fetchFeatures()
        val features = store.clientFeatures
        assertEquals("client-42", store.getClientModel(false).clientId)
        assertEquals(2, features.numOfColumns)
        // the tile margin only counts with three columns
        assertFalse(features.useTileMargin)
        // This test sets no station before this check, so 101 is the station the store holds after
        // the features fetch.
        assertEquals("101", store.currentStationId)
        assertTrue(features.isFavoriteShowsEnabled)
        assertFalse(features.isFavoriteSongsEnabled)
        assertTrue(features.isRemindersEnabled)
        assertEquals("home-101", features.sectionsRequestId)
        // With station 101 current the full player home applies. Switching to 102 below turns it
        // off, so the result depends on the current station and not only on the fetched features.
        assertTrue(FullPlayerChecker.isFullPlayerHome())

        store.setCurrentStationId("102")
        assertFalse(FullPlayerChecker.isFullPlayerHome())
        assertEquals(PageModel.Type.PLAYLIST, features.getPageModel(PageModel.Type.PLAYLIST).type)
        // With 102 current, the features still give a PLAYLIST page but none of type
        // FULLPLAYERHOME, which matches isFullPlayerHome turning false.
        assertNull(features.getPageModel(PageModel.Type.FULLPLAYERHOME))
    }

    @Test
    fun pageFeaturesAloneCanMakeTheFullPlayerHome() {
        store.setCurrentStationId("101")
        val recorder = Recorder()
        store.registerListener(recorder, SollavoDataStore.PAGE_FEATURES_NOTIFICATION)
        store.fetchPageFeatures()
        await { recorder.model }
        // clientFeatures stays null because only the page features were fetched. isFullPlayerHome
        // is still true, so page features for station 101 are enough on their own.
        assertNull(store.clientFeatures)
        assertTrue(FullPlayerChecker.isFullPlayerHome())
    }

    @Test
    fun theTilesFeedKeepsOnlyFilledSectionsAndItsHero() {
        fetchFeatures()
        val recorder = Recorder()
        store.registerListener(recorder, SollavoDataStore.TILES_FEED_NOTIFICATION)
        store.fetchTilesFeed()
        await { recorder.model }
        val feed = store.tilesFeed
        assertEquals(3, feed.sections.size)
        // sections counts all three sections the feed holds. The tile ids are taken from
        // getFilledSections in section order, and flatMap keeps that order, giving t1 to t5.
        assertEquals(listOf("t1", "t2", "t3", "t4", "t5"), feed.getFilledSections().flatMap { it.relatedTiles }.map { it.id })
        assertEquals(HeroType.SHOW, feed.heroDetails.heroType)
        assertEquals(2, feed.heroDetails.heroImages.size)
        // The hero's first image carries the tile it links to, which can be null, hence the safe
        // call.
        assertEquals("h1", feed.heroDetails.heroImages[0].relatedTile?.id)
    }

    @Test
    fun aTileIsFetchedByIdAndKeepsItsSlot() {
        var tile: Model? = null
        var failure: Throwable? = null
        val handler = object : ModelRequest.ResponseHandler {
            override fun onFailure(request: ModelRequest?, error: Throwable?, content: String?) { failure = error }
            override fun onSuccess(request: ModelRequest?, model: Model?) { tile = model }
        }
        // TileRequest goes straight to the server without the data store, and the handler's two
        // callbacks fill either tile or failure. The 3 passed here must come back as the model's
        // visualIndex.
        TileRequest("t4", 3, "home").send(handler)
        // The cast fails the test if the model that arrives is not a TileModel.
        val model = await { tile } as TileModel
        assertEquals("t4", model.id)
        assertEquals(3, model.visualIndex)
        // getTileTitle needs a Context, which here is the Robolectric application.
        assertTrue(model.getTileTitle(RuntimeEnvironment.getApplication()).isNotEmpty())

        // The same handler is reused. An unknown id ends in onFailure, and the error's message
        // carries the 404 status.
        TileRequest("no-such-tile", 0, "home").send(handler)
        assertTrue(await { failure }.message!!.contains("404"))
    }

    @Test
    fun postsAreFetchedPerTypeAndSourceAndTheListenersAreTold() {
        val recorder = Recorder()
        // Posts notifications are named per type and source, so this listener only hears about
        // podcasts from rock-talk.
        val name = SollavoDataStore.getPostsNotificationName(PostsModel.Type.PODCASTS, "rock-talk")
        store.registerListener(recorder, name)
        // getPosts answers at once with what it holds, which is empty before any fetch. The fetch
        // it starts is then reported to the listener.
        assertTrue(store.getPosts(PostsModel.Type.PODCASTS, "rock-talk", false).posts.isEmpty())
        val posts = await { recorder.model } as PostsModel
        assertEquals(listOf("rock-talk", "rock-talk"), posts.posts.map { it.source })
        // A second call returns the cached model, which equals the one the listener was given.
        assertEquals(posts, store.getPosts(PostsModel.Type.PODCASTS, "rock-talk", false))
    }

    @Test
    fun theCurrentShowTravelsInAParcel() {
        store.setCurrentStationId("102")
        val recorder = Recorder()
        store.registerListener(recorder, SollavoDataStore.CURRENT_SHOW_NOTIFICATION)
        store.fetchCurrentShow()
        val show = await { recorder.model } as ShowModel
        assertTrue(show.name.isNotEmpty())
        // isLive is set by hand so the copy can be checked for it after the parcel round trip.
        show.setIsLive(true)
        val parcel = android.os.Parcel.obtain()
        show.writeToParcel(parcel, 0)
        // Rewinds the parcel so that createFromParcel reads from the start of what writeToParcel
        // wrote, not from the end.
        parcel.setDataPosition(0)
        val copy = ShowModel.CREATOR.createFromParcel(parcel)
        assertEquals(show.name, copy.name)
        assertTrue(copy.isLive)
    }

    @Test
    fun aPurchaseTokenReachesTheServer() {
        // The flag stays null until a callback runs, so the wait ends on either outcome. A failure
        // gives false, and assertTrue then fails.
        var done: Boolean? = null
        SubscribeTokenRequest("token-1", "listener@example.com").send(object : ModelRequest.ResponseHandler {
            override fun onFailure(request: ModelRequest?, error: Throwable?, content: String?) { done = false }
            override fun onSuccess(request: ModelRequest?, model: Model?) { done = true }
        })
        assertTrue(await { done })
        // single() also fails unless exactly one purchase reached the server.
        assertEquals("token-1", server.purchases.single().getString("token"))
        assertEquals("listener@example.com", server.purchases.single().getString("accountEmail"))
    }
}
