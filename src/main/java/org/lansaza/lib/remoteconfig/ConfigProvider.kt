/*
 * Declares a source of string config values looked up by key, with a fetch step and a
 * context-based init that may throw IO or XML parsing errors.
 */
package org.lansaza.lib.remoteconfig

import android.content.Context
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

interface ConfigProvider {

    val cacheExpiration: Long

    fun getString(key: String): String

    fun fetch(force: Boolean)

    @Throws(IOException::class, XmlPullParserException::class)
    fun init(context: Context)

}
