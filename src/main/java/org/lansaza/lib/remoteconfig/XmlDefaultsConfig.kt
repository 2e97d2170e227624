/*
 * Loads key/value defaults from the bundled fb_defaults XML into an in-memory map and serves
 * lookups from it. It never fetches remotely and reports a cache expiration of zero.
 */
package org.lansaza.lib.remoteconfig

import android.content.Context
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.TAG
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.lansaza.lib.R
import java.io.IOException

abstract class XmlDefaultsConfig : ConfigProvider {

    val values = HashMap<String, String>()

    @Throws(IOException::class, XmlPullParserException::class)
    override fun init(context: Context) {
        KLog.warning(TAG, "Loading...")
        val parser = context
            .resources.getXml(R.xml.fb_defaults)
        var eventType = parser.eventType
        var key: String? = null
        var last: String? = null
        // Loop through the XML file's elements
        while (eventType != XmlPullParser.END_DOCUMENT) {
            val xmlTag = parser.name
            if (xmlTag != null) {
                last = xmlTag
            }
            if (eventType == XmlPullParser.TEXT) {
                when {
                    last == "key" -> key = parser.text
                    last == "value" && key != null -> values[key] = parser.text
                }
            }
            eventType = parser.next()
        }
        parser.close()
    }

    override val cacheExpiration: Long
        get() = 0L

    @Suppress("RedundantOverride")
    override fun fetch(force: Boolean) {
    }

    /**
     * A missing key returns an empty string, never null.
     */
    override fun getString(key: String): String {
        return values[key] ?: ""
    }
}
