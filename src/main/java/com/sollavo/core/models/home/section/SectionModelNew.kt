/*
 * Holds one home-screen section's layout settings, allowed tile types, permission list and tiles,
 * filled from JSON or a Parcel through the Section base class. For every constructor, the init
 * block runs right after the Section superconstructor: it parses getJSON() into the fields, then
 * replaces the text flags with values worked out from the parsed tiles. The Gson annotations map
 * JSON keys to fields, and Gson skips the @Transient ones. Sections sort by order, and
 * clearTilesCopy makes a copy with the same settings but no tiles.
 */
package com.sollavo.core.models.home.section

import android.os.Parcel
import android.os.Parcelable
import android.util.Size
import com.google.gson.annotations.SerializedName
import com.sollavo.core.models.home.TileModel
import com.sollavo.core.models.home.fields.SectionFields
import org.json.JSONObject

class SectionModelNew : Section, Comparable<SectionModelNew> {

    var title = ""
    var scroll = false
    var types: String = ""
    @SerializedName("items_per_row")
    var itemsPerRaw = 1
    @SerializedName("permission_list")
    var permissionList: MutableList<String> = mutableListOf()
    @SerializedName("tiles")
    var relatedTiles: MutableList<TileModel> = mutableListOf()
    /**
     * When JSON is present, setupTextVisibility overwrites this with whether any tile has a
     * non-empty title, so the JSON value does not last.
     */
    var isTitlesExist = true
    var isSubtitlesExist = true
    @SerializedName("auto_fill_tiles")
    var autoFillTiles = false
    @SerializedName("is_show_all")
    var isSeeMoreVisible = false
    @SerializedName("minimum_tiles")
    var minVisibleTiles = Int.MAX_VALUE
    @SerializedName("rss_toshow")
    var rssToShow = ""
    // is fake section, see getDefaultSection()
    @Transient
    var defaultSection = false
    @Transient
    var itemSize = Size(0, 0)

    val hasAnyTextInTiles: Boolean
        get() = isTitlesExist || isSubtitlesExist

    companion object CREATOR : Parcelable.Creator<SectionModelNew> {
        fun getDefaultScrollSection(): SectionModelNew {
            return SectionModelNew().apply {
                defaultSection = true
                scroll = true
            }
        }

        fun getDefaultSection(): SectionModelNew {
            return SectionModelNew().apply {
                defaultSection = true
            }
        }

        override fun createFromParcel(parcel: Parcel) = SectionModelNew(parcel)
        override fun newArray(size: Int) = arrayOfNulls<SectionModelNew>(size)
    }

    constructor() : super()

    constructor(parcel: Parcel) : super(parcel)

    constructor(jsonObject: JSONObject) : super(jsonObject)

    /**
     * Property initializers run before this block, so the parsed values replace the defaults;
     * setupModel must run first because setup reads relatedTiles.
     */
    init {
        setupModel()
        setup()
    }

    /**
     * The copy's own init runs before these assignments, so the copied text flags keep describing
     * the original's tiles even though the copy has none.
     */
    fun clearTilesCopy(): SectionModelNew = SectionModelNew().let { smn ->
        smn.order = order
        // toMutableList gives the copy its own list, so adding types or permissions to one section
        // leaves the other unchanged.
        smn.supportedTypes = supportedTypes.toMutableList()
        smn.title = title
        smn.scroll = scroll
        smn.types = types
        smn.itemsPerRaw = itemsPerRaw
        smn.permissionList = permissionList.toMutableList()
        smn.relatedTiles = mutableListOf()
        smn.isTitlesExist = isTitlesExist
        smn.isSubtitlesExist = isSubtitlesExist
        smn.autoFillTiles = autoFillTiles
        smn.isSeeMoreVisible = isSeeMoreVisible
        smn.minVisibleTiles = minVisibleTiles
        smn.rssToShow = rssToShow
        smn.defaultSection = defaultSection
        // android.util.Size is immutable, so sharing the same instance is harmless.
        smn.itemSize = itemSize
        smn
    }


    private fun addExtraSeeMoreTile(){
        val hasSeeMore = relatedTiles.findLast {
            it.type == TileModel.Type.SEE_MORE
        } != null
        if (!hasSeeMore) {
            val tile = TileModel(JSONObject("{\"item\":{\"type\":\"see_more\"}}"))
            if (permissionList.isNotEmpty()) {
                tile.relatedStationId = permissionList.first()
            }
            if (isSeeMoreVisible) {
                tile.source = rssToShow
            }
            relatedTiles.add(tile)
        }
    }

