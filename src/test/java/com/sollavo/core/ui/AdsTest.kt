/*
 * Robolectric tests of the ad code. They cover the shared native-ad pool (AdmobFetcherV3) filling
 * a batch, lending ads by position or one at a time, switching to the other network when one
 * fails, and finishing a batch that has an unusable answer. They also cover the single-ad
 * AdmobFetcherV2 prefetch, the interstitial's unit choice and the order of its callbacks, the two
 * native ad views, and HeroAdSwitcher's timing. Before each test the pool's singleton is cleared
 * by reflection and AdsManager is initialised. Every network callback arrives only when a test
 * idles the main looper, so each assertion waits for an idle.
 */
package com.sollavo.core.ui

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bralevio.v2.rc.R
import com.clockbyte.admobadapter.AdmobFetcherV2
import com.clockbyte.admobadapter.AdmobFetcherV3
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.internal.StandInNativeAd
import com.sollavo.core.models.AdsModel
import com.sollavo.core.ui.ads.AdInterface
import com.sollavo.core.ui.ads.AdLifecycleCallback
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.ui.ads.GoogleInterstitialAd
import com.sollavo.core.ui.ads.GoogleNativeAd
import com.sollavo.core.ui.ads.NativeAdObj
import com.sollavo.v2.utils.HeroAdSwitcher
import com.sollavo.v2.view.NativeAdView
import com.sollavo.v2.view.NativeAdViewV2
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    /**
     * The application comes from Robolectric's runtime environment on each read.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds an AdsModel from a JSON object with only these three keys, so a test can blank or
     * break one unit while keeping the defaults for the others.
     */
    private fun ads(network: String = "adMob", native: String = "native-unit", facebook: String = "fb-placement") = AdsModel(JSONObject()
            .put("adNetwork", network).put("advancedNativeAd", native).put("facebookNativeAd", facebook))

    /**
     * Runs all tasks queued on the main looper, including the load callbacks posted by the ad
     * code.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    @Before
    fun startAds() {
        // the pool is one a process, and waits 30 s between batches
        AdmobFetcherV3::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // A fresh pool is used after the reset above, so each test's first getInstance builds a
        // new one that can fetch at once.
        AdsManager.initialize(app)
        idle()
        // Initialisation only finishes after the looper has run, so the flag is checked after
        // idle().
        assertTrue(AdsManager.isAdInitialised.get())
    }

    /**
     * Records what the pool reports. fetched holds only the latest batch, and each later batch
     * replaces it; failed keeps every failed network in the order reported.
     */
    private class PoolListener : AdmobFetcherV3.AdmobListener {
        var fetched: ArrayList<NativeAdObj>? = null
        val failed = mutableListOf<AdInterface.AdType>()
        override fun onAdFetched(fetchedAds: ArrayList<NativeAdObj>) { fetched = fetchedAds }
        override fun onLoadAdFailed(adType: AdInterface.AdType) { failed.add(adType) }
    }

    @Test
    fun thePoolFillsForAFeedAndLendsAdsByPositionAndSingly() {
        // The reflective reset in startAds makes this the first instance of the run.
        val pool = AdmobFetcherV3.getInstance(app)
        pool.attachAdsModel(ads())
        val listener = PoolListener()
        pool.addListener(listener)
        // Asks for a batch of three; the answers only land once the looper is idled.
        pool.fetchAd(true, 3)
        idle()
        val fetched = listener.fetched!!
        // The pool holds exactly the three ads of the batch. With size 3, position 4 returns
        // fetched[1], which fits position modulo size: 4 mod 3 is 1.
        assertEquals(3, pool.adsSize())
        assertTrue(fetched.all { it.adNative.adType == AdInterface.AdType.GOOGLE })
        // past the end a position wraps round
        assertSame(fetched[1], pool.getFetchedAd(true, 4))
        // Called without a position, the pool lends one ad, which must already be loaded.
        val single = pool.getFetchedAd(true)!!
        assertEquals(AdInterface.AdState.LOADED, single.adState)
        // Inflating the lent ad's view must fill the headline from the ad.
        val view = single.adView(false)
        assertTrue(view.findViewById<TextView>(R.id.ad_headline).text.isNotEmpty())
    }

    @Test
    fun aFailedNetworkFallsOverToTheOther() {
        val pool = AdmobFetcherV3.getInstance(app)
        pool.attachAdsModel(ads(native = ""))
        // an empty Google unit still counts as no ad at all
        assertFalse(pool.isAdExists())
        // Even with Facebook as the network and a Facebook placement set, an empty native unit
        // still leaves the pool with no ad.
        pool.attachAdsModel(ads(network = "facebook", native = ""))
        assertFalse(pool.isAdExists())

        val listener = PoolListener()
        pool.addListener(listener)
        // Google refuses a malformed unit; its fallback is Facebook's placement
        pool.attachAdsModel(ads(native = "broken-unit!"))
        // The two-ad request goes to Google first. Google reports one failure, and the batch is
        // then filled entirely from Facebook.
        pool.fetchAd(true, 2)
        idle()
        // There is exactly one failure and it is Google's. Facebook does not fail.
        assertEquals(listOf(AdInterface.AdType.GOOGLE), listener.failed)
        assertTrue(listener.fetched!!.all { it.adNative.adType == AdInterface.AdType.FACEBOOK })
    }

    @Test
    fun aBatchWithAnAdLackingItsHeadlineStillEnds() {
        val pool = AdmobFetcherV3.getInstance(app)
        pool.attachAdsModel(ads())
        val listener = PoolListener()
        pool.addListener(listener)
        // No idle follows, so the pool's own network requests never answer. The two answers below
        // are the only ones the batch receives.
        pool.fetchAd(true, 2)
        // the network answers the two: one of them has no headline
        val loader = GoogleNativeAd(app, pool)
        // The first answer has an empty headline. The batch must still close after the second
        // answer, with only the usable ad in it.
        pool.onAdFetched(loader, StandInNativeAd("", StandInNativeAd.BODY, null, null))
        pool.onAdFetched(loader, StandInNativeAd.next(null))
        // One ad out of the two answers: the one without a headline is dropped instead of holding
        // the batch open.
        assertEquals(1, listener.fetched!!.size)
    }

    @Test
    fun fetcherV2PrefetchesOneAd() {
        // AdmobFetcherV2 is built directly, not shared through a singleton, and it fetches one ad
        // per prefetch.
        val fetcher = AdmobFetcherV2(app)
        fetcher.attachAdsModel(ads())
        var headline: CharSequence? = null
        // Only the Google callback records anything; the default network in ads() is adMob.
        fetcher.prefetchAd(object : AdmobFetcherV2.AdmobListener {
            override fun onGoogleAdFetched(ad: com.google.android.gms.ads.nativead.NativeAd?) { headline = ad?.headline }
            override fun onFacebookAdFetched(ad: com.facebook.ads.Ad?) {}
            override fun onLoadAdFailed(isGoogle: Boolean) {}
        })
        idle()
        assertTrue(headline!!.isNotEmpty())
    }

    @Test
    fun anInterstitialUsesTheNoVideoUnitWhilePlaying() {
        // A real activity is needed to show the interstitial over it.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val events = mutableListOf<String>()
        // Each callback appends a tag, so the final assertion checks the exact order of the whole
        // show, close and reload cycle.
        val interstitial = GoogleInterstitialAd(app, object : AdLifecycleCallback {
            override fun onAdLoaded() { events.add("loaded") }
            override fun onAdFailedToLoad(errorCode: Int) { events.add("failed") }
            override fun onAdShown() { events.add("shown") }
            override fun onAdClosed() { events.add("closed") }
        })
        // the units the server stand-in ships
        interstitial.setupWithAdsModel(AdsModel(JSONObject(File("stubs/server/data/clientFeatures.json").readText()).getJSONObject("ads")), false)
        // the units are there, their ads not yet
        assertFalse(interstitial.isAdLoaded())
        // Both units load on this idle, giving two "loaded" events before anything is shown.
        idle()
        assertEquals(listOf("loaded", "loaded"), events)
        assertTrue(interstitial.isAdLoaded())

        // With the first argument true and type 0, the shown unit is the one checked on the next
        // line.
        assertTrue(interstitial.showWithRecycler(true, activity, type = 0))
        idle()
        assertEquals("ca-app-pub-0000000000000042/3030303030", InterstitialAd.lastShownUnitId())
        assertTrue(interstitial.isAdShowing())
        // Dismissing the showing ad fires onAdClosed, and the interstitial then reports it is no
        // longer showing.
        InterstitialAd.dismissShowing()
        idle()
        assertFalse(interstitial.isAdShowing())

        // With the first argument false and type 2, the other unit is shown.
        assertTrue(interstitial.showWithRecycler(false, activity, type = 2))
        idle()
        assertEquals("ca-app-pub-0000000000000042/2020202020", InterstitialAd.lastShownUnitId())
        // After the two initial loads: the first show, its close, a reload after the close, then
        // the second show.
        assertEquals(listOf("shown", "closed", "loaded", "shown"), events.drop(2))
    }

    @Test
    fun theAdViewsShowAFetchedAd() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // One view fetches its own ad. The other, NativeAdViewV2, is the one labelled pooled here.
        val single = NativeAdView(activity)
        single.attachAdsModel(ads())
        single.fetchAd()
        val pooled = NativeAdViewV2(activity)
        pooled.attachAdsModel(ads())
        pooled.fetchAd()
        idle()
        assertTrue(single.isAdAvailable())
        assertTrue(single.findViewById<TextView>(R.id.ad_headline).text.isNotEmpty())
        assertTrue(pooled.isAdAvailable())
        assertTrue(pooled.findViewById<TextView>(R.id.ad_headline).text.isNotEmpty())
        // destroy removes every child view, so the view is left empty.
        pooled.destroy()
        assertEquals(0, pooled.childCount)
    }

    @Test
    fun theHeroSwitcherAlternatesHeroAndAd() {
        val shown = mutableListOf<HeroAdSwitcher.TopContainerType>()
        // The callback records each container type the switcher chooses to show, in order.
        val switcher = HeroAdSwitcher(app) { shown.add(it) }
        switcher.setup(true)
        // Within 25 s of looper time the switcher shows the hero first and then the ad.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS)
        assertEquals(listOf(HeroAdSwitcher.TopContainerType.HEROVIEW, HeroAdSwitcher.TopContainerType.AD), shown)
        switcher.setup(false)
        // After setup(false), 30 more seconds pass with no further switch, so the list stays at
        // two entries.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals(2, shown.size)
    }
}
