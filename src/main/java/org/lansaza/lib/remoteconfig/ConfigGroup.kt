/*
 * Declares a group with an id that hands out nullable strings one at a time and can be cleared.
 */
package org.lansaza.lib.remoteconfig

interface ConfigGroup {

    val groupId: String

    fun peekNext(): String?

    fun consumeNext(removePrevious: Boolean): String?

    fun clear()

}
