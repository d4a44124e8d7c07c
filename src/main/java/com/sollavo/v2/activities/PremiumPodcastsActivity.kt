package com.sollavo.v2.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.bralevio.v2.rc.R

/**
 * The premium podcasts of a list: shows the title and description it is opened with.
 */
class PremiumPodcastsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_podcasts)
        findViewById<TextView>(R.id.premium_title).text = intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY)
        findViewById<TextView>(R.id.premium_description).text = intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY)
        // subscribing to the list's SKU goes through the subscription screen
        findViewById<View>(R.id.premium_subscribe).setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java)
                .putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, intent.getStringExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY)))
        }
    }
}
