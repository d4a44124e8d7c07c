/*
 * Robolectric tests of the test screen, opened as a user would open it: the main screen's
 * options-menu item starts it, and the intent that item started is used to build the screen.
 * Client features are fetched and awaited first. The tests check the ad views and the dialog that
 * closes the screen, the playlist list with its ad row, the buttons that start the preroll and
 * premium screens, and the preroll's timed close. They also check how the feed adapter mixes ads
 * among posts and maps taps back to the right post.
 */
package com.sollavo.v2

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.clockbyte.admobadapter.AdmobFetcherV3
import com.google.android.material.button.MaterialButton
import com.sollavo.ServerTest
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.player.Constants
import com.sollavo.v2.activities.MainActivity
import com.sollavo.v2.activities.PremiumPodcastsActivity
import com.sollavo.v2.activities.PrerollImageActivity
import com.sollavo.v2.activities.TestActivity
import com.sollavo.v2.adapter.FeedNativeAdsAdapter
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.sollavo.v2.view.NativeAdView
import com.sollavo.v2.view.NativeAdViewV2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The test screen, which the main screen's menu opens, and what it opens.
 */
class TestScreenTest : ServerTest() {

    private val store get() = SollavoDataStore.getInstance()

    /**
     * Features come before the screen because a screen started without them gets no list adapter,
     * as the test of a screen opened before the features arrive shows.
     */
    private fun testScreen(): Pair<ActivityController<TestActivity>, TestActivity> {
        store.fetchClientFeatures()
        await { store.clientFeatures }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The PopupMenu serves only to supply an empty Menu, which the main screen fills in
        // onCreateOptionsMenu before its test-screen item is selected as a tap would select it.
        main.onOptionsItemSelected(PopupMenu(main, View(main)).menu.also { main.onCreateOptionsMenu(it) }.findItem(R.id.menuTestScreen))
        // Robolectric records the started intent instead of launching it, so the test screen is
        // built from that intent.
        val controller = Robolectric.buildActivity(TestActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        return controller to controller.get()
    }

    /**
     * Within one second of main-looper time after the dialog shows, the screen must be finishing,
     * and stopping the screen must leave the dialog closed.
     */
    @Test
    fun theTestScreenShowsItsAdViewsAndItsDialogClosesIt() {
        val (controller, screen) = testScreen()
        assertTrue(screen.findViewById<RecyclerView>(R.id.itemsView).adapter is FeedNativeAdsAdapter)
        await { screen.findViewById<NativeAdView>(R.id.adView).takeIf { it.isAdAvailable() } }
        await { screen.findViewById<NativeAdViewV2>(R.id.adViewV2).takeIf { it.isAdAvailable() } }

        screen.findViewById<View>(R.id.showDialogBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(screen.isFinishing)
        controller.pause().stop()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theTestScreenOpenedBeforeTheFeaturesArriveStartsAndStops() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        controller.pause().stop()
        assertEquals(null, controller.get().findViewById<RecyclerView>(R.id.itemsView).adapter)
    }

    @Test
    fun theTestScreenListsItsPlaylistWithAnAdRow() {
        val list = testScreen().second.findViewById<RecyclerView>(R.id.itemsView)
        // The rows arrive later, so measure and layout run inside the wait. The plain numbers act
        // as unspecified-mode measure specs. The wait ends at five rows: four titled playlist
        // rows, then an ad.
        await { list.measure(1080, 4000); list.layout(0, 0, 1080, 4000); list.childCount.takeIf { it == 5 } }
        assertEquals(listOf("Midnight Engine - The Night Shift", "Hands Up High - Static Harbour", "Acoustic Embers - The Night Shift",
                "Paper Crowns - Static Harbour"), (0 until 4).map { list.getChildAt(it).findViewById<TextView>(R.id.genericItemTitle).text.toString() })
        assertTrue(list.getChildAt(4).findViewById<TextView>(R.id.ad_headline).text.isNotEmpty())
    }

    @Test
    fun theButtonsOpenThePrerollAndThePremiumScreensAndTheSecondResumeCloses() {
        val (controller, screen) = testScreen()
        screen.findViewById<View>(R.id.loadBtn216).performClick()
        assertEquals(ContextCompat.getColor(screen, R.color.accent), screen.findViewById<MaterialButton>(R.id.showBtn).backgroundTintList!!.defaultColor)

        screen.findViewById<View>(R.id.adActivityTest).performClick()
        val preroll = shadowOf(screen).nextStartedActivity
        assertEquals(PrerollImageActivity::class.java.name, preroll.component!!.className)
        // 10 is in the unit that the preroll test shows to be seconds.
        assertEquals(10, preroll.getIntExtra(Constants.PREROLL_DURATION_KEY, 0))
        screen.findViewById<View>(R.id.activityTest).performClick()
        val premium = shadowOf(screen).nextStartedActivity
        assertEquals(PremiumPodcastsActivity::class.java.name, premium.component!!.className)
        assertEquals("TEST NAME", premium.getStringExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY))

        assertFalse(screen.isFinishing)
        // setup already resumed the screen once, so this is the second resume, and only this
        // resume finishes the screen; starting the two other screens did not finish it.
        controller.pause().resume()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun thePrerollImageShowsForItsDurationThenCloses() {
        val intent = Intent(Intent.ACTION_VIEW).setClassName("com.bralevio.v2.rc", PrerollImageActivity::class.java.name)
                .putExtra(Constants.PREROLL_DURATION_KEY, 3).putExtra(Constants.PREROLL_IMAGE_URL_KEY, "${server.baseUrl}/uploads/preroll.png")
        val preroll = Robolectric.buildActivity(PrerollImageActivity::class.java, intent).setup().get()
        // With a duration of 3, two seconds of looper time leave the preroll open, and the third
        // second closes it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertFalse(preroll.isFinishing)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(preroll.isFinishing)
    }

    /**
     * The first call's result is dropped; the wait calls getPosts again until its posts are
     * non-empty and returns them.
     */
    private fun posts(type: PostsModel.Type): List<PostModel> {
        store.getPosts(type, "", false)
        return await { store.getPosts(type, "", false).posts.takeIf { it.isNotEmpty() } }
    }

    @Test
    fun theFeedMixesAnAdAfterEveryFourPostsAndTapsReachTheirPost() {
        store.fetchClientFeatures()
        await { store.clientFeatures }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val posts = posts(PostsModel.Type.PLAYLIST)
        assertEquals(8, posts.size)
        val tapped = mutableListOf<Model>()
        val feed = FeedNativeAdsAdapter(activity, true, store.clientFeatures)
        feed.setAdapter(GenericListAdapter(activity, PageModel.Type.PLAYLIST, object : GenericListAdapter.GenericListListener {
            override fun onItemClick(item: Model, position: Int) {}
            override fun onItemClick(item: Model, view: View?, position: Int) { tapped.add(item) }
        }).apply { setItems(posts) })
        feed.setCanRequestAd(true)
        // Until setUseAds is called, the count stays at the 8 posts, even once the fetcher holds
        // an ad.
        await { feed.itemCount.takeIf { it == 8 && AdmobFetcherV3.getInstance(activity).adsSize() > 0 } }
        // ads come in only when used
        feed.setUseAds(true)
        // 8 posts with one ad after each four gives 10 rows.
        assertEquals(10, feed.itemCount)

        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); adapter = feed }
        activity.setContentView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4000))
        list.measure(1080, 4000)
        list.layout(0, 0, 1080, 4000)
        val ads = (0 until list.childCount).filter { list.getChildAt(it).findViewById<TextView>(R.id.ad_headline) != null }
        // Posts 0 to 3 fill rows 0 to 3, an ad takes row 4, posts 4 to 7 fill rows 5 to 8, and an
        // ad takes row 9.
        assertEquals(listOf(4, 9), ads)
        // Row 5 has one ad row before it, so the tap must reach post index 5 minus 1, which is 4.
        list.getChildAt(5).performClick()
        assertEquals(posts[4], tapped.single())

        // without ads each row is its own post
        feed.setUseAds(false)
        // The list is laid out again so the rows are rebound, and the titles must then match all
        // eight posts in order.
        list.measure(1080, 4000)
        list.layout(0, 0, 1080, 4000)
        assertEquals(posts.map { it.title }, (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.genericItemTitle).text.toString() })
    }
}
