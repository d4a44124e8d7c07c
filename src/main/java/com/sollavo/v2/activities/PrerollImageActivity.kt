/*
 * The delayed finish is posted to the main looper and dropped in onDestroy.
 */
package com.sollavo.v2.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.bralevio.v2.rc.R
import com.facebook.drawee.view.SimpleDraweeView
import com.sollavo.core.player.Constants

/**
 * A preroll image: it shows for its duration (seconds), then the screen closes.
 */
class PrerollImageActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preroll_image)
        findViewById<SimpleDraweeView>(R.id.prerollImage).setImageURI(intent.getStringExtra(Constants.PREROLL_IMAGE_URL_KEY))
        // Seconds times 1000L gives milliseconds as a Long, so 5 becomes 5000 ms. A missing
        // duration is 0, which posts finish to run at once.
        handler.postDelayed({ finish() }, intent.getIntExtra(Constants.PREROLL_DURATION_KEY, 0) * 1000L)
    }

    override fun onDestroy() {
        // This removes the pending finish when the screen closes earlier, for example through
        // Back.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
