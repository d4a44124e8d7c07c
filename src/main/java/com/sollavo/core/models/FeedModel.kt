/*
 * Reads the legacy home feed from the JSON that the base model keeps: the hero items, a flat tile
 * list, the sections and the hero image settings. Parsing happens in the init block, and array
 * entries that are not JSON objects are skipped. The identifier joins the tile ids, so two feeds
 * with the same tiles in the same order share one identifier.
 */
package com.sollavo.core.models

import android.os.Parcel
import android.os.Parcelable
import com.sollavo.core.models.home.HeroType
import com.sollavo.core.models.home.TileModel
import com.sollavo.core.models.home.section.HeroItem
import com.sollavo.core.models.home.section.SectionModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * The legacy home feed: a flat tile list that its sections filter, and the hero.
 */
class FeedModel : Model {
    /**
     * Null when the answer has no heroes array, unlike tiles, which stays an empty list.
     */
    var heroesList: ArrayList<HeroItem>? = null
    var tiles: ArrayList<TileModel> = arrayListOf()
    var sections: ArrayList<SectionModel>? = null
    var heroType: HeroType = HeroType.IMAGE
    var heroImage: String = ""
    var heroRatio: Float = 0f

    constructor(json: JSONObject) : super(json)

    constructor(parcel: Parcel) : super(parcel)

    // parsed here, after the property initialisers, from the JSON the base class keeps
    init {
        json?.run {
            heroesList = optJSONArray("heroes")?.objects()?.mapTo(arrayListOf()) { HeroItem(it) }
            // Appends into the existing list that the property initialiser created just before.
            optJSONArray("tiles")?.objects()?.mapTo(tiles) { TileModel(it) }
            sections = optJSONArray("sections")?.objects()?.mapTo(arrayListOf()) { SectionModel(it) }
            // An unknown or missing heroType falls back to IMAGE.
            heroType = HeroType.fromType(optString("heroType")) ?: HeroType.IMAGE
            heroImage = optString("heroImage")
            // A missing ratio gives 0.
            heroRatio = optDouble("heroRatio", 0.0).toFloat()
        }
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

    /**
     * For example, tiles with ids 3 and 8 give "3,8", and no tiles give an empty string.
     */
    override fun generateIdentifier(): String = tiles.joinToString(",") { it.id.toString() }

    companion object CREATOR : Parcelable.Creator<FeedModel> {
        override fun createFromParcel(parcel: Parcel) = FeedModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<FeedModel>(size)
    }
}
