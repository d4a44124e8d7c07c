package com.sollavo.core.models.home.section

import com.sollavo.core.models.home.TileModel
import org.json.JSONObject

/**
 * One image of the home hero, with the tile it opens.
 */
class HeroItem(json: JSONObject) {
    /**
     * optString makes title and subtitle empty, not null, when absent, despite the nullable types.
     */
    val title: String? = json.optString("title")
    val subtitle: String? = json.optString("subtitle")
    val url: String = json.optString("url")
    val openList: String = json.optString("openList")
    val delay: Int = json.optInt("delay")
    /**
     * Null when there is no "tile" object; a var, so the tile can be replaced after parsing.
     */
    var relatedTile: TileModel? = json.optJSONObject("tile")?.let { TileModel(it) }
}
