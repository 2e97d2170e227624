/*
 * Gives every object a TAG string, recomputed on each access from its runtime class.
 */
package org.lansaza.lib.extensions

import org.lansaza.lib.KLog

val Any.TAG: String
    get() {
        return KLog.tagFor(javaClass)
    }
