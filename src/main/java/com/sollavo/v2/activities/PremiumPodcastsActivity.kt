package com.sollavo.v2.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.sollavo.core.models.Model
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PostModel
import com.sollavo.v2.adapter.GenericListAdapter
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
        adapter = GenericListAdapter(this, PageModel.Type.PODCAST_PREMIUM, this)
        findViewById<RecyclerView>(R.id.premium_list).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        presenter = PremiumPodcastPresenter(this, intent)
    }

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
        imageUrl?.let { findViewById<SimpleDraweeView>(R.id.premium_image).setImageURI(it) }
    }

    override fun showPodcasts(podcasts: MutableList<PostModel>) {
        adapter.setItems(podcasts)
    }

    // opening a premium podcast comes with the subscription
    override fun onItemClick(item: Model?, position: Int) {
    }

    override fun onItemClick(item: Model?, view: View?, position: Int) {
    }
}
