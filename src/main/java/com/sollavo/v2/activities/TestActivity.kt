/*
 * A test screen that shows a feed list mixed with native ads, two standalone ad views and buttons
 * that open other screens or a dialog. onCreate binds the views and, only when client features
 * exist, wires the list adapters and loads the feature ad. onStart registers this screen with the
 * data store, pushes the current posts into the list and fetches the second ad view. Later
 * PostsModel results arrive through onModelFetched and take the same path into the list. onStop
 * dismisses any dialog, stops ad requests and destroys the second ad view.
 */
package com.sollavo.v2.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.AdsModel
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.v2.adapter.FeedNativeAdsAdapter
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.sollavo.v2.view.NativeAdView
import com.sollavo.v2.view.NativeAdViewV2
import com.bralevio.v2.rc.R

class TestActivity : PlayerBaseActivity(), DataStore.ModelsListener {

        private lateinit var adViewV2: NativeAdViewV2
        private lateinit var adView: NativeAdView
        private lateinit var showBtn: MaterialButton
        private lateinit var loadBtn180: MaterialButton
        private lateinit var loadBtn216: MaterialButton
        private lateinit var itemsView: RecyclerView
        private lateinit var adActivityTest: MaterialButton
        private lateinit var activityTest: MaterialButton
        private lateinit var showDialogBtn: MaterialButton
        /**
         * Set only in setupItemsList, so it stays uninitialized when client features are missing;
         * onStop checks this before using it.
         */
        lateinit var adapter: FeedNativeAdsAdapter
        private lateinit var listAdapter: GenericListAdapter
        /**
         * Keeps the most recent dialog so onStop and the delayed callback can dismiss it.
         */
        private var testDialog: AlertDialog? = null

        override fun analyticsEventName(): String {
                return "test-page"
        }

