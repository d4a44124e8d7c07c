/*
 * Shows one premium list through PremiumPodcastPresenter. The presenter is built from this
 * screen's intent, started in onStart and stopped in onStop, and it calls showDetails and
 * showPodcasts to fill the screen. Tapping a podcast plays it only with a valid subscription.
 * Otherwise the tap, like the subscribe button, opens SubscriptionActivity with the presenter's
 * SKU.
 */
package com.sollavo.v2.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PostModel
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.bralevio.v2.rc.R

/**
 * The premium podcasts of a list: the title, description and image it is opened with, and the
 * list source's premium podcasts.
 */
class PremiumPodcastsActivity : AppCompatActivity(), PremiumPodcastPresenter.PremiumPodcastView, GenericListAdapter.GenericListListener {

    private lateinit var presenter: PremiumPodcastPresenter
    private lateinit var adapter: GenericListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_podcasts)
        // The adapter is set before the presenter is created, since showPodcasts needs it.
        adapter = GenericListAdapter(this, PageModel.Type.PODCAST_PREMIUM, this)
        findViewById<RecyclerView>(R.id.premium_list).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        // The presenter reads the intent, which carries the title and list source that
        // PlayerBaseActivity.openPage puts in.
        presenter = PremiumPodcastPresenter(this, intent)
        findViewById<View>(R.id.premium_subscribe).setOnClickListener { subscribe() }
    }

    // subscribing to the list's SKU goes through the subscription screen
    private fun subscribe() = startActivity(Intent(this, SubscriptionActivity::class.java)
        .putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, presenter.skuName))

    override fun onStart() {
        super.onStart()
        presenter.start()
    }

    override fun onStop() {
        presenter.stop()
        super.onStop()
    }

    override fun showDetails(title: String?, description: String?, imageUrl: String?) {
        findViewById<TextView>(R.id.premium_title).text = title
        findViewById<TextView>(R.id.premium_description).text = description
        // A null image URL leaves the image as it was, while the title and description are set
        // even when null.
        imageUrl?.let { findViewById<SimpleDraweeView>(R.id.premium_image).setImageURI(it) }
    }

    override fun showPodcasts(podcasts: MutableList<PostModel>) {
        adapter.setItems(podcasts)
    }

    override fun onItemClick(item: Model?, position: Int) {
    }

    // a premium podcast plays for a subscriber; others are offered the subscription
    override fun onItemClick(item: Model?, view: View?, position: Int) {
        // Items that are not posts, and posts without a show, do nothing.
        val show = (item as? PostModel)?.show ?: return
        if (PreferenceSettings.getInstance().isSubscriptionValid) {
            // The cast cannot fail, since as? above already matched a PostModel.
            PreferenceSettings.getInstance().addRecentPost(item as PostModel)
            // The podcast plays with the presenter's list source and is recorded as played, so the
            // mini player opens it.
            PlaybackServiceHelper.play(this, show, presenter.listSource)
            PlaybackDataStore.getInstance().setPlayedShow(show)
        } else {
            subscribe()
        }
    }
}
