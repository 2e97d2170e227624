/*
 * Interface with no members; its companion holds only a private log tag.
 */
package org.lansaza.lib.utils

import org.lansaza.lib.KLog

interface EnumLocalizer {
    companion object {
        private val logTag = KLog.tagFor(EnumLocalizer::class.java)
    }
}
