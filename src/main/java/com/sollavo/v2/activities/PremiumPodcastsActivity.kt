package com.sollavo.v2.activities

import android.os.Bundle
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
    }
}
