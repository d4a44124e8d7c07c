/*
 * Answers a media browser from the data store's cached models. Construction registers for client
 * features and the podcast list, and each fetch of either makes the listener ask for the root or
 * the podcasts folder to be reloaded. onLoadChildren and onSearch build MediaItems on demand from
 * whatever is cached at the time, and findPost maps a chosen post id back to its model.
 */
package com.sollavo.core.player.car

import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import androidx.media.MediaBrowserServiceCompat.BrowserRoot
import androidx.media.MediaBrowserServiceCompat.Result
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.player.Constants

/**
 * The media browser tree that cars show: the stations of the client features, and a folder of
 * the podcasts. Items are "station/<id>" and "post/<id>".
 */
class CarManager(private val context: Context, private val listener: CarManagerListener) : DataStore.ModelsListener {

    interface CarManagerListener {
        fun notifyChildren(parentId: String)
    }

    companion object {
        const val PODCASTS_ID = "podcasts"
        const val STATION_PREFIX = "station/"
        const val POST_PREFIX = "post/"
    }

    private val dataStore = SollavoDataStore.getInstance()

    init {
        dataStore.registerListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION)
        dataStore.registerListener(this, SollavoDataStore.getPostsNotificationName(PostsModel.Type.PODCASTS, ""))
    }

    /**
     * Every caller gets the same root, whatever its package or hints, with search marked as
     * supported.
     */
    fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        val extras = Bundle().apply { putBoolean(Constants.EXTRA_MEDIA_SEARCH_SUPPORTED, true) }
        return BrowserRoot(Constants.MEDIA_ID_ROOT, extras)
    }

    fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) {
        when (parentId) {
            Constants.MEDIA_ID_ROOT -> {
                // With no client features yet, a fetch is started and the root is answered at
                // once, possibly with the folder alone; the fetch's completion calls
                // onModelFetched, which asks for the root to be reloaded.
                if (dataStore.clientFeatures == null) {
                    dataStore.fetchClientFeatures()
                }
                // The podcasts folder is inserted at index 0, ahead of the stations.
                result.sendResult(stationItems().apply { add(0, podcastsFolder()) })
            }
            PODCASTS_ID -> result.sendResult(postItems())
            else -> result.sendResult(mutableListOf())
        }
    }

    /**
     * Case-insensitive substring match on titles across stations and posts; an empty query matches
     * every titled item.
     */
    fun onSearch(query: String, result: Result<MutableList<MediaItem>>) {
        result.sendResult((stationItems() + postItems()).filter {
            it.description.title?.contains(query, ignoreCase = true) == true
        }.toMutableList())
    }

    /**
     * The post of a "post/<id>" item, when it is listed.
     */
    fun findPost(mediaId: String): PostModel? = podcasts().firstOrNull { POST_PREFIX + it.identifier == mediaId }

    /**
     * A PostsModel refreshes the podcasts folder; any other model, including client features,
     * refreshes the root.
     */
    override fun onModelFetched(notificationName: String?, model: Any?) {
        listener.notifyChildren(if (model is PostsModel) PODCASTS_ID else Constants.MEDIA_ID_ROOT)
    }

    override fun onModelFetchFailed(notificationName: String?, error: Throwable?) {
    }

    private fun podcasts(): List<PostModel> = dataStore.getPosts(PostsModel.Type.PODCASTS, "", false).posts

    private fun stationItems(): MutableList<MediaItem> {
        // Station ids are the keys of the stationInfo object; ids for which getStation answers
        // null are left out.
        val stations = dataStore.clientFeatures?.json?.optJSONObject("stationInfo") ?: return mutableListOf()
        return stations.keys().asSequence().mapNotNull { id ->
            dataStore.clientFeatures.getStation(id)?.let { station ->
                item(STATION_PREFIX + id, station.stationName, station.strapline, MediaItem.FLAG_PLAYABLE)
            }
        }.toMutableList()
    }

    private fun postItems(): MutableList<MediaItem> =
            podcasts().map { item(POST_PREFIX + it.identifier, it.title, null, MediaItem.FLAG_PLAYABLE) }.toMutableList()

    private fun podcastsFolder() = item(PODCASTS_ID, "Podcasts", null, MediaItem.FLAG_BROWSABLE)

    private fun item(mediaId: String, title: String?, subtitle: String?, flags: Int) = MediaItem(
            MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).setSubtitle(subtitle).build(), flags)
}
