package com.sollavo.v2.activities

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * The expanded player: for now only the intent that opens it on a video.
 */
class ExpandedPlayerActivity : AppCompatActivity() {

    companion object {
        const val VIDEO_URL_KEY = "com.sollavo.activities.expanded.VIDEO_URL"
        const val VIDEO_TITLE_KEY = "com.sollavo.activities.expanded.VIDEO_TITLE"
        const val VIDEO_SUMMARY_KEY = "com.sollavo.activities.expanded.VIDEO_SUMMARY"
        const val ALLOWS_LANDSCAPE_KEY = "com.sollavo.activities.expanded.ALLOWS_LANDSCAPE"
        const val SHOW_MENU_BUTTON_KEY = "com.sollavo.activities.expanded.SHOW_MENU_BUTTON"
        const val ENABLE_BANNERS_KEY = "com.sollavo.activities.expanded.ENABLE_BANNERS"

        @JvmStatic
        fun getVideoIntent(context: Context, url: String?, title: String?, summary: String?,
                           allowsLandscape: Boolean, showMenuButton: Boolean, enableBanners: Boolean): Intent =
            Intent(context, ExpandedPlayerActivity::class.java)
                .putExtra(VIDEO_URL_KEY, url)
                .putExtra(VIDEO_TITLE_KEY, title)
                .putExtra(VIDEO_SUMMARY_KEY, summary)
                .putExtra(ALLOWS_LANDSCAPE_KEY, allowsLandscape)
                .putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton)
                .putExtra(ENABLE_BANNERS_KEY, enableBanners)
    }
}
