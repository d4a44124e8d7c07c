/*
 * Builds a home tiles feed: each constructor calls the parent constructor, then setupModel, which
 * reads the inherited json into the section list and the hero details. generateIdentifier and
 * getFilledSections both work only from the sections that setupModel added.
 */
package com.sollavo.core.models.home

import android.os.Parcel
import android.os.Parcelable
import com.sollavo.core.models.Model
import com.sollavo.core.models.home.fields.HeroDetailsFields
import com.sollavo.core.models.home.fields.TilesFeedFields
import com.sollavo.core.models.home.section.HeroItem
import com.sollavo.core.models.home.section.SectionModelNew
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TilesFeedModel: Model {
    /**
     * setupModel appends here without clearing, so it relies on running once per instance, from a
     * constructor.
     */
    var sections: MutableList<SectionModelNew> = mutableListOf()
    var heroDetails: HeroDetailsModel = HeroDetailsModel()

    constructor() : super() {
        setupModel()
    }

    constructor(parcel: Parcel) : super(parcel) {
        setupModel()
    }

    @Throws(JSONException::class)
    constructor(json: JSONObject) : super(json) {
        setupModel()
    }

    /**
     * Replaces the hero image list with one HeroItem per array entry; entries that are not JSON
     * objects are skipped, so the list can be shorter than the array.
     */
    private fun fillHeroes(heroesList: JSONArray) {
        heroDetails.heroImages.clear()
        val length = heroesList.length()
        for (i in 0 until length) {
            val itemJson = heroesList.optJSONObject(i)
            if (itemJson != null) {
                val item = HeroItem(itemJson)
                heroDetails.heroImages.add(item)
            }
        }
    }

    private fun setupModel() {
        val data = json
        if (data != null) {
            val sectionsJson = data.optJSONArray(TilesFeedFields.SECTIONS.value)
            if (sectionsJson != null) {
                val count = sectionsJson.length()
                for (i in 0 until count) {
                    val sectionJson = sectionsJson.optJSONObject(i)
                    if (sectionJson != null) {
                        val section = SectionModelNew(sectionJson)
                        sections.add(section)
                    }
                }
            }

            val heroJson = data.optJSONObject(TilesFeedFields.HERO.value)
            if (heroJson != null) {
                heroDetails.heroImage = heroJson.optString(HeroDetailsFields.HERO_IMAGE.value)
                // optDouble yields NaN when the ratio key is missing or not numeric, and NaN stays
                // NaN as a Float.
                heroDetails.heroRatio = heroJson.optDouble(HeroDetailsFields.RATIONALE.value).toFloat()
                // The type falls back to "show" when the key is missing or null.
                val type = heroJson.optString(HeroDetailsFields.HERO_TYPE.value, "show")
                heroDetails.heroType = HeroType.fromType(type)
            }
            // The hero image array is read from the top-level object, not from the hero object, so
            // it is filled even when the hero key is absent.
            val imageStack = data.optJSONArray(HeroDetailsFields.HERO_IMAGES.value)
            if (imageStack != null) {
                fillHeroes(imageStack)
            }
        }
    }

    // Identifier is the concatenation of all tile ids across sections
    override fun generateIdentifier(): String {
        // An empty list gives "empty_tiles", but sections that all lack tiles give an empty
        // string; tiles with ids a and b, then c, give abc.
        if (sections.isEmpty()) {
            return "empty_tiles"
        }
        var id = ""
        for (section in sections) {
            for (model in section.relatedTiles) {
                id = id + model.id
            }
        }
        return id
    }

    /**
     * Returns a new list, so changing it leaves sections untouched.
     */
    fun getFilledSections(): List<SectionModelNew> {
        return sections.filter {
            it.relatedTiles.isNotEmpty()
        }.toMutableList()
    }

    @Throws(JSONException::class)
    override fun setJSONObject(jsonObject: JSONObject?) {
        super.setJSONObject(jsonObject)
    }

    companion object CREATOR : Parcelable.Creator<TilesFeedModel> {
        override fun createFromParcel(parcel: Parcel): TilesFeedModel {
            return TilesFeedModel(parcel)
        }

        override fun newArray(size: Int): Array<TilesFeedModel?> {
            return arrayOfNulls(size)
        }
    }


}