    private fun addTestBroadcasterTile(){
        val type = TileModel.Type.BROADCASTER
        val id = "64145ba5b679873b846b5426"
        val stationId = "91324"
        val title = "Test Broadcaster"
        val description = "This is a test broadcaster tile description"
        val imageUrl = "https://images.example/w:582/h:170/q:mauto/https://media.example/uploads/logo-light-bg.png"

        val tile = TileModel().apply {
            this.stationId = stationId
            this.type = type
            this.id = id
            this.broadcasterId = id
            this.title =title
            this.tileDescription = description
            this.imageUrl = imageUrl
        }

        relatedTiles.add(tile)
    }

    /**
     * Example: minVisibleTiles 3 with 4 tiles gives true, and with 3 tiles gives false.
     */
    private fun canShowSeeMoreTile(): Boolean {
        return relatedTiles.size > minVisibleTiles
    }

    /**
     * Only fills supportedTypes when nothing set it yet; pieces are not trimmed, so "a, b" passes
     * " b" with its leading space, and unknown names are dropped.
     */
    private fun convertTypes() {
        if (supportedTypes.isEmpty() && types.isNotEmpty()) {
            types.split(",").forEach {
                val type = TileModel.Type.typeForString(it)
                if (type != TileModel.Type.UNKNOWN) {
                    supportedTypes.add(type)
                }
            }
        }
    }

    private fun setup() {
        if (canShowSeeMoreTile() && types == TileModel.Type.PODCAST.stringValue) {
        }
        setupTextVisibility()
    }

    /**
     * When getJSON() returns null, every field keeps its default and only convertTypes runs.
     */
    private fun setupModel() {
        getJSON()?.run {
            order = optInt(SectionFields.ORDER.value)
            title = optString(SectionFields.TITLE.value)
            scroll = optBoolean(SectionFields.SCROLL.value)
            types = optString(SectionFields.TYPES.value)
            itemsPerRaw = optInt(SectionFields.ITEMS_PER_RAW.value)
            // A missing or non-array key gives an empty list, never null.
            permissionList =
                optJSONArray(SectionFields.PERMISSION_LIST.value)?.let { jsonArr ->
                    arrayListOf<String>().apply {
                        for (i in 0 until jsonArr.length()) {
                            jsonArr.optString(i)?.let { data -> add(data) }
                        }
                    }
                } ?: arrayListOf()

            // Tiles are appended, not replaced, and entries that are not JSON objects are skipped.
            optJSONArray(SectionFields.TILES.value)?.run {
                for (i in 0 until length()) {
                    optJSONObject(i)?.run {
                        relatedTiles.add(TileModel(this))
                    }
                }
            }

            isTitlesExist = optBoolean(SectionFields.TITLE_EXIST.value)
            isSubtitlesExist = optBoolean(SectionFields.SUBTITLE_EXIST.value)
            autoFillTiles = optBoolean(SectionFields.AUTOFILL_TILES.value)
            isSeeMoreVisible = optBoolean(SectionFields.SEE_MORE_VISIBLE.value)
            minVisibleTiles = optInt(SectionFields.MINIMUM_TILES.value)
            rssToShow = optString(SectionFields.RRS_TO_SHOW.value)
        }
        convertTypes()
    }

    /**
     * autoFillTiles is forced to false here, overriding the parsed value. With tile titles "" and
     * "News" and no subtitles, isTitlesExist is true and isSubtitlesExist is false.
     */
    private fun setupTextVisibility() {
        autoFillTiles = false
        relatedTiles.firstOrNull {
                !it.title.isNullOrEmpty()
            }.let {
                isTitlesExist = it != null
            }
        relatedTiles.firstOrNull {
            !it.subtitle.isNullOrEmpty()
        }.let {
            isSubtitlesExist = it != null
        }
    }

    /**
     * Example: scroll true with 4 items per row scrolls at 5 tiles but not at 4; a missing
     * items_per_row parses as 0, so then any tile makes it scroll.
     */
    val isScrollable: Boolean get() {
        return scroll && relatedTiles.size > itemsPerRaw
    }

    /**
     * Needs an exact match, so "twitter,podcast" gives false.
     */
    val isTwitterOnlySection: Boolean
        get() = types == "twitter"

    override fun setJSONObject(jsonObject: JSONObject?) {
        super.setJSONObject(jsonObject)
    }


    /**
     * Sorting gives ascending order; sections with equal order compare as 0.
     */
    override fun compareTo(other: SectionModelNew): Int {
        return this.order.compareTo(other.order)
    }
}
