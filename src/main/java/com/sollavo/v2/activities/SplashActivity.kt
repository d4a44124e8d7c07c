/*
 * Launch screen that asks the shared data store for client features and waits for the store's
 * client-features notification. A fetched notification opens MainActivity and finishes the splash.
 * A failed one swaps the progress for a message and a retry button, which starts the same fetch
 * again. The listener is registered before the first fetch starts and removed in onDestroy.
 */
package com.sollavo.v2.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.SollavoDataStore

/**
 * The launcher: fetches the client features, then opens the main screen; when the fetch fails it
 * says so and offers a retry.
 */
class SplashActivity : AppCompatActivity(), DataStore.ModelsListener {

    private lateinit var progress: ProgressBar
    private lateinit var message: TextView
    private lateinit var retry: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        progress = findViewById(R.id.splashProgress)
        message = findViewById(R.id.splashMessage)
        retry = findViewById(R.id.splashRetry)
        // Retry resets the views to the loading state before fetching again.
        retry.setOnClickListener { fetchFeatures() }
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION)
        fetchFeatures()
    }

    override fun onDestroy() {
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION)
        super.onDestroy()
    }

    private fun fetchFeatures() {
        progress.visibility = View.VISIBLE
        message.visibility = View.GONE
        retry.visibility = View.GONE
        SollavoDataStore.getInstance().fetchClientFeatures()
    }

    override fun onModelFetched(notificationName: String?, model: Any?) {
        // Any fetched model counts as success; its content isn't looked at here.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Only the views change here. Nothing is retried until the user taps retry.
     */
    override fun onModelFetchFailed(notificationName: String?, error: Throwable?) {
        progress.visibility = View.GONE
        message.visibility = View.VISIBLE
        retry.visibility = View.VISIBLE
    }
}