        override fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean) {

        }

        override fun onPlaybackStateChanged(playbackState: PlaybackState?) {
        }

        override fun getFilterValue(): String? {
                // Returns the four-letter string "null", not a null reference, so it appears as
                // text in the listener key and the getPosts call.
                return "null"
        }

        override fun getPageSourceValue(): String? {
                return "null"
        }

        private fun getContentType(): PostsModel.Type {
                return PostsModel.Type.PLAYLIST
        }

        private fun getDrawerType(): PageModel.Type {
                return PageModel.Type.PLAYLIST
        }

        private fun getNotificationType(): String {
                return "PLAYLIST_POSTS_NOTIFICATION"
        }

        override fun getScrollView(): RecyclerView? {
                return null
        }

        override fun retryMainModelRequest() {
        }

        /**
         * Only PostsModel results reach the list; any other model type is ignored.
         */
        override fun onModelFetched(notificationName: String?, model: Any?) {
                if (model is PostsModel) {
                        setPosts(model)
                }
        }

        override fun notifiedModelFetched(notificationName: String?, model: Any?) {
        }

        override fun onModelFetchFailed(notificationName: String?, error: Throwable?) {
        }

        override fun notifiedModelFetchFailed(notificationName: String?, error: Throwable?) {
        }

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                setContentView(R.layout.activity_test)

                initViews()

                // When clientFeatures is null, no adapter is attached and the feature ad is never
                // fetched, so later setPosts calls do nothing.
                SollavoDataStore.getInstance().clientFeatures?.let {
                        val featureAds: AdsModel? = it.featureAds
                        setupItemsList(it)
                        featureAds?.let { model ->
                                adView.attachAdsModel(model)
                                adView.fetchAd()
                        }
                }


                // loadBtn216 only tints showBtn with the accent color; loadBtn180 gets no
                // listener.
                loadBtn216.setOnClickListener {
                        showBtn.backgroundTintList = ContextCompat.getColorStateList(this, R.color.accent)
                }

                showBtn.setOnClickListener {
                }

                adActivityTest.setOnClickListener {
                        Intent(this, PrerollImageActivity::class.java).also {
                                it.putExtra("PREROLL_DURATION_KEY", 10)
                                it.putExtra("PREROLL_IMAGE_URL_KEY", "https://static.toiimg.com/thumb/72975551.cms?width=680&height=512&imgsize=881753")
                                startActivity(it)
                        }
                }

                activityTest.setOnClickListener {
                        Intent(this, PremiumPodcastsActivity::class.java).also {
                                it.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, "TEST NAME")
                                it.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, "TEST DESCRIPTION")
                                startActivity(it)
                        }
                }

                showDialogBtn.setOnClickListener {
                        testDialog = AlertDialog.Builder(this, R.style.SimpleDialogTheme)
                                .setCancelable(false)
                                .setTitle("This is title")
                                .setMessage("This is message")
                                .setPositiveButton("OK") { dialog, _ ->
                                        dialog.dismiss()
                                }
                                .show()
                        // The activity finishes after one second while the non-cancelable dialog
                        // is still up; onStop then dismisses it.
                        Handler(Looper.getMainLooper()).postDelayed({
                                this.finish()
                        }, 1000)
                        // Runs after the finish; it dismisses only a dialog that is still showing.
                        Handler(Looper.getMainLooper()).postDelayed({
                                testDialog?.let {
                                        if (it.isShowing)
                                                it.dismiss()
                                }
                        }, 5000)
                }
        }

        private fun setupItemsList(clientModel: ClientFeaturesModel) {
                itemsView.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
                // The outer adapter wraps listAdapter and mixes ads into its rows; isLargeAd() is
                // true here because the drawer type is fixed to PLAYLIST.
                adapter = FeedNativeAdsAdapter(this, isLargeAd(), clientModel)
                listAdapter = GenericListAdapter(this, getDrawerType(), ItemsListCallback())
                adapter.setAdapter(listAdapter)
                adapter.setUseAds(true)
                // Ad requests start enabled here and are switched off again in onStop.
                adapter.setCanRequestAd(true)
                itemsView.adapter = adapter
        }

        private var numOfResumes = 0

        // Closes itself the second time it is resumed.
        override fun onResume() {
                super.onResume()
                // The first resume after creation brings the count to 1. Coming back from a screen
                // this one launched brings it to 2 and closes this screen. The field is not saved,
                // so a recreated instance starts again from 0.
                if (++numOfResumes == 2) {
                        finish()
                }
        }

        override fun onStart() {
                super.onStart()

                SollavoDataStore.getInstance()?.also { dataStore ->
                        dataStore.registerListener(this, getNotificationType() + getPageSourceValue() + getFilterValue())
                        // Shows the posts the store already holds, so the list is filled before
                        // any new fetch returns.
                        setPosts(
                                dataStore.getPosts(getContentType(), getPageSourceValue(), false)
                        )
                }

                adViewV2.fetchAd()
        }

        override fun onStop() {
                super.onStop()
                testDialog?.let {
                        if (it.isShowing)
                                it.dismiss()
                }
                // The guard avoids touching an adapter that onCreate never created.
                if (::adapter.isInitialized) adapter.setCanRequestAd(false)
                // adViewV2 is fetched again on each onStart, so it is destroyed on each stop.
                adViewV2.destroy()
        }

        private fun isLargeAd() = getDrawerType() == PageModel.Type.PLAYLIST

        private fun setPosts(posts: PostsModel) {
                // Posts are dropped when the list adapter was never set up.
                if (::listAdapter.isInitialized) listAdapter.setItems(posts.posts)
        }

        /**
         * Must run before any view field is used; onCreate calls it right after setContentView,
         * and each id must exist in activity_test.
         */
        private fun initViews() {
                adView = findViewById(R.id.adView)
                adViewV2 = findViewById(R.id.adViewV2)
                itemsView = findViewById(R.id.itemsView)
                showBtn = findViewById(R.id.showBtn)
                loadBtn180 = findViewById(R.id.loadBtn180)
                loadBtn216 = findViewById(R.id.loadBtn216)
                adActivityTest = findViewById(R.id.adActivityTest)
                activityTest = findViewById(R.id.activityTest)
                showDialogBtn = findViewById(R.id.showDialogBtn)
        }

}
