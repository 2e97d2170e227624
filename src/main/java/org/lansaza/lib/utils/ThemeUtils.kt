/*
 * Holds a concurrent Int-to-Int cache; clearCache empties it while holding the map's own lock.
 */
package org.lansaza.lib.utils

import java.util.concurrent.ConcurrentHashMap
import org.lansaza.lib.KLog

object ThemeUtils {

    private val logTag = KLog.tagFor(ThemeUtils::class.java)

    private val attrCache = ConcurrentHashMap<Int, Int>()

    fun clearCache() {
        synchronized(attrCache) {
            attrCache.clear()
        }
    }
}
