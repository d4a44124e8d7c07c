/*
 * Reads one section from JSON into its title, scroll flag, items per row, supported tile types and
 * collection ids, and orders sections by their inherited order value. setJSONObject lets the
 * parent parse first, then reads its own keys, whose names are kept in the companion object.
 */
package com.sollavo.core.models.home.section

import android.os.Parcel
import android.os.Parcelable
import com.sollavo.core.models.home.TileModel
import org.json.JSONException
import org.json.JSONObject

class SectionModel : Section, Comparable<SectionModel> {

    /**
     * Both lateinit fields are assigned only when setJSONObject gets a non-null object; reading
     * them before that throws.
     */
    lateinit var title: String
    var scroll = false
    var itemsPerRaw = 0
    lateinit var supportedCollections: ArrayList<String>

    constructor() : super()

    @Throws(JSONException::class)
    constructor(json: JSONObject) : super(json)

    constructor(parcel: Parcel) : super(parcel)

    @Throws(JSONException::class)
    override fun setJSONObject(jsonObject: JSONObject?) {
        super.setJSONObject(jsonObject)

        if (jsonObject != null) {
            order = jsonObject.optInt(ORDER_KEY)
            title = jsonObject.optString(TITLE_KEY)
            scroll = jsonObject.optBoolean(SCROLL_KEY)
            itemsPerRaw = jsonObject.optInt(ITEMS_PER_ROW_KEY)

            // supportedTypes is replaced only when this string is non-empty; otherwise it keeps
            // its earlier value. Parts are not trimmed, so "a, b" passes " b" on.
            val typesString = jsonObject.optString(TYPES_KEY)
            if (typesString.isNotEmpty()) {
                val typesArray: Array<String> = typesString.split(",").toTypedArray()
                supportedTypes = ArrayList()
                for (type in typesArray) {
                    val actualType = TileModel.Type.typeForString(type)
                    // typeForString maps an unknown type to UNKNOWN, never to null.
                    supportedTypes.add(actualType!!)
                }
            }

            supportedCollections = ArrayList()
            // Ids are split on commas and kept as strings, so "12,34" gives 12 and 34; a missing
            // key leaves the list empty.
            val collectionsString = jsonObject.optString(COLLECTIONS_KEY)
            if (collectionsString.isNotEmpty()) {
                val collectionsArray: Array<String> = collectionsString.split(",").toTypedArray()
                if (collectionsArray.isNotEmpty()) {
                    for (id in collectionsArray) {
                        supportedCollections.add(id)
                    }

                }
            }
        }
    }

    /**
     * Sorts ascending by order; sections with equal orders compare as equal.
     */
    override fun compareTo(other: SectionModel): Int {
        return order.compareTo(other.order);
    }

    companion object CREATOR : Parcelable.Creator<SectionModel> {
        const val ORDER_KEY = "order"
        const val TITLE_KEY = "title"
        const val SCROLL_KEY = "scroll"
        const val ITEMS_PER_ROW_KEY = "items_per_row"
        const val TYPES_KEY = "types"
        const val COLLECTIONS_KEY = "lists"

        override fun createFromParcel(parcel: Parcel): SectionModel {
            return SectionModel(parcel)
        }

        override fun newArray(size: Int): Array<SectionModel?> {
            return arrayOfNulls(size)
        }
    }

}
