package com.sollavo.core.player.chromecast

import android.content.Context
import com.bralevio.v2.rc.R
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * The Cast options that CastContext reads, named in the manifest: the receiver app that plays
 * the streams.
 */
class CastOptionsProvider : OptionsProvider {

    /**
     * The receiver's id comes from resources, so each build can name its own receiver.
     */
    override fun getCastOptions(context: Context): CastOptions =
            CastOptions.Builder().setReceiverApplicationId(context.getString(R.string.cast_receiver_app_id)).build()

    /**
     * Null: no session providers beyond Cast's own.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
