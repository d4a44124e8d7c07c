/*
 * Loads every localized string from the game_localization raw XML resource into a map when
 * constructed, then resolves keys against it. Only keys starting with "::" are looked up, with the
 * prefix removed. Any other key is returned unchanged. A null context fails at construction
 * because parsing runs from init.
 */
package com.bralevio.rc.games.utils

import android.content.Context
import android.util.Xml
import com.bralevio.rc.games.R
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Localization helper that reads localized strings from the game_localization raw resource
 */
open class GameLocalization(private val context: Context?) : LocalizationString {

    private var defaultStrings: MutableMap<String, String> = HashMap()

    init {
        parseGameStrings()
    }

    private fun parseGameStrings() {
        // The map is filled at most once per instance.
        if (defaultStrings.isEmpty()) {
            val inputStream = context!!.applicationContext.resources.openRawResource(
                R.raw.game_localization
            )
            // use closes the raw resource stream even if parsing throws.
            inputStream.use { parseStrings(it) }
        }
    }

    private fun parseStrings(xmlStream: InputStream) {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(InputStreamReader(xmlStream))
        var eventType = parser.eventType

        var name = ""

        Logger.logD("$TAG: Start parsing Game resources")
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.attributeCount > 0) {
                    // The first attribute's value becomes the key, whatever that attribute is
                    // called.
                    name = parser.getAttributeValue(0)
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // After a closing tag, the key becomes the tag's own name. Any text that follows
                // would be stored under it.
                name = parser.name
                Logger.logD("TritonRequestHelper: Stop parsing tag with Name: $name")
            } else if (eventType == XmlPullParser.TEXT) {
                val content = parser.text.trim()

                // Whitespace-only text between tags is skipped. Duplicate keys keep the last
                // value.
                if (content.length > 0) {
                    Logger.logD("TritonRequestHelper: Trying to get a value from tag: $name / value= $content")
                    defaultStrings[name] = content
                }
            }
            eventType = parser.next()
        }
    }

    override fun getLocalizedString(stringId: Int): String {
        return getLocalizedString(context?.getString(stringId))
    }

    override fun getLocalizedString(key: String?): String {
        return if (key != null && key.isNotEmpty() && key.startsWith("::")) {
            // "::title" looks up "title"; if it is missing, "::title" itself is returned.
            defaultStrings[key.substring(2)] ?: key
        } else {
            // An empty key comes back as is, while a null key throws here.
            key!!
        }
    }

    override fun isRtlLocale(): Boolean {
        return false
    }

    companion object {
        const val TAG = "GameLocalization"
    }
}
