/*
 * initialize resets both flags, then starts each SDK whose keys are present and not empty. It
 * records the outcome in flags that the two getters read, and each call starts again from false.
 */
package com.sollavo.core.utils

import android.content.Context
import com.facebook.FacebookSdk
import com.sollavo.core.models.ClientFeaturesModel
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig

/**
 * Starts the Facebook and Twitter sign-in SDKs with the keys that the client features carry; an
 * SDK without keys stays off.
 */
object SocialNetworksHelper {
    private var facebookInitialized = false
    private var successInit = false

    fun initialize(context: Context, features: ClientFeaturesModel?) {
        facebookInitialized = false
        successInit = false
        try {
            // A null features object or an empty application id skips Facebook and leaves
            // facebookInitialized false.
            features?.facebookApplicationId?.takeIf { it.isNotEmpty() }?.let {
                FacebookSdk.setApplicationId(it)
                FacebookSdk.sdkInitialize(context.applicationContext)
                facebookInitialized = FacebookSdk.isInitialized()
            }
            // Key and secret must both be non-empty; if either is empty, Twitter is skipped.
            features?.twitterKeys?.takeIf { it.twitterKey.isNotEmpty() && it.twitterSecret.isNotEmpty() }?.let {
                Twitter.initialize(TwitterConfig.Builder(context.applicationContext)
                    .twitterAuthConfig(TwitterAuthConfig(it.twitterKey, it.twitterSecret))
                    .build())
            }
            // Reached only when neither start threw; it is also true when both SDKs were skipped
            // for lack of keys.
            successInit = true
        } catch (e: RuntimeException) {
            // A RuntimeException from either SDK ends up here and leaves successInit false.
            Logger.logE("SocialNetworksHelper: cannot start the sign-in SDKs", e)
        }
    }

    fun isFacebookInitialized(): Boolean = facebookInitialized

    fun isSuccessInit(): Boolean = successInit
}
